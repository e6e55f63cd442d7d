/*
 * Connects an audio player screen to an AudioPlayerService through data binding. The static
 * factories either reuse the media the service already holds or load new media for offline or
 * streaming playback, then wrap the service and a PlayerCallback in weak references. After start
 * registers listeners on the service's observable fields, each change becomes
 * notifyPropertyChanged calls for the BR properties the layout reads, while errors and account
 * changes are passed to the callback. Getters and click handlers read or drive the service and
 * return defaults once it has been collected; unregisterListeners or onClose detaches the
 * listeners again.
 */
package de.lorbevex.ekz.onleihe.audioplayer;

import android.accounts.Account;
import android.content.Context;
import android.databinding.Observable;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableList;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.squareup.picasso.Picasso;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.BackendException;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.services.AudioPlayerService;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AudioPlayerPresenter extends BaseViewModel {

    protected static final String TAG = "de.lorbevex.ekz.onleihe.i.d.a";

    /**
     * Returns null unless the service already has a media id and a non-empty playlist, so callers
     * must check for null. No media is loaded here; the presenter only attaches to what is already
     * playing.
     */
    public static AudioPlayerPresenter create(Context context, PlayerCallback callback, AudioPlayerService
            audioPlayerService) {
        if (audioPlayerService.getMediaId() != null && !audioPlayerService.getPlaylist().isEmpty()) {
            return new AudioPlayerPresenter(context, audioPlayerService, callback);
        } else {
            return null;
        }
    }

    /**
     * Loads media and starts offline playback only when recommendationId differs from the
     * service's current media id, so a repeated call for the same recommendation keeps playback
     * running and logs no analytics event. recommendationId must not be null because equals is
     * called on it. The isOffline flag is not set here; only restoreState and player error types
     * 20 and 21 change it.
     */
    public static AudioPlayerPresenter createForOffline(Context context, String libraryItemId, String userId, String
            itemId, String recommendationId, String title, String purchaseType, PlayerCallback callback,
                                                        AudioPlayerService
                                                                audioPlayerService) {
        if (!recommendationId.equals(audioPlayerService.getMediaId())) {
            audioPlayerService.loadMedia(libraryItemId, userId, itemId, recommendationId, title, purchaseType);
            audioPlayerService.startOfflinePlayback();
            GoogleAnalyticsTracker.getInstance(context).onEvent(new TrackingEvent(TrackingEvent.EventType
                    .DOCUMENT_ACTION_AUDIO_OFFLINE, TrackingEvent
                    .EventParameter.DOCUMENT_ID, itemId));
        }
        return new AudioPlayerPresenter(context, audioPlayerService, callback);
    }

    /**
     * Uses the same media id check as createForOffline, but releases the service's previous media
     * before loading, then loads DRM tracks instead of starting offline playback. The streaming
     * analytics event carries itemId as the document id.
     */
    public static AudioPlayerPresenter createForStreaming(Context context, String libraryItemId, String
            userId, String itemId, String recommendationId, String title, String purchaseType, PlayerCallback callback,
                                                          AudioPlayerService
                                                                  audioPlayerService) {
        if (!recommendationId.equals(audioPlayerService.getMediaId())) {
            audioPlayerService.release();
            audioPlayerService.loadMedia(libraryItemId, userId, itemId, recommendationId, title, purchaseType);
            audioPlayerService.loadDrmTracks();
            GoogleAnalyticsTracker.getInstance(context).onEvent(new TrackingEvent(TrackingEvent.EventType
                    .DOCUMENT_ACTION_AUDIO_STREAMING, TrackingEvent
                    .EventParameter.DOCUMENT_ID, itemId));
        }
        return new AudioPlayerPresenter(context, audioPlayerService, callback);
    }

    /**
     * Set from the seek bar's fromUser flag and cleared when a seek stops or the track index
     * changes. While it is true, listeners skip property BR.seekPosition and getTitle keeps
     * returning the cached text, so a dragged position is not overwritten.
     */
    protected boolean isSeeking = false;
    /**
     * Stored under the bundle key "offline" by saveState and switched by player error types 20 and
     * 21. While it is true, loadingListener forwards nothing and accountListener ignores a
     * sign-out.
     */
    protected boolean isOffline = false;

    /**
     * Weak, so the presenter does not keep the view alive; every use calls get() and bails out or
     * skips the call on null.
     */
    protected WeakReference<PlayerCallback> callbackRef;



    protected LibraryAccounts accountManager;
    /**
     * Weak as well; when the service has been collected, getters fall back to null, false, 0, -1,
     * an empty list or an empty string.
     */
    protected WeakReference<AudioPlayerService> serviceRef;

    /**
     * Reacts only when the active account becomes null while not offline, and then just tells the
     * view that playback paused; nothing is sent to the service. The service is fetched only to
     * return early when it is gone.
     */
    private final LibraryAccounts.AccountChangeListener accountListener = new LibraryAccounts.AccountChangeListener() {
        @Override
        public void onActiveAccountChanged(Account account) {
            if (account == null && !isOffline) {
                final PlayerCallback callback = callbackRef.get();
                AudioPlayerService service = serviceRef.get();
                if (service == null || callback == null) {
                    return;
                }
                callback.onPlaybackPaused();
            }
        }
    };

    // the numbers passed to notifyPropertyChanged are ids of the generated binding properties
    private final Observable.OnPropertyChangedCallback playingListener = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            notifyPropertyChanged(BR.playing);
        }
    };


    /**
     * Fires on changes of the service's mediaSessionCallback. When service.isBlocked() is true the
     * view gets onPlaybackResumed, otherwise onPlaybackPaused.
     */
    private final Observable.OnPropertyChangedCallback stateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            final PlayerCallback callback = callbackRef.get();
            final AudioPlayerService service = serviceRef.get();
            if (service == null || callback == null) {
                return;
            }
            if (service.isBlocked()) {
                callback.onPlaybackResumed();
            } else {
                callback.onPlaybackPaused();
            }
        }
    };

    /**
     * Sends the same notifications as loopListener, in a different order. Property BR.seekPosition
     * is skipped while seeking.
     */
    private final Observable.OnPropertyChangedCallback positionListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            notifyPropertyChanged(BR.seekMax);
            if (!isSeeking) {
                notifyPropertyChanged(BR.seekPosition);
            }
            notifyPropertyChanged(BR.currentPlayTime);
            notifyPropertyChanged(BR.duration);
        }
    };

    /**
     * Registered on service.isPlaylistMode, so switching the mode through setLooping refreshes the
     * seek range, position, duration and play time.
     */
    private final Observable.OnPropertyChangedCallback loopListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            notifyPropertyChanged(BR.seekMax);
            if (!isSeeking) {
                notifyPropertyChanged(BR.seekPosition);
            }
            notifyPropertyChanged(BR.duration);
            notifyPropertyChanged(BR.currentPlayTime);
        }
    };

    /**
     * Cache returned by getTitle while seeking or after the service is gone; it stays null until
     * getTitle is first called with a live service while not seeking.
     */
    private String lastTitle;
    /**
     * A full change refreshes every bound property through BR._all. A range change refreshes only
     * seekMax, duration and tracks. Moves, inserts and removals notify nothing.
     */
    private final ObservableList.OnListChangedCallback<ObservableArrayList<MediaTrack>> playlistListener =
            new ObservableList.OnListChangedCallback<ObservableArrayList<MediaTrack>>() {
        @Override
        public void onChanged(ObservableArrayList<MediaTrack> tracks) {
            notifyPropertyChanged(BR._all);
        }

        @Override
        public void onItemRangeMoved(ObservableArrayList<MediaTrack> tracks, int fromPosition, int toPosition,
                int itemCount) {
        }

        @Override
        public void onItemRangeChanged(ObservableArrayList<MediaTrack> tracks, int positionStart, int itemCount) {
            notifyPropertyChanged(BR.seekMax);
            notifyPropertyChanged(BR.duration);
            notifyPropertyChanged(BR.tracks);
        }

        @Override
        public void onItemRangeInserted(ObservableArrayList<MediaTrack> tracks, int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeRemoved(ObservableArrayList<MediaTrack> tracks, int positionStart, int itemCount) {
        }
    };

    /**
     * Fires when service.currentIndex changes. The position and play time are refreshed only when
     * no seek is in progress and the service is not loading; the other track properties are
     * refreshed in every case.
     */
    private final Observable.OnPropertyChangedCallback trackIndexListener = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            final AudioPlayerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            notifyPropertyChanged(BR.anyTrackToPlay);
            notifyPropertyChanged(BR.seekMax);
            final boolean isLoading = service.loading.get();
            if (!isSeeking && !isLoading) {
                notifyPropertyChanged(BR.seekPosition);
                notifyPropertyChanged(BR.currentPlayTime);
            }
            notifyPropertyChanged(BR.duration);
            notifyPropertyChanged(BR.tracks);
            notifyPropertyChanged(BR.trackAuthor);
            notifyPropertyChanged(BR.trackTitle);
            // Cleared after the notifications, so a drag in progress when the track changes is
            // dropped and later position changes reach BR.seekPosition again.
            isSeeking = false;
        }
    };

    /**
     * Fires on each service.currentPosition change but forwards nothing while the service is
     * loading; seekPosition is also held back during a drag.
     */
    private final Observable.OnPropertyChangedCallback playbackStateListener =
            new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            final AudioPlayerService service = serviceRef.get();
            if (service != null && !service.loading.get()) {

                notifyPropertyChanged(BR.currentPlayTime);
                if (!isSeeking) {
                    notifyPropertyChanged(BR.seekPosition);
                }
            }
        }
    };

    /**
     * Loading changes reach the layout only when online, so offline playback never shows the
     * loading state through this listener.
     */
    private final Observable.OnPropertyChangedCallback loadingListener = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            if (!isOffline) {
                notifyPropertyChanged(BR.loading);
            }
        }
    };

    /**
     * Reports only a non-null errorState; a change that clears the error to null is ignored, as is
     * any change after the service or callback is gone.
     */
    private final Observable.OnPropertyChangedCallback errorListener = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            final AudioPlayerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            final PlayerCallback callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            final Throwable throwable = service.errorState.get();
            if (throwable == null) {
                return;
            }
            reportError(callback, throwable);
        }
    };

    /**
     * Private, so presenters come only from the three factories. The callback and service are kept
     * weakly, while the LibraryAccounts instance is held strongly.
     */
    private AudioPlayerPresenter(Context context, AudioPlayerService service, PlayerCallback callback) {
        super(context);
        this.callbackRef = new WeakReference<>(callback);
        this.accountManager = LibraryAccounts.getInstance(mContext);
        this.serviceRef = new WeakReference<>(service);
    }

    /**
     * Attaches ten listeners: one on the account manager and nine on service fields. If the
     * service is already gone, it registers none of them.
     */
    @Override
    public void start() {
        super.start();
        final AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return;
        }
        accountManager.addListener(accountListener);
        service.playlist.addOnListChangedCallback(playlistListener);
        service.mediaSessionCallback.addOnPropertyChangedCallback(stateListener);
        service.loading.addOnPropertyChangedCallback(loadingListener);
        service.errorState.addOnPropertyChangedCallback(errorListener);
        service.currentPosition.addOnPropertyChangedCallback(playbackStateListener);
        service.playing.addOnPropertyChangedCallback(playingListener);
        service.totalDuration.addOnPropertyChangedCallback(positionListener);
        service.currentIndex.addOnPropertyChangedCallback(trackIndexListener);
        service.isPlaylistMode.addOnPropertyChangedCallback(loopListener);
        // errorListener only sees changes made after registration, so an error already present on
        // the service is reported here once, right away.
        if (service.errorState.get() != null) {
            reportError(callbackRef.get(), service.errorState.get());
        }
    }

    /**
     * Removes the same ten registrations that start adds. It does nothing at all once the service
     * has been collected.
     */
    public void unregisterListeners() {
        final AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return;
        }
        accountManager.removeListener(accountListener);
        service.playlist.removeOnListChangedCallback(playlistListener);
        service.mediaSessionCallback.removeOnPropertyChangedCallback(stateListener);
        service.loading.removeOnPropertyChangedCallback(loadingListener);
        service.errorState.removeOnPropertyChangedCallback(errorListener);
        service.currentPosition.removeOnPropertyChangedCallback(playbackStateListener);
        service.playing.removeOnPropertyChangedCallback(playingListener);
        service.totalDuration.removeOnPropertyChangedCallback(positionListener);
        service.currentIndex.removeOnPropertyChangedCallback(trackIndexListener);
        service.isPlaylistMode.removeOnPropertyChangedCallback(loopListener);
    }

    public void stopService() {
        final AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return;
        }
        // Stops the service through stopSelf; the presenter keeps its weak reference.
        service.stopSelf();
    }

    /**
     * Writes currentIndex directly without checking the range; trackIndexListener then refreshes
     * the track bindings and clears isSeeking.
     */
    public void setTrackIndex(int index) {
        final AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return;
        }
        service.currentIndex.set(index);
    }

    /**
     * Returns the service's getFormattedPosition text and caches it in lastTitle. While isSeeking
     * is true, or once the service is gone, it returns the cached text unchanged.
     */
    public String getTitle() {
        AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return lastTitle;
        } else if (!isSeeking) {
            lastTitle = service.getFormattedPosition();
        }
        return lastTitle;
    }

    /**
     * Returns the service's seek step label, or null without a service.
     */
    public String getMediaId() {
        AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return null;
        } else {
            return service.getSeekStepLabel();
        }
    }

    /**
     * Formats service.totalDuration with StringUtils.formatDuration, passing false as the flag; it
     * returns null without a service.
     */
    public String getFormattedPosition() {
        AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return null;
        } else {
            return StringUtils.formatDuration(mContext, service.totalDuration.get(), false);
        }
    }

    public boolean isLoading() {
        AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return false;
        } else {
            return service.loading.get();
        }
    }

    public boolean isOffline() {
        return isOffline;
    }

    /**
     * Reads the service's drmEnabled field; loadCover uses it to decide whether to look for a
     * stored cover.
     */
    public boolean isStreaming() {
        AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return false;
        } else {
            return service.drmEnabled;
        }
    }

    public String getCoverUrl() {
        final AudioPlayerService service = serviceRef.get();
        // Picasso receives an empty string when the service is gone.
        return service == null ? "" : service.getArtworkUrl();
    }

    /**
     * A null presenter leaves the view untouched. For items that are not streaming, the cover
     * bytes stored on the device for getDocumentId are tried first. Picasso loads getCoverUrl with
     * the cloud placeholder when there is no stored item, no metadata, no cover bytes, or when the
     * item is streaming.
     */
    public static void loadCover(final ImageView view, final AudioPlayerPresenter presenter) {
        if (presenter == null) return;
        if (!presenter.isStreaming()) {
            final OnDeviceStorage.OnDeviceItem item = OnDeviceStorage.from(view.getContext())
                    .get(presenter.getDocumentId());
            if (item != null && item.metadata != null) {
                final byte[] cover = item.metadata.getCoverImage();
                if (cover != null) {
                    // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, in
                    // which case the view is given a null bitmap.
                    view.setImageBitmap(BitmapFactory.decodeByteArray(cover, 0, cover.length));
                } else {
                    Picasso.with(view.getContext())
                            .load(presenter.getCoverUrl())
                            .placeholder(R.drawable.ic_placeholder_cloud)
                            .into(view);
                }
            } else {
                Picasso.with(view.getContext())
                        .load(presenter.getCoverUrl())
                        .placeholder(R.drawable.ic_placeholder_cloud)
                        .into(view);
            }
        } else {
            Picasso.with(view.getContext())
                    .load(presenter.getCoverUrl())
                    .placeholder(R.drawable.ic_placeholder_cloud)
                    .into(view);
        }
    }

    public int getTrackIndex() {
        final AudioPlayerService service = serviceRef.get();
        // Returns -1 without a service, which is outside any playlist index.
        return service == null ? -1 : service.currentIndex.get();
    }

    public MediaTrack getCurrentTrack() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? null : service.getCurrentTrack();
    }

    public String getDocumentTitle() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? null : service.getCurrentTitle();
    }

    public String getDocumentAuthor() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? null : service.getCurrentAuthor();
    }

    public List<MediaTrack> getTracks() {
        final AudioPlayerService service = serviceRef.get();
        // Returns an empty immutable list without a service; otherwise it returns whatever
        // getPlaylist returns.
        return service == null ? Collections.<MediaTrack>emptyList() : service.getPlaylist();
    }

    public boolean isLooping() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? false : service.isPlaylistMode.get();
    }

    public boolean hasTracks() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? false : !service.getPlaylist().isEmpty();
    }

    public boolean isPlaying() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? false : service.playing.get();
    }

    public int getDuration() {
        final AudioPlayerService service = serviceRef.get();
        // Returns service.getGlobalPosition(), or 0 without a service.
        return service == null ? 0 : service.getGlobalPosition();
    }

    public int getPosition() {
        final AudioPlayerService service = serviceRef.get();
        // Returns service.totalDuration, or -1 without a service.
        return service == null ? -1 : service.totalDuration.get();
    }

    /**
     * The View parameter is unused; it gives the method the shape of a click listener so layouts
     * can bind it.
     */
    public void onRewindClicked(View v) {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.rewind();
        }
    }

    public void onNextClicked(View v) {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.nextTrack();
        }
    }

    /**
     * Toggles play and pause on the service; it does not move to another track.
     */
    public void onPrevClicked(View v) {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.togglePlayPause();
        }
    }

    public void onPause() {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.pause();
        }
    }

    public void onPlay() {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.play();
        }
    }

    /**
     * Releases the media, removes the listeners, then stops the service. All three steps need the
     * service reference: when it is gone, unregisterListeners and stopService return silently and
     * nothing is detached.
     */
    public void onClose() {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.release();
        }
        unregisterListeners();
        stopService();
    }

    public void onForwardClicked(View v) {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.fastForward();
        }
    }

    /**
     * Moves the service to the previous track.
     */
    public void onShuffleClicked(View v) {
        AudioPlayerService service = serviceRef.get();
        if (service != null) {
            service.previousTrack();
        }
    }

    /**
     * Setting isPlaylistMode triggers loopListener. The tracking event records the new mode as the
     * text "true" or "false".
     */
    public void setLooping(boolean newIsPlaylistMode) {
        AudioPlayerService service = serviceRef.get();
        if (service == null) {
            return;
        }
        service.isPlaylistMode.set(newIsPlaylistMode);
        getDispatcher().onEvent(new TrackingEvent(TrackingEvent.EventType.AUDIO_PLAYMODE_SWITCHED, TrackingEvent
                .EventParameter.TOTAL_PLAYMODE, String.valueOf(newIsPlaylistMode)));
    }

    /**
     * Every progress change sets isSeeking to fromUser, so an update from code clears it again.
     * Only user drags reach callback.updateProgress. For example, dragging to 3000 sets isSeeking
     * to true and calls updateProgress(3000), and listeners then hold back BR.seekPosition so the
     * thumb stays at 3000.
     */
    public void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
        isSeeking = fromUser;
        final PlayerCallback callback = callbackRef.get();
        if (isSeeking && callback != null) {
            callback.updateProgress(progress);
        }
    }

    /**
     * The callback is told the seek ended before the service seeks to the bar's final progress.
     * isSeeking is cleared even when either reference is gone, so position notifications resume.
     */
    public void onSeekStopped(SeekBar seekBar) {
        final AudioPlayerService service = serviceRef.get();
        final PlayerCallback callback = callbackRef.get();
        if (callback != null && service != null) {
            callback.onSeekEnded();
            service.seekTo(seekBar.getProgress());
        }
        isSeeking = false;
    }

    public String getDocumentId() {
        final AudioPlayerService service = serviceRef.get();
        return service == null ? null : service.getItemId();
    }

    @Override
    public void saveState(Bundle bundle) {
        // Only the offline flag is saved; every other value is read from the service again.
        bundle.putBoolean("offline", isOffline);
    }

    @Override
    public void restoreState(Bundle inState) {
        // If the key is absent, Bundle.getBoolean returns false, so a restore with no saved flag
        // means online.
        isOffline = inState.getBoolean("offline");
    }

    /**
     * Prefers the exception's localized message. Otherwise the default text is used, with the
     * plain message appended in parentheses when there is one. For example, no localized message
     * and the message "timeout" give the default text followed by " (timeout)"; with both missing,
     * the default text alone is returned.
     */
    private String buildErrorMessage(com.branovex.android.player.error.PlayerException exception, String defaultErrorMessage) {
        String errorMessage = exception.getLocalizedMessage();
        if (errorMessage != null) {
            return errorMessage;
        } else {
            if (exception.getMessage() != null) {
                errorMessage = " (" + exception.getMessage() + ")";
            }
            return defaultErrorMessage + (errorMessage != null ? errorMessage : "");
        }
    }

    /**
     * Takes one of three paths. When ErrorHelper.findBackendException returns non-null, the text
     * comes from ErrorHelper.createErrorContent with a null map. A PlayerException is mapped by
     * its type to a string resource. Any other Throwable passes its raw getMessage, which may be
     * null. The callback must not be null because every path calls it directly.
     */
    private void reportError(PlayerCallback callback, Throwable e) {
        final BackendException backend = ErrorHelper.findBackendException(e);
        if (backend != null) {
            callback.onError(ErrorHelper.createErrorContent(mContext, e, (Map) null).message.toString());
        } else if (e instanceof com.branovex.android.player.error.PlayerException) {
            String errorMessage = null;
            final com.branovex.android.player.error.PlayerException playerException = (com.branovex.android.player.error.PlayerException) e;
            //noinspection packedSwitch
            switch (playerException.getType()) {
                // Type 0 uses the exception's own localized or plain message without any default
                // text, so it can end up null and report nothing.
                case 0:
                    errorMessage = playerException.getLocalizedMessage() != null ? playerException
                            .getLocalizedMessage() : playerException.getMessage();
                    break;
                case 1:
                case 2:
                case 5:
                case 9:
                    // Types 1, 2, 5 and 9 share the player_error_init text; each branch below
                    // likewise differs only in the default string resource passed to
                    // buildErrorMessage.
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_init));
                    break;
                case 3:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_write));
                    break;
                case 4:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_decryption));
                    break;
                // Type 6 uses the same decryption text as type 4.
                case 6:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_decryption));
                    break;
                case 7:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_manifest));
                    break;
                case 8:
                case 12:
                case 14:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_api));
                    break;
                case 10:
                case 11:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_stream_notfound));
                    break;
                case 13:
                case 15:
                case 19:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_drm_notfound));
                    break;
                case 16:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_download));
                    break;
                case 18:
                    errorMessage = buildErrorMessage(playerException, mContext.getResources().getString(R.string
                            .player_error_license));
                    break;
                // Types 20 and 21 are not reported as errors. They only switch the offline flag
                // and notify binding property BR.offline. Types without a case, such as 17, report
                // nothing.
                case 20:
                    isOffline = true;
                    notifyPropertyChanged(BR.offline);
                    break;
                case 21:
                    isOffline = false;
                    notifyPropertyChanged(BR.offline);
                    break;
                default:
                    // nothing to report
                    break;
            }
            // A null message means nothing reaches the view, as for types 17, 20 and 21, or type 0
            // without any message.
            if (errorMessage != null) {
                callback.onError(errorMessage);
            }
        } else {
            // Neither a backend nor a player error, so the raw message is passed even when it is
            // null.
            callback.onError(e.getMessage());
        }
    }

    /**
     * Implemented by the view and held weakly. The presenter calls it for pause and resume, seek
     * progress, seek end and error texts.
     */
    public interface PlayerCallback {

        void onPlaybackPaused();

        void onPlaybackResumed();

        void onSeekEnded();

        void updateProgress(int progress);

        void onError(String message);
    }

}
