/*
 * Plays a multi-track audio item in a background service, either streaming with credentials
 * fetched from the backend (drmEnabled true) or using credentials and licences stored on the
 * device (drmEnabled false). A bound client calls loadMedia to set the item's identifiers and
 * create a fresh player view. It then calls loadDrmTracks or startOfflinePlayback to fill the
 * playlist, after which restorePlayback sets currentIndex, and the listener on currentIndex loads
 * each track through startDrmPlayback. Public observable fields carry playlist, index, position,
 * duration, loading and error state to bound UI. The service keeps a media session, a foreground
 * notification, audio focus and a headset receiver in step with playback, and saves the play
 * position to the history store.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.Observable;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.OfflineKeyStore;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.AudioPlayerActivity;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.response.DownloadFormatResponse;
import de.lorbevex.ekz.onleihe.backend.response.MediaInformationResponse;
import de.lorbevex.ekz.onleihe.backend.response.MediaLinkResponse;
import de.lorbevex.ekz.onleihe.media.LaunchTarget;
import de.lorbevex.ekz.onleihe.model.DRMCredentials;
import de.lorbevex.ekz.onleihe.model.DownloadLink;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.MediaPlayerStore;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class AudioPlayerService extends Service implements
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioPlayerService";
    private static final int NOTIFICATION_ID = R.id.audio_player_notification;
    /**
     * Set through setBlockedUntil and compared with System.currentTimeMillis by isBlocked, which
     * play checks before it starts the controller.
     */
    private long blockedUntil;
    /**
     * Seek distance in the controller's position unit; getSeekStepLabel divides it by 1000 twice,
     * so 30000000 shows as "30 S.".
     */
    private long seekStep = 30000000;
    /**
     * Chooses the branch the currentIndex listener takes: true fetches credentials from the
     * backend per track, false reads them from on-device storage and requires a stored licence.
     */
    public boolean drmEnabled;
    protected PlayerView playerView;
    protected DownloadService2 backendApi;
    protected String currentLibraryId;
    protected String itemId;
    protected String mediaId;

    protected String mediaFormat;

    protected PreferenceStore mStorageUtil;
    protected MediaPlayerStore playHistory;
    private Object libraryListener;
    /**
     * Looked up with the key "mediaId-tracknumber" in startDrmPlayback before an offline track may
     * open.
     */
    private com.branovex.android.drm.SharedPrefsKeyStorage offlineKeyStore;
    /**
     * Kept in a field because Picasso holds its Target only weakly; a target created inline could
     * be collected before the artwork arrives.
     */
    protected final ArtworkTarget artworkTarget = new ArtworkTarget();

    /**
     * The same instance is removed and re-added around every track load, so it must stay one
     * object for removePlayerListener to find it.
     */
    protected final PlayerEventListener playerListener = new PlayerEventListener();
    /**
     * Reacts to ACTION_HEADSET_PLUG, whose "state" extra is 0 when the headset is unplugged:
     * unplugging cancels the sleep timer and pauses, plugging in resumes.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // ACTION_HEADSET_PLUG is a sticky broadcast, so one is delivered right after
            // registration in onCreate; the playerView check turns that delivery into a no-op
            // until media is loaded.
            if (playerView != null && intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    SleepTimerService.cancelTimer(getApplicationContext(), true);
                    pause();
                } else {
                    play();

                }
            }
        }
    };
    /**
     * Tracks of the loaded item in playback order; rebuilt by loadOfflineTracks and loadLinkTracks
     * and emptied by release.
     */
    public final ObservableArrayList<MediaTrack> playlist = new ObservableArrayList<>();
    /**
     * Index into playlist, or -1 when no track is selected; every change to a valid index starts
     * loading that track through the listener set up in the constructor.
     */
    public final ObservableInt currentIndex = new ObservableInt(-1);
    public final ObservableField<Throwable> errorState =
            new ObservableField<Throwable>((Throwable) null);
    public final ObservableBoolean isPlaylistMode = new ObservableBoolean(false);
    public final ObservableBoolean loading = new ObservableBoolean(false);
    public final ObservableBoolean playing = new ObservableBoolean(false);
    public final ObservableInt totalDuration = new ObservableInt(0);
    public final ObservableInt currentPosition = new ObservableInt(0);
    /**
     * Null whenever there is no media session; buildNotification then returns null, so
     * updateNotification posts nothing.
     */
    public final ObservableField<SessionCallback> mediaSessionCallback =
            new ObservableField<>((SessionCallback) null);
    protected String mAuthor;

    public AudioPlayerService() {
        // In continuous mode totalDuration is the sum of all tracks, otherwise just the current
        // track's duration; an index of -1 or past the list end leaves it unchanged.
        this.isPlaylistMode.addOnPropertyChangedCallback(
                new Observable.OnPropertyChangedCallback() {

                    @Override
                    public void onPropertyChanged(final Observable sender,
                            final int propertyId) {
                        if (AudioPlayerService.this.isPlaylistMode.get()) {
                            AudioPlayerService.this.totalDuration.set(AudioPlayerService.this
                                    .getTotalDuration());
                        } else {
                            final int index = AudioPlayerService.this.currentIndex.get();
                            if (index != -1) {
                                if (index < AudioPlayerService.this.playlist
                                        .size()
                                ) {
                                    final MediaTrack track =
                                            AudioPlayerService.this.playlist.get(index);
                                    if (track != null) {
                                        AudioPlayerService.this
                                                .totalDuration
                                                .set(track.getDuration());
                                    }
                                }
                            }
                        }
                        // The mode is written back to the history store so restorePlayback can
                        // restore it for the next load.
                        AudioPlayerService.this.playHistory.setContinuesPlaymode
                                (AudioPlayerService.this.isPlaylistMode.get());
                    }
                });
        // ObservableInt notifies synchronously and only when the value changes, so this load runs
        // inside whatever call sets the index, such as restorePlayback, nextTrack, seekTo or the
        // Finished event.
        this.currentIndex.addOnPropertyChangedCallback(
                new Observable.OnPropertyChangedCallback() {

                    @Override
                    public void onPropertyChanged(final Observable sender,
                            final int propertyId) {
                        if (AudioPlayerService.this.playerView == null) {
                            return;
                        }
                        final int index = AudioPlayerService.this.currentIndex.get();
                        if (index == -1) {
                            return;
                        }
                        if (index >= AudioPlayerService.this.playlist.size
                                ()) {
                            return;
                        }
                        AudioPlayerService.this.loading.set(true);
                        // The listener is detached while the new track loads so events from the
                        // old stream do not update position or state; every branch below puts it
                        // back once loading ends.
                        AudioPlayerService.this.playerView.getPlayerController()
                                .removePlayerListener(AudioPlayerService.this.playerListener);
                        final MediaTrack track =
                                AudioPlayerService.this.playlist.get(index);
                        if (track == null) {
                            reportError(new Exception(getApplicationContext().getString(R.string
                                    .player_error_stream_notfound)));
                            return;
                        }
                        // Online mode fetches credentials per track from the backend; offline mode
                        // takes them from the item saved on the device.
                        if (AudioPlayerService.this.drmEnabled) {

                            // With still-valid DRM data the credentials are requested for the
                            // track's DRM URL and playback starts once they arrive.
                            if (track.isDRMStillValid()) {
                                TaskRunner.submit
                                        (backendApi.getDrmCredentials(track.getDRMUrl()))
                                        .done((org.jdeferred.DoneCallback<MediaInformationResponse>) response -> {
                                            try {
                                                startDrmPlayback(track, response
                                                        .getDrmInformationResponse());
                                            } catch (final Exception e) {
                                                reportError(e);
                                            }
                                        }).fail((org.jdeferred.FailCallback<Throwable>) error -> {
                                    reportError(error);
                                }).always((state, result, error) -> {
                                    if (AudioPlayerService.this.playerView != null)
                                        AudioPlayerService.this.playerView
                                                .getPlayerController()
                                                .addPlayerListener(AudioPlayerService
                                                        .this.playerListener);
                                });
                            } else {
                                // Expired DRM data: the current track and pending seek are stored
                                // in the history first, then loadDrmTracks rebuilds the playlist
                                // with fresh links, and restorePlayback uses that entry to return
                                // to the same track and position.
                                AudioPlayerService.this.playHistory.recordPlayAsync(
                                        AudioPlayerService.this.itemId, track,
                                        AudioPlayerService.this.pendingSeekPosition);
                                AudioPlayerService.this.loadDrmTracks();

                            }
                        } else {
                            try {

                                // Offline mode: a missing on-device item or missing credentials
                                // for the track number raise a PlayerException, which the catch
                                // below hands to reportError.
                                OnDeviceStorage.OnDeviceItem item = OnDeviceStorage.from
                                        (getApplicationContext()).get(itemId);
                                if (item == null) {
                                    throw new com.branovex.android.player.error.PlayerException(2, 16, null, null);
                                } else {
                                    DRMCredentials credentials = item.metadata.mAudioDatas
                                            .getCredentials(track.getTracknumber());
                                    if (credentials == null) {
                                        throw new com.branovex.android.player.error.PlayerException(2, 13, null,
                                                null);
                                    }
                                    startDrmPlayback(track, credentials);
                                }
                                // Listener is re-attached on the success path here and in the
                                // catch block on the failure path.
                                if (AudioPlayerService.this.playerView != null) {
                                    AudioPlayerService.this.playerView
                                            .getPlayerController()
                                            .addPlayerListener(
                                                    AudioPlayerService.this.playerListener);
                                }
                            } catch (final Exception e) {
                                reportError(e);
                                if (AudioPlayerService.this.playerView != null) {
                                    AudioPlayerService.this.playerView
                                            .getPlayerController()
                                            .addPlayerListener(
                                                    AudioPlayerService.this.playerListener);
                                }
                            }
                        }
                    }
                });


    }

    /**
     * Opens one track: builds the Widevine configuration from the credentials, starts
     * ManifestLoader to learn the track's exact duration, checks the stored licence in offline
     * mode, then replaces the controller's stream with the track's DASH manifest at
     * pendingSeekPosition and starts playing. Throws when an offline licence is missing; callers
     * route that to reportError.
     */
    protected void startDrmPlayback(final MediaTrack track,
                                    final DRMCredentials mCredentials) throws
            Exception {
        if (this.playerView == null) {
            return;
        }
        final com.branovex.android.drm.DrmTodayConfiguration.Builder drmconfig =
                new com.branovex.android.drm.DrmTodayConfiguration.Builder(
                        mCredentials.drmTodayBaseUrl,
                        mCredentials.customData.userId,
                        mCredentials.customData.sessionId,
                        mCredentials.customData.merchant,
                        mCredentials.assetId,
                        com.branovex.android.drm.DrmType.Widevine);
        // Variant id and authentication token are optional and only set when the credentials carry
        // non-empty values.
        if (!TextUtils.isEmpty(mCredentials.variantId)) {
            drmconfig.setVariantId(mCredentials.variantId);
        }
        // Runs in parallel with opening the stream; its result only corrects the track duration
        // and total duration afterwards.
        new ManifestLoader(track, mCredentials).start();
        if (!TextUtils.isEmpty(mCredentials.authenticationToken)) {
            drmconfig
                    .setAuthToken(mCredentials
                            .authenticationToken);
        }
        if (!this.drmEnabled) {
            // Offline playback needs a stored license for this track
            final String key =
                    mediaId + "-" + track.getTracknumber();
            if (this.offlineKeyStore.load(key) == null) {
                throw new com.branovex.android.player.error.PlayerException(
                        2,
                        19,
                        null,
                        null);
            }
            drmconfig.setCustomData(key);
        }
        // The previous stream is released before the new state is opened, so two tracks never stay
        // loaded in the controller at once.
        this.playerView.getPlayerController().release();

        // Negative offsets are clamped to the track start.
        if (pendingSeekPosition < 0) {
            pendingSeekPosition = 0;
        }
        // pendingSeekPosition is multiplied by 1000 to reach the controller's unit; for example a
        // stored offset of 90000 opens the stream at 90000000.
        this.playerView.getPlayerController().openState(
                new PlaybackState(
                        mCredentials.manfifests.dash,
                        pendingSeekPosition * 1000,
                        false, drmconfig.build()));
        play();
        // Cleared after use so later track changes start at the beginning unless seekTo or
        // restorePlayback sets it again.
        pendingSeekPosition = 0;
        // Same rule as the isPlaylistMode listener: sum of all tracks in continuous mode,
        // otherwise this track's duration.
        if (this.isPlaylistMode.get()) {
            this.totalDuration.set(getTotalDuration());
        } else {
            this.totalDuration.set(track.getDuration());
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Key store, preferences, history store and backend are created here because the
        // constructor runs before the service has an application context.
        offlineKeyStore = new com.branovex.android.drm.SharedPrefsKeyStorage(getApplicationContext());
        this.mStorageUtil = PreferenceStore.create(getApplicationContext());
        this.playHistory = MediaPlayerStore.getInstance(this.mStorageUtil);
        backendApi = ServiceLocator.getInstance(getApplicationContext())
                .getFavoriteService();
        // Unregistered in onDestroy; the pair must stay balanced.
        registerReceiver(headsetReceiver, new IntentFilter(Intent
                .ACTION_HEADSET_PLUG));
        // Switching to a different library saves the position and releases the player, since the
        // loaded item belongs to the previous library; the first library choice, with
        // currentLibraryId still null, changes nothing.
        this.libraryListener =
                this.mStorageUtil.registerListener("currentLibrary", s -> {
                    CurrentLibrary lib;
                    if ((lib =
                            AudioPlayerService.this.mStorageUtil.getObject(s,
                                    CurrentLibrary.class)) != null) {
                        if (AudioPlayerService.this.currentLibraryId !=
                                null && !AudioPlayerService.this
                                .currentLibraryId
                                .equals(lib.cid)) {
                            savePosition();
                            release();
                        }
                    }
                });
        // A session exists from the start so media buttons work before the first loadMedia call.
        mediaSessionCallback.set(new SessionCallback());

    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Media button intents are passed to the session first, which turns key events into
        // onPlay, onPause and the skip callbacks of SessionCallback.
        final SessionCallback callback = this.mediaSessionCallback.get();
        if (callback != null)
        {
            MediaButtonReceiver.handleIntent(callback.getSession(), intent);
        }
        final String action = intent != null ? intent.getAction() : null;
        if (!TextUtils.isEmpty(action)) {
            // Custom actions sent directly to the service; unknown or missing actions are ignored.
            switch (action) {
                case "playpause": {
                    togglePlayPause();
                    break;
                }
                case "close": {
                    // Sent by the notification's cancel button before Lollipop; dropping the
                    // session makes buildNotification return null from then on.
                    this.mediaSessionCallback.set(null);
                    break;
                }
                case "prev": {
                    previousTrack();
                    break;
                }
                case "next": {
                    nextTrack();
                    break;
                }
            }
        }
        // The system does not restart the service after killing it; playback resumes only when a
        // client loads media again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops library-change callbacks before release so none can arrive while tearing down.
        if (this.libraryListener != null) {
            this.mStorageUtil.unregisterListener(this.libraryListener);
            this.libraryListener = null;
        }
        // The position has to be saved before release, because release drops the player that
        // savePosition reads from.
        savePosition();
        release();
        // Matches the registration in onCreate.
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // One binder for all clients; it returns this instance directly.
        return this.binder;
    }

    /**
     * Loads the online playlist: fetches the item's download formats, picks the matching one,
     * requests its download links and rebuilds the playlist through loadLinkTracks. Uses
     * currentLibraryId, mediaFormat and mediaId, so loadMedia must have set them first.
     */
    public void loadDrmTracks() {
        this.drmEnabled = true;
        // Resetting to -1 ensures the later set to the restored index is a real change; otherwise
        // restoring index 0 while 0 is current would fire no listener and nothing would load.
        this.currentIndex.set(-1);
        this.backendApi = ServiceLocator.getInstance(getApplicationContext())
                .getFavoriteService();

        final Cancelable cancel = CancelToken.createCancelable();
        requestFormats()
                .done(downloadFormatResponses -> {
                    DownloadFormatResponse format = findDownloadFormat
                            (downloadFormatResponses);

                    // With no matching format the stream counts as not found and reportError
                    // clears the index.
                    if (format != null) {
                        DownloadLinkRequest request = new DownloadLinkRequest();
                        request.cid = currentLibraryId;
                        request.downloadFormatId = format.id;
                        request.lang = TaskRunner.getLanguageCode(AudioPlayerService.this);

                        TaskRunner.submitOn(backendApi.mediaDownload(
                                request), cancel.getToken())
                                .done(media -> loadLinkTracks(media))
                                .fail((org.jdeferred.FailCallback<Throwable>) error -> {
                                    handleLoadError(error);
                                });
                    } else {
                        reportError(new Exception(getApplicationContext().getString(R.string
                                .player_error_stream_notfound)));
                    }
                }).fail((org.jdeferred.FailCallback<Throwable>) this::reportError);
    }

    /**
     * Service errors and backend network errors end quietly here; any other failure is published
     * through reportError.
     */
    private void handleLoadError(final Throwable error) {
        if (ErrorHelper.isServiceError(error)) {
            return;
        }
        if (ErrorHelper.isBackendNetworkError(error)) {
            return;
        }
        reportError(error);
    }

    /**
     * Loads the offline playlist from on-device storage for itemId; with no stored item the call
     * does nothing further. The reset to -1 serves the same purpose as in loadDrmTracks.
     */
    public void startOfflinePlayback() {
        this.drmEnabled = false;
        this.currentIndex.set(-1);
        OnDeviceStorage.OnDeviceItem offlineItem = OnDeviceStorage.from
                (getApplicationContext()).get(itemId);
        if (offlineItem != null) {
            loadOfflineTracks(offlineItem.metadata.mAudioDatas);
        }
    }

    /**
     * Tears down the whole session: destroys the controller and clears playerView, which turns the
     * public controls into no-ops, empties the playlist and identifiers, releases the media
     * session, removes the notification, leaves the foreground and abandons audio focus. itemId,
     * currentLibraryId and drmEnabled are kept.
     */
    public void release() {
        foregroundActive = false;
        if (this.playerView != null) {
            this.playerView.getPlayerController().pause();
            this.playerView.getPlayerController().release();
            this.playerView.getPlayerController().destroy();
            this.playerView = null;
        }
        foregroundActive = false;
        artworkDrawable = null;
        // playerView is already null here, so the currentIndex listener returns at its first check
        // and loads nothing.
        this.currentIndex.set(-1);
        this.currentPosition.set(0);
        this.playlist.clear();
        this.mediaId = null;
        this.mAuthor = null;
        // The field is cleared before the session is released so no later notification or state
        // update reaches a released session.
        final SessionCallback oldCallback = this.mediaSessionCallback.get();
        this.mediaSessionCallback.set(null);
        if (oldCallback != null) {
            oldCallback.getSession().release();
        }
        cancelNotification();
        stopForeground(true);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(this);
        }
    }

    /**
     * Prepares a new item: saves the previous item's position, releases it, creates a hidden
     * player view with the shared listener and a session if needed, stores the identifiers and
     * starts loading artwork. It does not fill the playlist; loadDrmTracks or startOfflinePlayback
     * must follow.
     */
    public void loadMedia(final String cid, final String type, final String itemId,
                          final String mediaId, final String author, final String artwork) {
        // savePosition reads the old player, so it must run before release discards it.
        savePosition();
        release();
        this.loading.set(true);
        // release above has always cleared playerView, so a new view is created on every call.
        if (this.playerView == null) {
            this.playerView = new PlayerView(getApplicationContext());
            this.playerView.getPlayerController().addPlayerListener(this.playerListener);
            this.playerView.setVisibility(View.GONE);
            this.playerView.setSurfaceVisibility(false);

        }
        if (this.mediaSessionCallback.get() == null) {
            this.mediaSessionCallback.set(new SessionCallback());
        }
        this.itemId = itemId;
        this.currentLibraryId = cid;
        this.mediaFormat = type;
        this.mediaId = mediaId;
        this.mAuthor = author;
        this.artworkUrl = artwork;
        // Artwork loads asynchronously; the result reaches onArtworkLoaded through artworkTarget.
        Picasso.with(this)
                .load(Uri.parse(artworkUrl))
                .into(this.artworkTarget);

    }


    /**
     * Returns the first format whose type equals the fixed code, or null when none matches,
     * including for an empty list.
     */
    private DownloadFormatResponse findDownloadFormat(
            List<DownloadFormatResponse> responses) {
        for (DownloadFormatResponse format : responses) {
            if ("430013".equals(format.type)) {
                return format;
            }
        }

        return null;
    }

    /**
     * Asks the backend for the download formats of mediaId in the current library, format and app
     * language.
     */
    private org.jdeferred.Promise<List<DownloadFormatResponse>, Throwable, Void>
    requestFormats() {

        return TaskRunner.submit(this.backendApi.getDownloadFormats(this.currentLibraryId,
                mediaFormat, TaskRunner.getLanguageCode(this), mediaId));
    }

    /**
     * Removing the app's task releases the player so playback and the notification stop with it.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        release();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Builds one MediaTrack per on-device audio entry, with an empty author when none is known,
     * then restores the last position.
     */
    private void loadOfflineTracks(
            final OnDeviceStorage.OnDeviceAudioDataList audioDatas) {
        if (itemId == null) {
            return;
        }
        this.playlist.clear();
        // Tracks are new objects on every rebuild, so prefixTrackNumbers never sees an already
        // prefixed title.
        for (final OnDeviceStorage.OnDeviceAudioData data : audioDatas) {
            this.playlist.add(new MediaTrack(
                    data, mAuthor != null ? mAuthor : ""));
        }
        restorePlayback();
    }

    /**
     * Builds the playlist from the download links and skips null parts, then restores the last
     * position.
     */
    private void loadLinkTracks(
            final MediaLinkResponse response) {
        if (itemId == null) {
            return;
        }

        this.playlist.clear();
        for (final
        DownloadLink data : response.getParts()) {
            if (data != null) {
                this.playlist.add(new MediaTrack(
                        data, mAuthor != null ? mAuthor : ""));
            }
        }
        restorePlayback();
    }

    /**
     * Picks the starting track and offset from the play history, restores continuous mode, sets
     * currentIndex to start loading and moves the service to the foreground. Without a history
     * entry, or when no track number matches, playback starts at track 0 at offset 0.
     */
    private void restorePlayback() {
        pendingSeekPosition = 0;
        int index = 0;
        prefixTrackNumbers();
        MediaPlayerStore.PlayHistoryEntry history = null;
        if (this.itemId != null) {
            history = this.playHistory.getHistoryEntry(itemId);
        }
        // A matching track number selects that track and its stored position becomes the pending
        // seek applied by startDrmPlayback.
        if (history != null) {
            for (int i = 0; i < this.playlist.size(); ++i) {
                if (this.playlist.get(i).getTracknumber() == history
                        .getTrackNumber()) {
                    pendingSeekPosition = history
                            .getPlayPosition();
                    index = i;
                    break;
                }
            }
        }
        // Set before currentIndex so that startDrmPlayback, run by the index listener, computes
        // totalDuration for the restored mode.
        this.isPlaylistMode.set(this.playHistory.isContinuesPlaymode());
        this.currentIndex.set(index);
        foregroundActive = true;
        // foregroundActive is set first so updateNotification starts posting updates.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Prefixes each title with a two-digit track number when the playlist has more than one track;
     * track 7 titled "Intro" becomes "07 - Intro", track 12 becomes "12 - Intro". Single-track and
     * empty playlists keep their titles.
     */
    private void prefixTrackNumbers() {

        StringBuilder name = new StringBuilder();
        if (!playlist.isEmpty() && playlist.size() != 1) {
            for (MediaTrack track : playlist) {
                if (track.getTracknumber() < 10) {
                    name.append("0");
                }
                name.append(track.getTracknumber());
                name.append(" - ");
                name.append(track.getTitle());
                track.setTitle(name.toString());
                name.setLength(0);
            }


        }

    }

    public String getSeekStepLabel() {
        return Long.valueOf((this.seekStep / 1000L) / 1000L) + " S.";

    }

    /**
     * In continuous mode the position spans the whole item: with earlier tracks of 300000 and
     * 250000 at index 2 and a track position of 10000, the result is 560000.
     */
    public int getGlobalPosition() {
        final int position = this.currentPosition.get();
        if (this.isPlaylistMode.get()) {
            return position
                    + durationBefore(this.currentIndex.get());

        } else {
            return position;
        }
    }

    /**
     * Sum of all track durations; 0 for an empty playlist.
     */
    protected int getTotalDuration() {
        int duration = 0;
        for (final MediaTrack track : this.playlist) {
            duration += track.getDuration();
        }
        return duration;
    }

    /**
     * Null while no track is selected or when the index is beyond the playlist, for example right
     * after release.
     */
    public MediaTrack getCurrentTrack() {
        if (this.currentIndex.get() == -1) {
            return null;
        }
        if (this.currentIndex.get() >= this.playlist.size()) {
            return null;
        }
        return this.playlist.get(this.currentIndex.get());
    }

    /**
     * Formats the same value getGlobalPosition computes, without its last argument option.
     */
    public String getFormattedPosition() {
        return this.isPlaylistMode.get()
                ? StringUtils.formatDuration(getApplicationContext(),
                this.currentPosition.get() + durationBefore(this.currentIndex.get()),
                false)
                : StringUtils.formatDuration(getApplicationContext(), this.currentPosition.get
                                (),
                        false);
    }

    public String getItemId() {
        return itemId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setBlockedUntil(final long date) {
        this.blockedUntil = date;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public List<MediaTrack> getPlaylist() {
        return this.playlist;
    }

    /**
     * Null-safe in the same way as getCurrentTrack; getCurrentAuthor below follows the same rule.
     */
    public String getCurrentTitle() {
        final int index = this.currentIndex.get();
        if (index == -1) {
            return null;
        }
        if (index >= this.playlist.size()) {

            return null;
        }
        final MediaTrack track = this.playlist.get(index);
        return track != null ? track.getTitle() : null;
    }

    public String getCurrentAuthor() {
        final int index = this.currentIndex.get();
        if (index == -1) {
            return null;
        }
        if (index >= this.playlist.size()) {
            return null;
        }
        final MediaTrack track = this.playlist.get(index);
        return track != null ? track.getAuthor() : null;
    }

    /**
     * Jumps back by seekStep; within the current track it seeks directly, in continuous mode a
     * jump past the track start moves into the previous track, and otherwise it stops at 0. On the
     * first track a jump before the start does nothing.
     */
    public void rewind() {
        if (this.playerView == null) {
            return;
        }
        long newPosition = this.playerView.getPlayerController()
                .getPosition() - this.seekStep;
        if (newPosition > 0) {
            this.playerView.getPlayerController().setPosition(newPosition);
        } else if (this.isPlaylistMode.get()) {
            if (this.currentIndex.get() == 0) {
                return;
            }
            // track durations are in ms, the controller's positions and seekStep in us
            newPosition =
                    (durationBefore(this.currentIndex.get()) * 1000L + this.playerView
                            .getPlayerController()
                            .getPosition() - this.seekStep) / 1000;
            seekTo((int) newPosition);
        } else {
            this.playerView.getPlayerController().setPosition(0);
        }
    }

    /**
     * Jumps ahead by seekStep within the track; in continuous mode a jump past the end carries the
     * remainder into the next track. Outside continuous mode a jump past the end is ignored, as it
     * is on the last track.
     */
    public void fastForward() {
        if (this.playerView == null) {
            return;
        }

        final long position = this.playerView.getPlayerController().getPosition();
        long newPosition = position + this.seekStep;
        final long duration = this.playerView.getPlayerController().getDuration();
        if (newPosition < duration) {
            this.playerView.getPlayerController().setPosition(newPosition);
        } else if (this.isPlaylistMode.get()) {
            if (this.currentIndex.get() == this.playlist.size() - 1) {
                return;
            }
            // Example: duration 100000000, position 90000000, seekStep 30000000 leaves 20000000
            // past the end, so the target is the next track's start plus 20000.
            newPosition = (durationBefore(this.currentIndex.get() + 1) + (this.seekStep - (duration -
                    position)) / 1000);
            seekTo((int) newPosition);
        }
    }

    /**
     * Moves to the previous track from its start; on the first track it only rewinds to 0. The
     * index change loads the track through the currentIndex listener.
     */
    public void previousTrack() {
        if (this.playerView == null) {
            return;
        }
        if (this.currentIndex.get() > 0) {
            this.pendingSeekPosition = 0;
            this.playerView.getPlayerController().pause();
            this.currentIndex.set(this.currentIndex.get() - 1);
        } else {
            this.playerView.getPlayerController().setPosition(0);
        }
    }

    /**
     * Advances one track if one follows; the index change loads it. The notification is refreshed
     * in both cases.
     */
    public void nextTrack() {
        if (this.playerView == null) {
            return;
        }
        final int index = this.currentIndex.get() + 1;
        if (index < this.playlist.size()) {
            this.pendingSeekPosition = 0;
            this.playerView.getPlayerController().pause();
            this.playerView.getPlayerController().setPosition(0);
            this.currentIndex.set(index);
        }
        updateNotification();
    }

    /**
     * Keeps the notification but leaves the foreground so it can be dismissed; also cancels any
     * sleep timer and gives up audio focus, so onAudioFocusChange does not restart playback.
     */
    public void pause() {
        if (this.playerView == null) {
            return;
        }
        stopForeground(false);
        updateNotification();
        this.playerView.getPlayerController().pause();
        SleepTimerService.cancelTimer(getApplicationContext(), true);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(this);
        }

    }

    /**
     * Decides by the controller's own playing state, not by the playing field.
     */
    public void togglePlayPause() {
        if (this.playerView == null) {
            return;
        }
        if (this.playerView.getPlayerController().isPlaying()) {
            pause();
        } else {
            play();

        }
    }

    /**
     * Enters the foreground with a fresh notification, then starts the controller only when audio
     * focus is granted; a refused request leaves playback stopped. If isBlocked reports true, the
     * player is released instead.
     */
    public void play() {
        if (this.playerView == null) {
            return;
        }
        if (isBlocked()) {
            release();
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                if (am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager
                        .AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    this.playerView.getPlayerController().play();
                }
            }
        }
    }

    /**
     * Without continuous mode, or with a single track, the position is within the current track
     * and only positions below totalDuration are applied. In continuous mode it is a position
     * across the whole item: another track is selected with the remainder as pending seek, or the
     * current track is sought directly.
     */
    public void seekTo(final int position) {
        if (this.playerView == null) {
            return;
        }
        if (!this.isPlaylistMode.get() || this.playlist.size() == 1) {
            if (position < this.totalDuration.get()) {

                this.playerView.getPlayerController().setPosition(
                        (long) position * 1000);
            }

        } else {
            // Example: tracks of 300000 and 250000, position 400000 maps to index 1 with pending
            // seek 100000. A position past the end yields -1, which is stored as the index, and
            // the listener then loads nothing.
            final int trackIndex = trackIndexAt(position);
            if (trackIndex != this.currentIndex.get()) {
                this.pendingSeekPosition = position - durationBefore(trackIndex);
                this.currentIndex.set(trackIndex);

            } else {
                final int pos =
                        position - durationBefore(this.currentIndex.get());
                this.currentPosition.set(pos);
                this.playerView.getPlayerController().setPosition((long) pos * 1000);

            }
        }
    }

    public boolean isBlocked() {
        return this.blockedUntil < System.currentTimeMillis();
    }


    /**
     * Sum of the durations of the tracks before index; 0 for index 0 or -1, and null entries count
     * as 0.
     */
    private int durationBefore(final int index) {
        int position = 0;
        for (int i = 0; i < index; ++i) {
            final MediaTrack track = this.playlist.get(i);
            if (track != null) {
                position += track.getDuration();
            }
        }
        return position;
    }

    /**
     * Returns the index of the track whose span contains position, a track's start included. A
     * position of 0 maps to track 0. A position at or past the end matches no track and yields -1.
     */
    private int trackIndexAt(final int position) {
        if (position == 0) {
            return 0;
        }
        long duration = 0;
        for (int i = 0; i < this.playlist.size(); ++i) {
            final MediaTrack track = this.playlist.get(i);
            long newDuration =
                    duration + track.getDuration();
            if (position >= duration && position < newDuration) {
                return i;
            }
            duration = newDuration;
        }
        return -1;
    }

    /**
     * Stores the controller position divided by 1000 for the current track in the history,
     * asynchronously; a position of 0 or no player stores nothing, so a fresh or released player
     * cannot overwrite a saved position.
     */
    protected void savePosition() {
        if (this.playerView != null) {
            final long position =
                    this.playerView.getPlayerController().getPosition();
            if (position > 0) {
                final long second = position / 1000;
                this.playHistory.recordPlayAsync(this.itemId, getCurrentTrack(), second)
                        .done((org.jdeferred.DoneCallback<MediaPlayerStore.PlayHistoryEntry>) last -> {
                            logPosition(second, last);
                        })
                        .fail((org.jdeferred.FailCallback<Throwable>) this::reportError);
            }
        }
    }

    private static void logPosition(final long position, final MediaPlayerStore.PlayHistoryEntry entry) {
        if (entry != null) {
            Log.v(TAG, "Track position stored:" + position);
        }
    }

    /**
     * Ends loading, deselects the track and publishes the error for the UI; because currentIndex
     * becomes -1, a later set to any valid index reloads a track.
     */
    protected void reportError(final Throwable error) {
        this.loading.set(false);
        this.currentIndex.set(-1);
        this.errorState.set(error);
        Log.e(TAG, "Error in audio player service:", error);

    }

    public void cancelNotification() {
        NotificationManagerCompat.from(
                getApplicationContext()).cancel(NOTIFICATION_ID);
    }

    /**
     * Only posts while the service is in the active foreground state set by restorePlayback;
     * release clears it.
     */
    public void updateNotification() {

        if (!this.foregroundActive) {
            return;
        }
        final Notification notification =
                buildNotification();
        if (notification != null) {
            NotificationManagerCompat.from(
                    getApplicationContext()).notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * True from restorePlayback until release; gates updateNotification.
     */
    private boolean foregroundActive = false;
    private final IBinder binder = new LocalBinder();
    protected String artworkUrl;
    private BitmapDrawable artworkDrawable = null;
    /**
     * Offset to apply when the next track opens; set by restorePlayback, seekTo and the history
     * recording before a refetch, and consumed by startDrmPlayback.
     */
    private long pendingSeekPosition = 0;

    /**
     * Keeps the artwork for later notifications and pushes it to the session only when a track is
     * selected; a failed load arrives here with a null bitmap.
     */
    protected void onArtworkLoaded(final Bitmap bitmap) {
        if (this.artworkDrawable != null) {
            this.artworkDrawable = null;
        }
        this.artworkDrawable = new BitmapDrawable(getApplicationContext()
                .getResources(), bitmap);
        SessionCallback callback = this.mediaSessionCallback.get();
        if (callback != null) {
            if (!this.playlist.isEmpty() && this.currentIndex.get() != -1)
                callback.updateArtwork(bitmap);
        }

    }

    /**
     * Builds the playback notification, or returns null without a player or session. Actions are
     * added in the order previous, play or pause, next, and the compact view indices below rely on
     * that order. It also pushes the current track's metadata and artwork to the session as a side
     * effect.
     */
    private Notification buildNotification() {
        final boolean isPlaying = this.playing.get();
        final int currentIndex = this.currentIndex.get();
        NotificationCompat.Action next = null;
        if (this.playerView == null) {
            return null;

        }

        if (this.mediaSessionCallback.get() == null) {
            return null;
        }
        final NotificationCompat.Action action;
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        getApplicationContext(),
                        LaunchTarget.AUDIO_PLAYER.name());


        // Play or pause button follows the controller's state; each button sends a media button
        // intent that the session dispatches back to this service.
        if (this.playerView.getPlayerController().isPlaying()) {
            action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_player_notification_break,
                    getApplicationContext().getString(
                            R.string.player_pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                            getApplicationContext(),
                            PlaybackStateCompat.ACTION_PAUSE))
                    .build();
        } else {
            action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_player_notification_play,
                    getApplicationContext().getString(R.string.player_play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                            getApplicationContext(),
                            PlaybackStateCompat.ACTION_PLAY))
                    .build();

        }
        // Previous and next buttons appear only for multi-track playlists, and next is left out on
        // the last track.
        if (this.playlist.size() > 1) {
            NotificationCompat.Action prev =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_player_notification_previous,
                            getApplicationContext()
                                    .getString(R.string.player_prev),
                            MediaButtonReceiver.buildMediaButtonPendingIntent(
                                    getApplicationContext(),
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                            .build();
            next =
                    currentIndex < this.playlist.size() - 1
                            ? new NotificationCompat.Action.Builder(
                            R.drawable.ic_player_notification_next,
                            getApplicationContext().getString(
                                    R.string.player_next),
                            MediaButtonReceiver.buildMediaButtonPendingIntent(
                                    getApplicationContext(),
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                            .build()
                            : null;
            builder.addAction(prev);
            builder.addAction(action);
            if (next != null) {
                builder.addAction(next);
            }
        } else {
            builder.addAction(action);
        }
        // Title and author come from the selected track; with no valid selection the notification
        // has neither.
        if (currentIndex != -1 && currentIndex < this.playlist.size()) {
            final MediaTrack track = this.playlist.get(currentIndex);
            if (track != null) {
                builder.setContentTitle(track.getTitle());
                builder.setContentText(track.getAuthor());
            }
            final SessionCallback callback = this.mediaSessionCallback.get();
            if (callback != null) {
                callback.updateMetadata(track);
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        }


        // Swipe-dismissal is blocked only while playing; a paused notification sends ACTION_STOP
        // through the media button receiver when dismissed.
        builder.setOngoing(this.playing.get());
        if(!isPlaying) {
            builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
                    getApplicationContext(),
                    PlaybackStateCompat.ACTION_STOP));
        }
        builder.setShowWhen(false);

        // Tapping the notification opens the player activity with the action "show".
        Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
        intent.setAction("show");
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(R.drawable.ic_notification);
        if (this.artworkDrawable != null) {
            builder.setLargeIcon(this.artworkDrawable.getBitmap());
            final SessionCallback callback = this.mediaSessionCallback.get();
            if (callback != null) {
                callback.updateArtwork(this.artworkDrawable.getBitmap());
            }
        }
        Log.i("Manufacturer:", android.os.Build.MANUFACTURER);
        // Media style is skipped on Huawei devices running Android 5.x
        final boolean semiTransparent =    ((android.os.Build.VERSION.SDK_INT == android.os
                .Build.VERSION_CODES.LOLLIPOP_MR1 || android.os.Build.VERSION.SDK_INT == android.os
                .Build.VERSION_CODES.LOLLIPOP)
                && android.os.Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains
                ("huawei"));
        if (!semiTransparent) {

            android.support.v4.media.app.NotificationCompat.MediaStyle
                    mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
            final SessionCallback callback =
                    this.mediaSessionCallback.get();
            if (callback != null) {
                mediaStyle
                        .setMediaSession(callback.getSession().getSessionToken());
            }
            // Example: three tracks at index 1 give previous, toggle, next at 0, 1, 2; at index 2
            // next is absent, so only 0 and 1 exist; a single track has just the toggle at 0.
            if (this.playlist.size() > 1) {
                if (next != null) {
                    mediaStyle.setShowActionsInCompactView(0, 1, 2);
                } else {
                    mediaStyle.setShowActionsInCompactView(0, 1);

                }
            } else {
                mediaStyle.setShowActionsInCompactView(0);
            }
            // Before Lollipop the media style needs its own cancel button, shown only while
            // paused; it sends "close" to onStartCommand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent = new Intent(getApplicationContext(), AudioPlayerService.class)
                        .setAction("close");

                mediaStyle.setShowCancelButton(!isPlaying).setCancelButtonIntent(
                        PendingIntent.getService(getApplicationContext(), 6, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }

            builder.setStyle(mediaStyle);


        }


        return builder.build();
    }

    /**
     * Gaining focus resumes and restores full volume after ducking; a permanent loss while playing
     * saves, releases and stops the service; a transient loss pauses without giving up focus; a
     * duck request lowers volume to 0.3.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (this.playerView != null) {
                    if (!this.playerView.getPlayerController().isPlaying()) {
                        this.playerView.getPlayerController().play();
                    }
                    this.playerView.getPlayerController().setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS: {
                if (this.playerView != null && this.playerView.getPlayerController().isPlaying())
                {
                    // Lost focus for an unbounded amount of time: stop playback and release media player
                    savePosition();
                    release();
                    stopSelf();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (this.playerView != null && this.playerView.getPlayerController().isPlaying()) {
                    // Lost focus for a short time: pause playback
                    this.playerView.getPlayerController().pause();

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (this.playerView != null) {
                    this.playerView.getPlayerController().setVolume(0.3f);
                }
                break;
        }
    }

    /**
     * Receives controller events and mirrors them into the observable fields and the media
     * session.
     */
    private class PlayerEventListener extends com.branovex.android.player.PlayerEventAdapter {

        PlayerEventListener() {
        }

        @Override
        public void onPositionChanged(final long pos) {
            final int oldPosition =
                    AudioPlayerService.this.currentPosition.get();
            AudioPlayerService.this.currentPosition.set((int) pos);

            // Saves the history only when the position jumps by more than 1000 between two
            // reports, as after a seek; 5000 then 5400 stores nothing, 5000 then 7000 stores.
            if (Math.abs(oldPosition - pos) > 1000) {
                AudioPlayerService.this.savePosition();
            }
        }

        @Override
        public void onStateChanged(final OfflineKeyStore.PlaybackInfo info) {

            switch (info) {
                case Finished: {
                    AudioPlayerService.this.playing.set(false);
                    AudioPlayerService.this.loading.set(false);
                    // A finished track advances to the next one, which the index listener loads;
                    // on the last track the history records position 0 for that track and the
                    // player is released once recording is done.
                    if (AudioPlayerService.this.currentIndex.get() < AudioPlayerService.this
                            .playlist.size() - 1) {
                        AudioPlayerService.this.currentIndex.set(AudioPlayerService.this.currentIndex
                                .get()
                                + 1);
                    } else {
                        AudioPlayerService.this.playHistory.recordPlayAsync(AudioPlayerService.this
                                .itemId, AudioPlayerService.this.getCurrentTrack(), 0)
                                .done((org.jdeferred.DoneCallback<MediaPlayerStore.PlayHistoryEntry>) last -> {
                                    release();
                                });
                    }
                    break;
                }
                case Playing: {
                    AudioPlayerService.this.playing.set(true);
                    AudioPlayerService.this.loading.set(false);
                    updateNotification();
                    break;
                }
                case Pausing: {
                    AudioPlayerService.this.playing.set(false);
                    AudioPlayerService.this.loading.set(false);
                    updateNotification();
                    break;
                }
                case Buffering: {
                    AudioPlayerService.this.loading.set(true);
                    break;
                }
                case Preparing: {
                    AudioPlayerService.this.loading.set(true);
                    break;
                }
                default:
                    break;
            }
            // Every state, including the ones ignored above, is forwarded to the session with the
            // current position.
            final SessionCallback callback =
                    AudioPlayerService.this.mediaSessionCallback.get();
            if (callback != null) {
                callback.updatePlaybackState(info, AudioPlayerService.this.currentPosition.get());
            }
        }

        @Override
        public void onError(final com.branovex.android.player.error.PlayerException error) {
            // Sets only the error; unlike reportError it leaves loading and the selected index as
            // they are.
            AudioPlayerService.this.errorState.set(error);
        }

    }

    /**
     * Forwards Picasso's result to onArtworkLoaded; a failure is passed on as a null bitmap, and
     * the placeholder callback is ignored.
     */
    private class ArtworkTarget implements Target {


        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            onArtworkLoaded(null);

        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            onArtworkLoaded(bitmap);

        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {

        }

    }

    /**
     * Downloads and parses the track's DASH manifest on a background thread to obtain its
     * duration, then applies the result on the thread that created it.
     */
    private class ManifestLoader extends Thread {


        ManifestLoader(final MediaTrack track, final DRMCredentials mCredentials) {
            this.track = track;
            this.mCredentials = mCredentials;
            // Handler binds to the looper of the constructing thread, the one calling
            // startDrmPlayback, so the posted results run there and not on this worker thread.
            this.mHandler = new Handler();
        }

        MediaTrack track;
        DRMCredentials mCredentials;
        Handler mHandler;

        @Override
        public void run() {
            final com.google.android.exoplayer2.upstream.DefaultDataSource dataSourceFactory =
                    new com.google.android.exoplayer2.upstream.DefaultDataSource(
                            getApplicationContext(),
                            com.google.android.exoplayer2.util.Util.getUserAgent(
                                    getApplicationContext(),
                                    AudioPlayerService.this.getApplicationContext().getString(
                                            R.string.app_name)), false);
            final com.google.android.exoplayer2.source.dash.manifest.DashManifestParser parser = new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser();
            try {
                final Object manifest = com.google.android.exoplayer2.upstream.ParsingLoadable.load(dataSourceFactory, parser,
                        Uri.parse(this.mCredentials.manfifests.dash), com.google.android.exoplayer2.C.DATA_TYPE_MANIFEST);
                // Parsing errors are only logged; the track keeps its previous duration.
                this.mHandler.post(() -> onSingleManifest(manifest));
            } catch (final IOException e) {
                this.mHandler.post(() -> onSingleManifestError(e));
            }
        }

        public void onSingleManifest(final Object result) {
            onManifestParsed((com.google.android.exoplayer2.source.dash.manifest.DashManifest) result);

        }

        public void onSingleManifestError(final IOException e) {

            Log.e(TAG, "error parsing manifest:", e);
        }

        public void onManifestParsed(final com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest) {

            // The playlist may have been rebuilt or cleared since the load began; a track no
            // longer in it gives -1 and the result is dropped.
            final int index = AudioPlayerService.this.playlist.indexOf(this.track);
            if (index != -1) {
                this.track.setDuration((int) manifest.durationMs);
                // Setting the element again makes the observable list notify listeners about the
                // changed duration.
                AudioPlayerService.this.playlist.set(
                        index,
                        this.track);

                // Total duration is updated only when it depends on this track: always in
                // continuous mode, otherwise only for the selected track.
                if (AudioPlayerService.this.isPlaylistMode.get()) {
                    AudioPlayerService.this
                            .totalDuration.set(AudioPlayerService.this.getTotalDuration
                            ());
                } else {
                    if (AudioPlayerService.this.currentIndex.get() == index) {
                        AudioPlayerService.this.totalDuration.set(this.track.getDuration());
                    }
                }
            }

        }


    }

    /**
     * Owns the media session: receives transport controls and media buttons and forwards them to
     * the service, and publishes playback state and metadata for system controls.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {

        private MediaSessionCompat session;
        private ComponentName componentName;
        private MediaMetadataCompat.Builder metadataBuilder;
        private PlaybackStateCompat.Builder stateBuilder;

        SessionCallback() {
                componentName = new ComponentName(getApplicationContext(),
                        MediaButtonReceiver.class);
                session = new MediaSessionCompat(getApplicationContext(), "Onleihe", componentName
                        , null);
                session.setCallback(this);
                session.setFlags(
                        MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                this.stateBuilder = new PlaybackStateCompat.Builder();

                // Starts in the stopped state with play, pause, play-pause and both skip actions
                // advertised, which lets external controls send them.
                this.session.setPlaybackState(
                        this.stateBuilder
                                .setActions(PlaybackStateCompat.ACTION_PLAY |
                                        PlaybackStateCompat.ACTION_PAUSE
                                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        )
                                .setState(PlaybackStateCompat.STATE_STOPPED, -1,
                                        0.0f)
                                .build());
                session.setActive(true);
                final Intent mediaButtonIntent =
                        new Intent(
                                Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setClass(getApplicationContext(),
                        MediaButtonReceiver.class);
                // Routes media button broadcasts to MediaButtonReceiver, which starts the service
                // with the intent handled in onStartCommand.
                this.session.setMediaButtonReceiver(PendingIntent
                        .getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0));
            }


        MediaSessionCompat getSession() {
            return session;
        }


        /**
         * Maps player states to session states; states without a case report STATE_NONE, and the
         * playback speed is set to 1.0.
         */
        void updatePlaybackState(final OfflineKeyStore.PlaybackInfo state, final long position) {

            int androidState = PlaybackStateCompat.STATE_PLAYING;
            switch (state) {
                case Preparing: {
                    androidState = PlaybackStateCompat.STATE_CONNECTING;
                    break;
                }
                case Buffering: {
                    androidState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                }
                case Playing: {
                    androidState = PlaybackStateCompat.STATE_PLAYING;
                    break;
                }
                case Pausing: {
                    androidState = PlaybackStateCompat.STATE_PAUSED;
                    break;
                }
                case Finished: {

                    androidState = PlaybackStateCompat.STATE_STOPPED;
                    break;
                }
                default: {
                    androidState = PlaybackStateCompat.STATE_NONE;
                    break;
                }

            }
            this.stateBuilder.setState(androidState, position,
                    1.0f);
            this.session.setPlaybackState(this.stateBuilder.build());


        }

        /**
         * The builder is reused across calls, so artwork set by updateArtwork stays in the
         * metadata when the track changes; a null track republishes the previous values.
         */
        void updateMetadata(MediaTrack track) {
            if (this.metadataBuilder == null) {
                this.metadataBuilder = new MediaMetadataCompat.Builder();
            }
            if (track != null) {
                this.metadataBuilder.putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.getTitle());
                this.metadataBuilder.putString(
                        MediaMetadataCompat.METADATA_KEY_TITLE, track.getTitle());
                this.metadataBuilder.putString(
                        MediaMetadataCompat.METADATA_KEY_AUTHOR, track.getAuthor());
                this.metadataBuilder.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST, track.getAuthor());
                this.metadataBuilder.putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION, track.getDuration());
                if (!AudioPlayerService.this.playlist.isEmpty()) {
                    this.metadataBuilder
                            .putLong(
                                    MediaMetadataCompat
                                            .METADATA_KEY_TRACK_NUMBER,
                                    track.getTracknumber());
                    this.metadataBuilder.putLong(MediaMetadataCompat
                                    .METADATA_KEY_NUM_TRACKS,
                            AudioPlayerService.this.playlist
                                    .size());
                }
            }
            this.session.setMetadata(this.metadataBuilder.build());


        }

        /**
         * Publishes the same bitmap as album art, art and display icon; a null bitmap leaves the
         * previous artwork in place.
         */
        void updateArtwork(Bitmap bitmap) {
            if (this.metadataBuilder == null) {
                this.metadataBuilder = new MediaMetadataCompat.Builder();
            }
            if (bitmap != null) {
                this.metadataBuilder.putBitmap(
                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                this.metadataBuilder.putBitmap(
                        MediaMetadataCompat.METADATA_KEY_ART, bitmap);
                this.metadataBuilder.putBitmap(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            }
            this.session.setMetadata(this.metadataBuilder.build());
        }

        /**
         * Transport controls call the service methods, so their null checks on the player apply
         * here too.
         */
        @Override
        public void onPlay() {
            AudioPlayerService.this.play();

        }

        @Override
        public void onPause() {
            AudioPlayerService.this.pause();

        }

        @Override
        public void onSkipToNext() {
            AudioPlayerService.this.nextTrack();

        }

        @Override
        public void onSkipToPrevious() {
            AudioPlayerService.this.previousTrack();

        }

    }

  /**
   * Bound clients receive the service object itself, so they must run in the same process.
   */
  public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
}
