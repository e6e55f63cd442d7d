/*
 * Drives AudioPlayerService through its presenter, its start commands, a system broadcast and the
 * player activity, against the audio fixture started in setUp. The streaming tests first record a
 * resume point in MediaPlayerStore. stream() then builds the service, sets its block time to the
 * loan's end and hands it to a streaming presenter, which loads the recorded part. Each loaded
 * part ends with a PlayerException in errorState. awaitPlayerStop waits for that error and clears
 * it, so it must follow every load before the next one is checked. Recorder keeps the presenter's
 * pause count and last error message.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

import com.branovex.android.player.OfflineKeyStore;
import com.branovex.android.player.error.PlayerException;
import com.branovex.testutil.SdkSetup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.AudioPlayerActivity;
import de.lorbevex.ekz.onleihe.audioplayer.AudioFixture;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;
import de.lorbevex.ekz.onleihe.model.CustomData;
import de.lorbevex.ekz.onleihe.model.DRMCredentials;
import de.lorbevex.ekz.onleihe.model.DownloadLink;
import de.lorbevex.ekz.onleihe.model.Manfifests;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.MediaPlayerStore;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {

    private Context context;
    private CurrentLibrary library;
    private MobileSearchEntry book;
    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh Recorder.
     */
    private final Recorder callback = new Recorder();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        library = AudioFixture.start(context);
        book = AudioFixture.lendAudiobook(context, library, AudioFixture.AUDIOBOOK);
    }

    @After
    public void tearDown() {
        AudioFixture.stop();
    }

    /**
     * An audiobook: the lent audiobook streams part by part from where the title was left, until the
     * player SDK stops the opened stream on this host; next/previous, ±30 s across parts in
     * whole-book mode, the seek bar and a tap in the track list each load the part they land in.
     */
    @Test
    public void streamsTheAudiobookPartByPartFromTheKeptPosition() throws Exception {
        DownloadLink second = new DownloadLink();
        second.partNo = 2L;
        MediaPlayerStore store = MediaPlayerStore.getInstance(PreferenceStore.create(context));
        // Part 2 is recorded at 1500. recordPlayAsync writes in the background, so the test polls
        // until the history entry exists before streaming.
        store.recordPlayAsync(book.documentId, new MediaTrack(second, ""), 1500);
        assertTrue(AudioFixture.await(() -> store.getHistoryEntry(book.documentId) != null));

        AudioPlayerService service = stream();
        OfflineKeyStore controller = service.playerView.getPlayerController();
        assertTrue(SdkSetup.runTasksUntil(() -> controller.getPlaybackState() != null, 20000));
        // The index is zero-based, so 1 is the recorded part 2.
        assertEquals(1, service.currentIndex.get());
        // The 1500 recorded earlier appears scaled by 1000 in the controller's position:
        // 1,500,000.
        assertEquals(1_500_000L, controller.getPlaybackState().position);
        assertEquals("01 - Teil 1", service.playlist.get(0).getTitle());
        assertEquals("02 - Teil 2", service.playlist.get(1).getTitle());
        awaitPlayerStop(service);

        AudioPlayerPresenter presenter = AudioPlayerPresenter.create(context, callback, service);
        presenter.start();
        // Looping is switched on before the rewind, which is expected to cross from part 2 back
        // into part 1.
        presenter.setLooping(true);
        // Durations are set on the loaded playlist before the rewind, which counts back from part
        // 1's 100 s.
        longParts(service);
        // 1.5 s into part 2, 30 s back is 71.5 s into part 1
        presenter.onRewindClicked(null);
        assertEquals(0, service.currentIndex.get());
        awaitPlayerStop(service);
        // 71.5 s shows as 71,500,000, the same factor of 1000 as the resume position.
        assertEquals(71_500_000L, controller.getPosition());

        // Next and previous each load a part, so each is followed by awaitPlayerStop to clear the
        // error before the index is checked again.
        service.nextTrack();
        assertEquals(1, service.currentIndex.get());
        awaitPlayerStop(service);
        service.previousTrack();
        assertEquals(0, service.currentIndex.get());
        awaitPlayerStop(service);

        // Durations are set again before each step that depends on them.
        longParts(service);
        // Forward from part 1 is checked only by its index: 30 s forward lands in part 2.
        presenter.onForwardClicked(null);
        assertEquals(1, service.currentIndex.get());
        awaitPlayerStop(service);

        longParts(service);
        // A bar of 200,000 covers both parts of 100,000. Progress 50,000 falls in part 1 at
        // 50,000, which the controller reports as 50,000,000.
        SeekBar bar = new SeekBar(context);
        bar.setMax(200_000);
        bar.setProgress(50_000);
        presenter.onSeekStopped(bar);
        assertEquals(0, service.currentIndex.get());
        awaitPlayerStop(service);
        assertEquals(50_000_000L, controller.getPosition());

        // setTrackIndex switches straight to part 2 without any time step.
        presenter.setTrackIndex(1);
        assertEquals(1, service.currentIndex.get());
    }

    /**
     * An audiobook's notification: the notification offers previous, play and next for the current part; its commands,
     * and a headset unplugged, reach the service.
     */
    @Test
    public void notificationCommandsAndHeadsetUnplugReachThePlayer() throws Exception {
        DownloadLink first = new DownloadLink();
        first.partNo = 1L;
        MediaPlayerStore store = MediaPlayerStore.getInstance(PreferenceStore.create(context));
        // Part 1 is recorded at position 0. The wait also checks the track number, so an entry
        // holding another part does not end it early.
        store.recordPlayAsync(book.documentId, new MediaTrack(first, ""), 0);
        assertTrue(AudioFixture.await(() -> store.getHistoryEntry(book.documentId) != null
                && store.getHistoryEntry(book.documentId).getTrackNumber() == 1));
        AudioPlayerService service = stream();
        // Index 0 is part 1.
        assertTrue(AudioFixture.await(() -> service.currentIndex.get() == 0));
        // This is the notification the service most recently put in the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // posted to a channel the app created (Android 8+ drops it otherwise)
        assertTrue(context.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()) != null);
        // There are three actions, and the middle one is play, matching the previous/play/next
        // order.
        assertEquals(3, notification.actions.length);
        assertEquals(context.getString(R.string.player_play), notification.actions[1].title.toString());
        assertEquals("01 - Teil 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Each command is an intent action handed straight to onStartCommand.
        service.onStartCommand(new Intent("next"), 0, 1);
        assertEquals(1, service.currentIndex.get());
        service.onStartCommand(new Intent("prev"), 0, 2);
        assertEquals(0, service.currentIndex.get());

        // A headset-plug broadcast with state 0 is an unplug. The service answers by starting
        // SleepTimerService with a cancel action, which timerCommands() reads back.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(AudioFixture.await(() -> timerCommands().contains("cancel")));

        // A started presenter passes the close command on to the Recorder as one pause.
        AudioPlayerPresenter presenter = AudioPlayerPresenter.create(context, callback, service);
        presenter.start();
        service.onStartCommand(new Intent("close"), 0, 3);
        assertEquals(1, callback.paused);
    }

    /**
     * An audiobook: a loan that has ended is refused with its message and the player screen closes.
     */
    @Test
    public void anExpiredLoanIsRefusedWithItsMessage() throws Exception {
        // Both services the player screen binds are made bindable before the activity is built.
        AudioFixture.bindable(AudioPlayerService.class);
        AudioFixture.bindable(SleepTimerService.class);
        // The last argument is a lent-until time one minute in the past, so the loan has already
        // ended when the screen opens.
        Intent intent = AudioPlayerActivity.createIntent(context, book.documentId, book.status.lendingId,
                "Lena Vogt", AppUtils.getLargestImageUrl(book), System.currentTimeMillis() - 60_000);
        Activity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();

        // The activity closes itself after the refusal, and its toast carries the licence error
        // text.
        assertTrue(AudioFixture.await(activity::isFinishing));
        assertEquals(context.getString(R.string.player_error_license), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The SDK's offline-key check: a part kept on the device plays only with the licence key stored
     * for it; without one it is refused with its message.
     */
    @Test
    public void anOfflinePartWithoutItsStoredKeyIsRefused() throws Exception {
        DRMCredentials drm = new DRMCredentials();
        drm.drmTodayBaseUrl = "http://127.0.0.1:8089/";
        // The asset id is the document id with part number 1 appended, matching the single part
        // created below.
        drm.assetId = book.documentId + "-1";
        drm.customData = new CustomData();
        drm.customData.userId = "1001";
        drm.customData.sessionId = book.status.lendingId;
        drm.customData.merchant = "library";
        drm.manfifests = new Manfifests();
        drm.manfifests.dash = "http://127.0.0.1:8089/files/dash/audio.mpd";
        // One part with these credentials is stored for the title. insert is asynchronous, so the
        // test waits until its promise settles.
        OnDeviceStorage.OnDeviceAudioDataList parts = new OnDeviceStorage.OnDeviceAudioDataList();
        parts.add(OnDeviceStorage.OnDeviceAudioData.create(drm, 1, 4000, 0, "Part 1"));
        org.jdeferred.Promise<OnDeviceStorage.OnDeviceItem, Throwable, Void> stored =
                OnDeviceStorage.from(context).insert(library.cid, library.lid, book, parts, null);
        assertTrue(AudioFixture.await(() -> !stored.isPending()));

        // No licence key has been stored for this asset before the offline presenter loads it.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        service.setBlockedUntil(book.status.lentUntilDate.getTime());
        AudioPlayerPresenter.createForOffline(context, library.cid, library.lid, book.documentId,
                book.status.lendingId, "Lena Vogt", AppUtils.getLargestImageUrl(book), callback, service).start();

        // The refusal reaches the callback as the DRM-not-found text, and the error kept by the
        // service carries type 19.
        assertTrue(AudioFixture.await(() -> context.getString(R.string.player_error_drm_notfound).equals(callback.error)));
        assertEquals(19, ((PlayerException) service.errorState.get()).getType());
    }

    /**
     * The block time is set to the loan's end before the presenter gets the service. The presenter
     * is not started here.
     */
    private AudioPlayerService stream() {
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        service.setBlockedUntil(book.status.lentUntilDate.getTime());
        AudioPlayerPresenter.createForStreaming(context, library.cid, library.lid, book.documentId,
                book.status.lendingId, "Lena Vogt", AppUtils.getLargestImageUrl(book), callback, service);
        return service;
    }

    /**
     * The SDK stops each opened part with its error: this host has no Widevine decoder for the
     * DRM-protected stream (9), or, past that, the registration stand-in refuses the licence (23).
     */
    private static void awaitPlayerStop(AudioPlayerService service) throws InterruptedException {
        // Clearing errorState makes the next wait see only the error of the next part loaded.
        assertTrue(AudioFixture.await(() -> service.errorState.get() instanceof PlayerException));
        service.errorState.set(null);
    }

    /** Parts of 100 s each, so that 30 s steps land inside the neighbouring part. */
    private static void longParts(AudioPlayerService service) {
        // The durations change the MediaTrack objects in the live playlist, so the service sees
        // them without a reload.
        for (MediaTrack track : service.playlist) {
            track.setDuration(100_000);
        }
    }

    private List<String> timerCommands() {
        List<String> actions = new ArrayList<>();
        // Robolectric records started services instead of running them. The null-component check
        // skips intents without an explicit target.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null
                    && SleepTimerService.class.getName().equals(started.getComponent().getClassName())) {
                actions.add(started.getAction());
            }
        }
        return actions;
    }

    /**
     * Records only what the tests check: the pause count and the latest error message. Other
     * callbacks are ignored.
     */
    private static final class Recorder implements AudioPlayerPresenter.PlayerCallback {
        int paused;
        String error;

        @Override
        public void onPlaybackPaused() {
            paused++;
        }

        @Override
        public void onPlaybackResumed() {
        }

        @Override
        public void onSeekEnded() {
        }

        @Override
        public void updateProgress(int progress) {
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    }
}
