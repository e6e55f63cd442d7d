/*
 * Robolectric tests of the audiobook player screen, its sleep timer and the footer player. Each
 * test starts from a library and a lent two-part audiobook that AudioFixture sets up, then opens
 * the screen with an intent built from that loan. Assertions read playlist, currentIndex and
 * sleepTimerAlarm straight from the service instances that AudioFixture.bindable returns, waiting
 * with AudioFixture.await where the state fills in after setup. The helpers drive the sleep timer
 * dialog, the started timer service and the options menu by hand, in the order a click, a service
 * start and a menu refresh would run.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.audioplayer.AudioFixture;
import de.lorbevex.ekz.onleihe.binding2.AudioPlayerActivityBinding;
import de.lorbevex.ekz.onleihe.fragment.FooterAudioPlayerFragment;
import de.lorbevex.ekz.onleihe.fragment.SleepTimerDialogFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.services.AudioPlayerService;
import de.lorbevex.ekz.onleihe.util.services.SleepTimerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private Context context;
    private MobileSearchEntry book;
    /**
     * The player service the screens are checked against: its playlist, current index and audio
     * focus listener are asserted directly.
     */
    private AudioPlayerService service;
    /**
     * The sleep timer service; it only acts when runTimerCommand hands it the intent the screen
     * started.
     */
    private SleepTimerService timer;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The library comes first because lending the audiobook takes it as an argument.
        CurrentLibrary library = AudioFixture.start(context);
        book = AudioFixture.lendAudiobook(context, library, AudioFixture.AUDIOBOOK);
        service = AudioFixture.bindable(AudioPlayerService.class);
        timer = AudioFixture.bindable(SleepTimerService.class);
    }

    @After
    public void tearDown() {
        // Undoes what the fixture started in setUp, so each test begins from a fresh library and
        // loan.
        AudioFixture.stop();
    }

    /**
     * An audiobook on the player screen (a phone's size): its list shows the parts; play/pause asks for audio focus; next,
     * previous and a tap in the list change the part.
     */
    @Test
    public void playerScreenShowsThePartsAndAnswersItsControls() throws Exception {
        AudioPlayerActivity activity = open().get();
        AudioPlayerActivityBinding binding = binding(activity);
        // The playlist and index are filled in after the activity is set up, so the test polls
        // until both parts are loaded and the first is current.
        assertTrue(AudioFixture.await(() -> service.playlist.size() == 2 && service.currentIndex.get() == 0));
        ListView list = binding.buttonsLayout.chapterList;
        // Two rows, one for each part in the service's playlist.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("02 - Teil 2", service.playlist.get(1).getTitle());

        // the binding's buttons: nextButton plays/pauses, pauseButton is next, previousButton previous
        binding.buttonsLayout.nextButton.performClick();
        // Play/pause must ask the audio manager for focus with the service as the focus listener;
        // the shadow keeps the last request for this check.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(service, shadowOf(audio).getLastAudioFocusRequest().listener);

        binding.buttonsLayout.pauseButton.performClick();
        // Traced from index 0: next gives 1, previous gives 0 again, and a tap on the row at
        // position 1 gives 1.
        assertEquals(1, service.currentIndex.get());
        binding.buttonsLayout.previousButton.performClick();
        assertEquals(0, service.currentIndex.get());
        // No row view is passed; only the position and id (both 1) matter to the item click.
        list.performItemClick(null, 1, 1);
        assertEquals(1, service.currentIndex.get());

        // the media keys: previous part, next part
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // From part 1, the media key for previous goes back to 0, and next then returns to 1.
        assertEquals(0, service.currentIndex.get());
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(1, service.currentIndex.get());

        // each part's row shows its title once, and the controls lie below the toolbar
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View row = list.getChildAt(0);
        // Exactly one shown text view in the first row reads the first part's title, so the title
        // is not drawn twice.
        assertEquals(1, shown(row, "01 - Teil 1"));
        int[] toolbar = new int[2];
        int[] controls = new int[2];
        binding.toolbar.getLocationInWindow(toolbar);
        binding.buttonsLayout.getRoot().getLocationInWindow(controls);
        // The top of the controls must not be above the bottom edge of the toolbar (its top plus
        // its height), so the toolbar covers no control.
        assertTrue(controls[1] >= toolbar[1] + binding.toolbar.getHeight());
    }

    /** How many shown text views in the view's tree read the text. */
    private static int shown(android.view.View view, String text) {
        // A hidden view, including one under a hidden parent, counts 0 and its subtree is not
        // searched.
        if (!view.isShown()) {
            return 0;
        }
        if (view instanceof android.widget.TextView) {
            // A text view counts 1 only on an exact match, so a row reading "01 - Teil 1" twice in
            // visible views gives 2.
            return text.equals(((android.widget.TextView) view).getText().toString()) ? 1 : 0;
        }
        int count = 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                // Sums the counts over all children, depth first.
                count += shown(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
        return count;
    }

    /**
     * The sleep timer on the player screen: the timer set to 5 minutes in its dialog counts down and shows its countdown as
     * the menu's title; "off" cancels it and the title goes back.
     */
    @Test
    public void sleepTimerCountsDownInTheMenuAndCancels() throws Exception {
        ActivityController<AudioPlayerActivity> controller = open();
        AudioPlayerActivity activity = controller.get();
        // Waits for the first part to be current before the menu is used.
        assertTrue(AudioFixture.await(() -> service.currentIndex.get() == 0));

        shadowOf(activity).clickMenuItem(R.id.btn_player_sleeptimer);
        // off, 5, 10, 15, 30, 45 minutes and an hour
        assertEquals(7, choose(activity, 1));
        // Robolectric only records started services, so the timer gets the started intent by hand.
        runTimerCommand();
        int remaining = timer.sleepTimerAlarm.getRemainingMillis();
        // Some time passes between start and read, so up to 5 minutes and more than 4 is accepted.
        assertTrue(remaining > 4 * 60_000 && remaining <= 5 * 60_000);
        Menu menu = prepared(activity);
        String title = menu.findItem(R.id.btn_player_sleeptimer).getTitle().toString();
        // The running title formatted with an empty argument is the prefix; the countdown must
        // follow it, so the title is longer.
        String running = context.getString(R.string.player_action_sleeptimer_current, "");
        assertTrue(title, title.startsWith(running) && title.length() > running.length());

        shadowOf(activity).clickMenuItem(R.id.btn_player_sleeptimer);
        // Position 0 is "off".
        choose(activity, 0);
        runTimerCommand();
        // With the timer cancelled no remaining time is reported.
        assertNull(timer.sleepTimerAlarm.getRemainingMillis());
        assertEquals(context.getString(R.string.player_action_sleeptimer_start),
                prepared(activity).findItem(R.id.btn_player_sleeptimer).getTitle().toString());
    }

    /** An audiobook: a tap on the footer player opens the full player screen; the footer is a bar; the main screen's media keys reach its player. */
    @Test
    public void footerPlayerOpensTheFullPlayer() throws Exception {
        // A plain host activity tests the footer on its own, without the main screen around it.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FooterAudioPlayerFragment footer = new FooterAudioPlayerFragment();
        // commitNow adds the fragment at once, so its view exists before the click.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, footer).commitNow();

        footer.getView().performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), started.getComponent().getClassName());

        // on the main screen, with the audiobook loaded, the media keys reach the footer's player
        open();
        assertTrue(AudioFixture.await(() -> service.playlist.size() == 2 && service.currentIndex.get() == 0));
        DrawerActivity main = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // The footer gets the player service only after it binds, so the test polls until it is
        // there.
        assertTrue(AudioFixture.await(() -> ((FooterAudioPlayerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.audio_footer_player)).getAudioPlayerService() != null));
        // the footer is a bar: the main screen's content keeps most of a phone's window
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The content frame must be more than twice the footer's height, e.g. 1,200 px of content
        // above a 100 px bar passes.
        assertTrue(main.findViewById(R.id.contentFrame).getHeight() > 2 * main.findViewById(R.id.audio_footer_player).getHeight());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // From part 0, next gives 1 and previous gives 0; play/pause then asks for audio focus as
        // on the player screen.
        assertEquals(1, service.currentIndex.get());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(0, service.currentIndex.get());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(service, shadowOf(audio).getLastAudioFocusRequest().listener);
    }

    private ActivityController<AudioPlayerActivity> open() {
        // Builds the intent from the lent book: its document and lending ids, a fixed name, its
        // largest image URL and its lending end as epoch milliseconds.
        Intent intent = AudioPlayerActivity.createIntent(context, book.documentId, book.status.lendingId,
                "Lena Vogt", AppUtils.getLargestImageUrl(book), book.status.lentUntilDate.getTime());
        // setup() runs the activity through create, start and resume, so its views exist when the
        // controller is returned.
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
    }

    private static AudioPlayerActivityBinding binding(AudioPlayerActivity activity) {
        // The layout inflated into the content frame is its first child, and the binding is looked
        // up from that root view.
        return android.databinding.DataBindingUtil.getBinding(
                ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Taps the choice at the position in the open sleep timer dialog; returns how many it offered. */
    @SuppressWarnings("unchecked")
    private static int choose(AudioPlayerActivity activity, int position) {
        // The dialog's fragment is added by a pending transaction, so it is run before the
        // fragments are read.
        activity.getSupportFragmentManager().executePendingTransactions();
        // the sheet is shown (its show listener sizes it)
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last added fragment must be the sleep timer dialog opened by the menu click.
        Fragment last = fragments.get(fragments.size() - 1);
        assertTrue(last instanceof SleepTimerDialogFragment);
        RecyclerView list = last.getView().findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> choices = list.getAdapter();
        // Creates and binds a holder for the position by hand, so the click works whether or not
        // the list has laid out rows yet.
        RecyclerView.ViewHolder holder = choices.createViewHolder(list, choices.getItemViewType(position));
        choices.bindViewHolder(holder, position);
        holder.itemView.performClick();
        // The item count, e.g. 7 for off and the six durations.
        return choices.getItemCount();
    }

    private void runTimerCommand() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The latest started intent is the timer command; the list size serves as the start id.
        timer.onStartCommand(started.get(started.size() - 1), 0, started.size());
    }

    private static Menu prepared(AudioPlayerActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Creates then prepares the menu, as the framework does before showing it, so the sleep
        // timer title reflects the current timer state.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.btn_player_sleeptimer));
        return menu;
    }
}
