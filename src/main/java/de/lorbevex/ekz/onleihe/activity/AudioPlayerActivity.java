/*
 * Runs the audiobook player screen. The intent carries document, library, author, cover image and
 * lending-deadline extras. onResume binds AudioPlayerService and SleepTimerService through this
 * one ServiceConnection, and onServiceConnected tells them apart by binder type. When the player
 * service connects, bindPlayer builds an AudioPlayerPresenter and wires it into the data-bound
 * layout and chapter list, and the presenter reports progress, seek end, errors and playback end
 * back through PlayerCallback. While the menu is open, a runnable on a shared main-thread handler
 * refreshes the sleep-timer menu title once a second; onPause unbinds and the next onResume binds
 * again.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.TrackArrayAdapter;
import de.lorbevex.ekz.onleihe.binding2.CollapsingToolbarBinding;
import de.lorbevex.ekz.onleihe.fragment.SleepTimerDialogFragment;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.services.AudioPlayerService;
import de.lorbevex.ekz.onleihe.util.services.SleepTimerService;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

import java.lang.ref.WeakReference;

public class AudioPlayerActivity extends AppCompatActivity implements ServiceConnection,
                                                             ActionBar.OnMenuVisibilityListener,
                                                             AdapterView.OnItemClickListener,
                                                             AudioPlayerPresenter.PlayerCallback {

    /**
     * Bound to the main looper, so sleepTimerUpdater always runs on the UI thread where the menu
     * item is changed; being static, it is shared by every instance of this activity.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private CollapsingToolbarBinding binding;

    /**
     * Reposts itself through updateSleepTimerTitle every second while a timer is running;
     * removeCallbacks must receive this same instance to cancel it.
     */
    private Runnable sleepTimerUpdater = () -> updateSleepTimerTitle();

    /**
     * bindPlayer takes the document-specific path only when all four strings are non-empty and
     * blockedUntil is non-zero, so a 0 or an empty value makes it fall back to
     * AudioPlayerPresenter.create; note blockedUntil is stored under the key "lendingUntil".
     */
    public static Intent createIntent(final Context context,
                                      final String documentId,
                                      final String libraryId,
                                      final String author,
                                      final String image,
                                      final long blockedUntil) {
        final Intent result = new Intent(context, AudioPlayerActivity.class);
        final Bundle arguments = new Bundle();
        arguments.putString("did", documentId);
        arguments.putString("lid", libraryId);
        arguments.putString("image", image);
        arguments.putString("author", author);
        arguments.putLong("lendingUntil", blockedUntil);
        return result.putExtras(arguments);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Without an intent there are no playback extras to read, so a generic error is shown and
        // the screen closes before any binding happens.
        if (intent == null) {
            UiUtils.showErrorMessage(getApplicationContext(),
                                     getString(R.string.error_general_title),
                                     getString(R.string.error));
            finish();
            return;
        }
        // The binding must exist before a service connects, because bindPlayer and the
        // PlayerCallback methods write into it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_player);
        if ((player != null) && "close".equals(intent.getAction())) {
            player.onPause();
        }
        if (binding.toolbar != null) {
            setSupportActionBar(binding.toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Lets onMenuVisibilityChanged stop the per-second sleep-timer refresh when the
                // menu closes.
                actionBar.addOnMenuVisibilityListener(this);
            }
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Both services use this same connection, so anything that is not the player's LocalBinder
        // is assumed to be the sleep timer's binder.
        if (service instanceof AudioPlayerService.LocalBinder) {
            bindPlayer((AudioPlayerService.LocalBinder) service);
        } else {
            bindSleepTimer((SleepTimerService.SleepTimerBinder) service);
        }
    }

    /**
     * Chooses how the presenter is built from the intent extras and the stored current library,
     * then starts it and hands it to the layout as view state and list model.
     */
    private void bindPlayer(final AudioPlayerService.LocalBinder service) {

        final AudioPlayerService serviceInstance = service.getService();
        final Intent intent = getIntent();
        final String image = intent.getStringExtra("image");
        final String documentId = intent.getStringExtra("did");
        final String libraryId = intent.getStringExtra("lid");
        final String author = intent.getStringExtra("author");
        final long blockedUntil = intent.getLongExtra("lendingUntil", 0);
        final CurrentLibrary library = PreferenceStore.create(getApplicationContext())
                                               .getObject("currentLibrary", CurrentLibrary.class);
        // Without a stored current library there is no cid/lid for the presenter, so binding stops
        // silently and the screen stays without a player.
        if (library == null) {
            return;
        }

        // Each rebind after onPause/onResume builds a new presenter, so the previous one must stop
        // listening first or two presenters would react to the same service.
        if (null != player) {
            player.unregisterListeners();
            player = null;
        }

        // Example: all four strings set and blockedUntil non-zero leads to the document path,
        // where OnDeviceStorage decides offline playback if the document id is stored locally and
        // streaming otherwise.
        if (!TextUtils.isEmpty(image) && !TextUtils.isEmpty(libraryId) &&
            !TextUtils.isEmpty(documentId) && !TextUtils.isEmpty(author) && (blockedUntil != 0)) {
            serviceInstance.setBlockedUntil(blockedUntil);
            final OnDeviceStorage onDeviceStorage = OnDeviceStorage.from(getApplicationContext());
            if (onDeviceStorage.containsDocumentId(documentId)) {
                player = AudioPlayerPresenter.createForOffline(getApplicationContext(),
                                                               library.cid,
                                                               library.lid,
                                                               documentId,
                                                               libraryId,
                                                               author,
                                                               image,
                                                               this,
                                                               serviceInstance);
            } else {
                player = AudioPlayerPresenter.createForStreaming(getApplicationContext(),
                                                                 library.cid,
                                                                 library.lid,
                                                                 documentId,
                                                                 libraryId,
                                                                 author,
                                                                 image,
                                                                 this,
                                                                 serviceInstance);
            }
        } else {
            // With incomplete extras the presenter is built from the service alone; a null result
            // means there is nothing to play, so the screen reports an error and closes.
            player = AudioPlayerPresenter.create(getApplicationContext(), this, serviceInstance);
            if (null == player) {
                UiUtils.showErrorMessage(getApplicationContext(),
                                         getString(R.string.error_general_title),
                                         getString(R.string.error));
                finish();
                return;
            }
        }

        player.start();
        // Playback does not keep the display awake; the screen may turn off while audio continues.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final ThemeViewModel theme = ThemeViewModel.getInstance(getApplicationContext());

        binding.setViewModel(theme);
        binding.setViewState(player);
        binding.buttonsLayout.setAppearance(theme);
        binding.buttonsLayout.setListViewModel(player);
        // The adapter reads its tracks from the presenter, so a list position equals a track index
        // in onItemClick.
        binding.buttonsLayout.chapterList.setAdapter(new TrackArrayAdapter(this, player));
        binding.buttonsLayout.chapterList.setOnItemClickListener(this);
    }

    private void bindSleepTimer(final SleepTimerService.SleepTimerBinder service) {
        // Held weakly so this activity does not keep the service object alive; every reader checks
        // get() for null.
        sleepTimerService = new WeakReference<>(service.getService());
        sleepTimerBound = true;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        playerBound = false;
        sleepTimerBound = false;
        player = null;
        mainHandler.removeCallbacks(sleepTimerUpdater);
    }

    @Override
    public boolean onSupportNavigateUp() {
        final Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            upIntent.putExtra("ignoreIntent", true);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is not part of the application's task, so create a new task
                // with a synthesized back stack.
                TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(upIntent)
                                .startActivities();
            } else {
                // CLEAR_TOP brings an existing parent instance forward and drops activities above
                // it, after which this screen finishes.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }
            return true;
        }
        // No parent activity is declared, so the framework handles Up itself.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_player, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Before the player service connects, the menu stays as inflated and the sleep-timer item
        // is not tracked yet.
        if (null != player) {
            // one track? no choice.
            if ((null != player.getTracks()) && (player.getTracks()
                                                         .size() == 1)) {
                menu.removeItem(R.id.btn_player_toggle_duration);
            } else {
                final MenuItem toggleDurationItem = menu.findItem(R.id.btn_player_toggle_duration);
                if (null != toggleDurationItem) {
                    // The checked state mirrors isLooping, which this same item toggles in
                    // onOptionsItemSelected.
                    toggleDurationItem.setChecked(player.isLooping());
                }
            }
            // Kept so updateSleepTimerTitle can change the title on later ticks, outside
            // onPrepareOptionsMenu.
            sleepTimerMenuItem = menu.findItem(R.id.btn_player_sleeptimer);
            updateSleepTimerTitle();
        }
        return true;
    }

    private void updateSleepTimerTitle() {
        // A null remaining value, whether from no service or from the alarm, shows the start title
        // and ends the ticking. Otherwise, e.g. 90000 ms, the value is formatted into the title
        // and the method reposts itself after 1000 ms, so the countdown updates each second until
        // the timer ends or the callbacks are removed.
        if (null != sleepTimerMenuItem) {
            Integer leftTicks = null;
            if ((null != sleepTimerService) && (sleepTimerService.get() != null)) {
                leftTicks = sleepTimerService.get().sleepTimerAlarm.getRemainingMillis();
            }
            if (null == leftTicks) {
                sleepTimerMenuItem.setTitle(getString(R.string.player_action_sleeptimer_start));
            } else {
                sleepTimerMenuItem.setTitle(getString(R.string.player_action_sleeptimer_current,
                                                      StringUtils.formatDuration(getApplicationContext(),
                                                                                 leftTicks, false)));
                mainHandler.postDelayed(sleepTimerUpdater, 1000);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case breaks and then reaches super, so the superclass also sees every item.
        switch (item.getItemId()) {
            case R.id.btn_player_show_details:
                final String documentId = (null != player) ? player.getDocumentId() : null;
                if (!TextUtils.isEmpty(documentId)) {
                    startActivity(DocumentDetailsActivity.createDocumentIntent(getApplicationContext(), documentId));
                }
                break;
            case R.id.btn_player_toggle_duration:
                if (null != player) {
                    player.setLooping(!player.isLooping());
                }
                break;
            case R.id.btn_player_close:
                if (null != player) {
                    player.onClose();
                }
                // Closing also cancels any running sleep timer, so it cannot fire after the player
                // is gone.
                SleepTimerService.cancelTimer(this, true);
                finish();
                break;
            case R.id.btn_player_sleeptimer:
                final SleepTimerDialogFragment dialog = new SleepTimerDialogFragment();
                // The dialog gets the service reference only while the service is still alive;
                // otherwise it opens without one.
                if ((sleepTimerService != null) && (sleepTimerService.get() != null)) {
                    dialog.setSleepTimerService(sleepTimerService);
                }
                dialog.show(getSupportFragmentManager(), dialog.getTag());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (null != player) {
            player.setTrackIndex(position);
        }
    }

    @Override
    public void updateProgress(final int pos) {
        final TextView text = binding.buttonsLayout.timeText;
        text.setVisibility(View.VISIBLE);
        text.setText(StringUtils.formatDuration(getApplicationContext(), pos, false));
        // set the textview position according to the progress bar progress indicator(thumb)
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
        final SeekBar seek = binding.buttonsLayout.progressBar;
        final Rect progressBounds = seek.getThumb()
                                        .getBounds();
        lp.setMargins(seek.getLeft() + progressBounds.centerX() - text.getWidth() / 2, 0, 0, 0);
        text.setLayoutParams(lp);
    }

    @Override
    public void onPlaybackPaused() {
        if (null != player) {
            player.onClose();
            player = null;
        }
        finish();
    }

    @Override
    public void onPlaybackResumed() {
        Toast.makeText(getApplicationContext(), R.string.player_error_license, Toast.LENGTH_SHORT)
             .show();
        // After the license message, the same teardown as a pause runs and the screen closes.
        onPlaybackPaused();
    }

    @Override
    public void onSeekEnded() {
        binding.buttonsLayout.timeText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError(final String error) {
        UiUtils.showErrorMessage(getApplicationContext(),
                                 getString(R.string.error_general_title),
                                 error);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps service events from reaching a destroyed activity.
        super.onDestroy();
        if (null != player) {
            player.unregisterListeners();
            player = null;
        }
        sleepTimerUpdater = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startService comes before bindService, so the service keeps running after unbinding.
        // Each flag is set at request time rather than on connection, so a repeated onResume
        // before the connection arrives does not bind twice.
        if (!playerBound) {
            final Intent i = new Intent(this, AudioPlayerService.class);
            startService(i);
            bindService(i, this, BIND_AUTO_CREATE);
            playerBound = true;
        }
        if (!sleepTimerBound) {
            final Intent i = new Intent(this, SleepTimerService.class);
            startService(i);
            bindService(i, this, BIND_AUTO_CREATE);
            sleepTimerBound = true;
        }
        // If the menu was open when the screen paused, refresh the title now and resume the
        // per-second ticks.
        if (menuVisible) {
            sleepTimerUpdater.run();
            mainHandler.postDelayed(sleepTimerUpdater, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // One unbindService call covers both services because they share this connection; clearing
        // both flags makes the next onResume bind both again.
        if (playerBound || sleepTimerBound) {
            unbindService(this);
            playerBound = false;
            sleepTimerBound = false;
        }
        mainHandler.removeCallbacks(sleepTimerUpdater);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded by the same flags, so when onPause has already unbound this does nothing.
        if (playerBound || sleepTimerBound) {
            unbindService(this);
            playerBound = false;
            sleepTimerBound = false;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // A local copy keeps the null check and the calls on the same presenter even if the field
        // changes meanwhile.
        final AudioPlayerPresenter player = this.player;
        if (null == player) {
            return super.onKeyDown(keyCode, event);
        }
        // Only these media keys are handled; every other key, and every key while no presenter
        // exists, goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                player.onNextClicked(null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                player.onShuffleClicked(null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.onPlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.onPause();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Null until the sleep-timer service first connects.
     */
    private WeakReference<SleepTimerService> sleepTimerService;

    private MenuItem sleepTimerMenuItem;

    /**
     * True from the bind request until unbinding or disconnection, not from the actual connection.
     */
    private boolean playerBound = false;
    private boolean sleepTimerBound = false;

    /**
     * Mirrors the action bar menu's visibility so onResume knows whether to restart the title
     * ticks.
     */
    private boolean menuVisible = false;

    /**
     * Null until bindPlayer succeeds, and again after close, pause or disconnect, so every use
     * checks it first.
     */
    private AudioPlayerPresenter player = null;

    @Override
    public void onMenuVisibilityChanged(final boolean visible) {
        menuVisible = visible;
        // Only stopping happens here; the ticks restart through onPrepareOptionsMenu or onResume.
        if (!visible) {
            mainHandler.removeCallbacks(sleepTimerUpdater);
        }
    }
}
