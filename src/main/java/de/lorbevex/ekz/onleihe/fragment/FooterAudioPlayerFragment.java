/*
 * Shows a footer bar for the current audio playback. The hosting activity binds both the audio
 * player service and the sleep timer service, with this fragment as the one ServiceConnection for
 * both. When the audio binder arrives, attachPlayer builds an AudioPlayerPresenter and sets it as
 * the binding's item view model; the sleep timer service is kept only through a weak reference.
 * Binding happens in onResume, and unbinding happens in onPause, onDestroy or the close menu
 * action, each of which resets both bound flags together. A secondary click opens the full player
 * activity; a primary click opens a popup menu whose sleep timer entry is relabelled every second
 * by a runnable posted on the static main-thread handler.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.AudioPlayerActivity;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.binding2.ListItemBinding;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.services.AudioPlayerService;
import de.lorbevex.ekz.onleihe.util.services.SleepTimerService;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

import java.lang.ref.WeakReference;

/**
 * The Footer player fragment is responsible when playing audios to show a
 * footer bar at the bottom of the screen.
 */
public class FooterAudioPlayerFragment extends ServiceBindingFragment<ListItemBinding>
        implements ServiceConnection, PopupMenu.OnMenuItemClickListener, AudioPlayerPresenter.PlayerCallback {

    /**
     * the main thread handler used to refresh the sleep timer label.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from the AudioPlayerService.LocalBinder in onServiceConnected, passed to
     * AudioPlayerPresenter.create, and stopped with stopSelf when create returns null.
     */
    private AudioPlayerService audioPlayerService;

    /**
     * Set in onAttach only when the context is an Activity and cleared in onDetach; binding,
     * unbinding and presenter creation all go through it, and they are skipped while it is null.
     */
    private Activity mActivity;
    /**
     * Weak reference to the bound sleep timer service, set only in onServiceConnected and null
     * until that binder arrives; it is shared with each SleepTimerLabelUpdater and handed to the
     * sleep timer dialog.
     */
    private WeakReference<SleepTimerService> sleepTimerService;
    /**
     * Presenter used as the footer's item view model; attachPlayer replaces it, and it becomes
     * null when playback pauses, the player is closed or a service disconnects.
     */
    private AudioPlayerPresenter audioPlayer;
    /**
     * Tracked per service so onResume binds only the missing one; every unbind path calls
     * unbindService once on this connection and clears both flags together.
     */
    private boolean audioBound = false, sleepTimerBound = false;

    /**
     * The runnable responsible for updating the sleep timer
     */
    private Runnable sleepTimerRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps the hosting activity for binding the services.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a non-Activity context mActivity stays null, so onResume binds nothing and
        // attachPlayer sets a null presenter.
        if (context instanceof Activity)
            mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        // Pending label refreshes are removed before the activity is dropped, because the handler
        // is static and outlives this fragment.
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
        mActivity = null;
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both bindings use this fragment as the connection, so onServiceConnected tells them
        // apart by the binder type.
        if (mActivity != null && (!audioBound || !sleepTimerBound)) {
            if (!audioBound) {
                Intent audioIntent = new Intent(getContext(), AudioPlayerService.class);
                mActivity.bindService(audioIntent, this, Context.BIND_AUTO_CREATE);
            }
            if (!sleepTimerBound) {
                Intent sleepIntent = new Intent(getContext(), SleepTimerService.class);
                mActivity.bindService(sleepIntent, this, Context.BIND_AUTO_CREATE);
            }
        }
        // With an activity, attachPlayer runs here only if the audio service is already bound;
        // otherwise onServiceConnected calls it. Without an activity, this call clears the
        // presenter and the footer's view model.
        if (mActivity == null || audioBound) attachPlayer();
        // onPause only removes the posted runnable and keeps the field, so an open sleep timer
        // menu is refreshed at once here and rescheduled one second later.
        if (sleepTimerRunnable != null) {
            sleepTimerRunnable.run();
            handler.postDelayed(sleepTimerRunnable, 1000L);
        }


    }

    private void attachPlayer() {
        // The old presenter's listeners are removed first, so only the new presenter reports back
        // to this fragment.
        if (audioPlayer != null)
            audioPlayer.unregisterListeners();
        AudioPlayerPresenter player;
        if (mActivity != null) {
            // create may return null; the service is then stopped, both bindings are released and
            // the footer is left with a null view model.
            player = AudioPlayerPresenter.create(mActivity.getApplicationContext(), this, audioPlayerService);
            if (player != null) {
                player.start();
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                if (audioPlayerService != null) {
                    audioPlayerService.stopSelf();
                }
                mActivity.unbindService(this);
                audioBound = sleepTimerBound = false;
            }
        } else {
            player = null;
        }
        // The view model is pushed only when a binding exists, because the binding is null before
        // the view is created.
        audioPlayer = player;
        ListItemBinding binding = getBinding();
        if (binding != null)
            binding.setItemViewModel(audioPlayer);
    }

    @Override
    public void onDestroy() {
        // Cleanup order is presenter listeners, then the service connection, then the pending
        // label refresh; the bound flags are reset so the unbind is not repeated.
        super.onDestroy();
        if (audioPlayer != null)
            audioPlayer.unregisterListeners();
        if (audioBound || sleepTimerBound) {
            getActivity().unbindService(this);
            audioBound = sleepTimerBound = false;
        }
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
    }

    @Override
    protected void onBind(ListItemBinding binding, Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        // A secondary click opens the full player screen, and a primary click opens the play-mode
        // popup anchored on the clicked view.
        binding.setSecondaryClickListener(this::openPlayerActivity);
        binding.setPrimaryClickListener(this::showPlayerMenu);

    }

    /**
     * open the player activity.
     *
     * @param v the clicked view
     */
    private void openPlayerActivity(View v) {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                AudioPlayerActivity.class);
        ActivityCompat.startActivity(getActivity(), intent, null);
    }

    /**
     * shows the menu to change the play modes.
     *
     * @param v the anchor view
     */
    private void showPlayerMenu(View v) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.setOnMenuItemClickListener(this);
        menu.getMenuInflater().inflate(R.menu.menu_audio_player, menu.getMenu());
        // For a single-track player the loop toggle is removed; otherwise its check mark mirrors
        // isLooping. With no presenter the item stays as inflated.
        if (audioPlayer != null && audioPlayer.getTracks() != null &&
                audioPlayer.getTracks()
                           .size() == 1)
            menu.getMenu()
                .removeItem(R.id.btn_player_toggle_duration);
        else if (audioPlayer != null)
            menu.getMenu()
                .findItem(R.id.btn_player_toggle_duration)
                .setChecked(this.audioPlayer.isLooping());
        // Any earlier updater is cancelled before a new one targets this menu's sleep timer item.
        // Running it at once sets the label and, while a timer is active, schedules the next
        // refresh.
        MenuItem actionTimer = menu.getMenu()
                                   .findItem(R.id.btn_player_sleeptimer);
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
        sleepTimerRunnable = new SleepTimerLabelUpdater(actionTimer, getContext(), sleepTimerService);
        sleepTimerRunnable.run();
        // Dismissing the menu stops the refresh chain so the hidden item is no longer updated.
        menu.setOnDismissListener(this::onPlayerMenuDismissed);
        menu.show();
    }

    private void onPlayerMenuDismissed(PopupMenu menu) {
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The footer is inflated from the activity's inflater cloned into the player popup theme;
        // the inflater passed in is not used.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Player_Popup);
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = getActivity().getLayoutInflater()
                                                    .cloneInContext(contextThemeWrapper);
        return super.onCreateView(localInflater, container, savedInstanceState);
    }

    /**
     * Is called when the audio player service or the sleep timer service is bound.
     *
     * @param name    the name of the request.
     * @param service the service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any binder that is not the audio LocalBinder is cast to the sleep timer binder, since
        // these are the only two services bound with this connection.
        if (service instanceof AudioPlayerService.LocalBinder) {
            AudioPlayerService.LocalBinder localBinder = (AudioPlayerService.LocalBinder) service;
            audioPlayerService = localBinder.getService();
            audioBound = true;
            // The presenter is created as soon as the audio service arrives; onResume relies on
            // this path after rebinding.
            attachPlayer();
        } else {
            SleepTimerService.SleepTimerBinder timerBinder = (SleepTimerService.SleepTimerBinder) service;
            sleepTimerService = new WeakReference<>(timerBinder.getService());
            sleepTimerBound = true;
        }
    }

    /**
     * Is called when a service is disconnected.
     *
     * @param name the name of the request.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect of either service clears both flags and the presenter and stops the label
        // refresh, so the next onResume binds both services again.
        audioBound = sleepTimerBound = false;
        audioPlayer = null;
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Bindings are released on every pause and restored in onResume; the runnable is only
        // taken off the handler, not cleared, so onResume can restart it.
        if (audioBound || sleepTimerBound) {
            getActivity().unbindService(this);
            audioBound = sleepTimerBound = false;
        }
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
        }
    }


    /**
     * Shows an errorMesage.
     *
     * @param errorMessage the error message.
     */
    @Override
    public void onError(String errorMessage) {
        // Errors are shown only while an activity is attached.
        if (mActivity != null)
            UiUtils.showErrorMessage(mActivity, getString(R.string.error_general_title), errorMessage);

    }

    @Override
    public void onPlaybackPaused() {
        // A pause closes the presenter and empties the footer instead of keeping it in a paused
        // state.
        if (audioPlayer != null) {
            audioPlayer.onClose();
            audioPlayer = null;
            ListItemBinding binding = getBinding();
            if (binding != null)
                binding.setItemViewModel(null);
        }
    }

    @Override
    public void onPlaybackResumed() {
        // Resuming shows the license error toast, then closes the footer in the same way as a
        // pause.
        if (getActivity() != null)
            Toast.makeText(getActivity().getApplicationContext(), R.string.player_error_license, Toast.LENGTH_SHORT).show();
        onPlaybackPaused();
    }

    /**
     * handles the menu clicks.
     *
     * @param item the menu item clicked.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every click is reported as handled, including unknown ids.
        switch (item.getItemId()) {
            case R.id.btn_player_toggle_duration:
                if (audioPlayer != null)
                    audioPlayer.setLooping(!audioPlayer.isLooping());
                break;
            // Closing cancels the sleep timer through SleepTimerService, closes the presenter,
            // clears the footer view model and releases both bindings.
            case R.id.btn_player_close:
                // close the player
                if (mActivity != null)
                    SleepTimerService.cancelTimer(mActivity.getApplicationContext(), true);
                if (audioPlayer != null) {
                    audioPlayer.onClose();
                    audioPlayer = null;
                }
                ListItemBinding binding = getBinding();
                if (binding != null)
                    binding.setItemViewModel(null);
                if (audioBound || sleepTimerBound) {
                    getActivity().unbindService(this);
                    audioBound = sleepTimerBound = false;
                }
                break;
            case R.id.btn_player_show_details:
                // open the details activity
                if (mActivity != null && audioPlayer != null) {
                    // Details open only when the presenter gives a non-empty document id.
                    String key = audioPlayer.getDocumentId();
                    if (!TextUtils.isEmpty(key))
                        startActivity(DocumentDetailsActivity.createDocumentIntent(mActivity.getApplicationContext(), key));
                }
                break;
            case R.id.btn_player_sleeptimer:

                // The dialog receives the sleep timer service only while the weak reference still
                // resolves.
                SleepTimerDialogFragment timerDialog = new SleepTimerDialogFragment();
                if (sleepTimerService != null && sleepTimerService.get() != null)
                    timerDialog.setSleepTimerService(sleepTimerService);
                timerDialog.show(getFragmentManager(), timerDialog.getTag());


                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The footer does not use the presenter's progress and seek callbacks.
     */
    @Override
    public void updateProgress(int progress) {

    }

    @Override
    public void onSeekEnded() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audio_player;
    }

    /**
     * get the audioplayer service
     */
    public AudioPlayerService getAudioPlayerService() {
        return audioPlayerService;
    }

    /**
     * Relabels one menu item from the sleep timer's remaining time and reposts itself on the
     * static handler every second while a timer runs. The context is held weakly.
     */
    private static class SleepTimerLabelUpdater implements Runnable {

        private MenuItem menuItem;
        private WeakReference<Context> contextRef;
        private WeakReference<SleepTimerService> sleepTimerService;

        SleepTimerLabelUpdater(MenuItem menuItem, Context context,
                WeakReference<SleepTimerService> sleepTimerService) {
            this.menuItem = menuItem;
            this.contextRef = new WeakReference<>(context);
            // Keeps the fragment's reference object from creation time; a later rebind replaces
            // the fragment's field but not this copy.
            this.sleepTimerService = sleepTimerService;
        }

        @Override
        public void run() {
            updateTitle();
        }

        private void updateTitle() {
            // Once the context is gone nothing is updated or reposted, which ends the chain.
            if (menuItem != null && contextRef.get() != null) {
                Integer timer = null;
                if (sleepTimerService != null && sleepTimerService.get() != null) {
                    // A missing service and a null remaining time both count as no active timer.
                    timer = sleepTimerService.get().sleepTimerAlarm.getRemainingMillis();
                }
                // With no timer the start label is shown and nothing is reposted, so the chain
                // stops by itself. Otherwise the remaining millis go through
                // StringUtils.formatDuration and the update repeats after 1000 ms.
                if (timer == null)
                    menuItem.setTitle(contextRef.get()
                                                .getString(R.string.player_action_sleeptimer_start));
                else {
                    menuItem.setTitle(contextRef.get()
                                                .getString(R.string.player_action_sleeptimer_current,
                                                        StringUtils.formatDuration(contextRef.get(), timer, false)));
                    handler.postDelayed(this, 1000L);
                }
            }
        }
    }

}
