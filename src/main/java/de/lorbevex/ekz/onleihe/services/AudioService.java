/*
 * Runs audio playback for lent titles and short samples in a background Android service, driven
 * entirely by broadcasts from the player screen and answering with broadcasts about buffering,
 * position, play state, track changes and network problems. onStartCommand registers the
 * receivers. A start broadcast stores the title and track and launches BalancedMediaPlayer, which
 * asks a server for a host, swaps it into the download URL and prepares the single MediaPlayer.
 * onPrepared then calls playMedia, which seeks to a saved bookmark, takes audio focus and starts.
 * Positions are stored as preferences keyed by title id and track, and play-state flags on the
 * application object are shared with the rest of the app.
 */
package de.lorbevex.ekz.onleihe.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.gui.AudioPlayer;
import de.lorbevex.ekz.onleihe.model.Title;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Registers itself as the listener for every MediaPlayer callback and for audio focus changes, so
 * all playback events arrive in this one instance and act on its shared fields.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "AudioService";

    // Action to control audio player
    public static final String BROADCAST_UPDATE_PLAYERCONTROL = "de.lorbevex.ekz.onleihe.services.audioservice.updateplayercontrol";

    // Action to buffering progressbar
    public static final String BROADCAST_BUFFERING = "de.lorbevex.ekz.onleihe.services.audioservice.buffering";

    // Action to update seekbar
    public static final String BROADCAST_SEEKING = "de.lorbevex.ekz.onleihe.services.audioservice.seeking";

    // Action to update title data if track was changed
    public static final String BROADCAST_TRACK_CHANGED = "de.lorbevex.ekz.onleihe.services.audioservice.trackchanged";

    // Action to update UI if network connection has issues
    public static final String BROADCAST_NETWORK_ISSUE = "de.lorbevex.ekz.onleihe.services.audioservice.networkissue";

    // Action to request AudioType information
    public static final String BROADCAST_AUDIOTYPE_REQUEST = "de.lorbevex.ekz.onleihe.services.audioservice.audiotyperequest";

    // Action to send AudioType information
    public static final String BROADCAST_AUDIOTYPE_RESPONSE = "de.lorbevex.ekz.onleihe.services.audioservice.audiotyperesponse";

    // Action to request check Title information
    public static final String BROADCAST_CHECK_TITLE_REQUEST = "de.lorbevex.ekz.onleihe.services.audioservice.checktitlerequest";

    // Action to send check Title information
    public static final String BROADCAST_CHECK_TITLE_RESPONSE = "de.lorbevex.ekz.onleihe.services.audioservice.checktitleresponse";

    // audio type indication
    public static final int AUDIO_TYPE_STREAM = 0;
    public static final int AUDIO_TYPE_SAMPLE = 1;

    private boolean reinit;

    // -1: audio type not set
    public int currentAudioType = -1;

    /**
     * Application object holding the shared flags isAudioServiceRunning, isMediaPlayerAvailable,
     * isMediaPlayerPlaying and isCompleted; several methods re-fetch it from getApplicationContext
     * before use.
     */
    OnleiheApplication app = null;
    Context context = null;

    /**
     * Replaced rather than reset: initMediaPlayer releases the old instance and builds a new one,
     * so it stays null until the first init broadcast, error or focus gain.
     */
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager = null;

    /**
     * Last known focus state; it starts at 0, which differs from AUDIOFOCUS_GAIN, so the first
     * playMedia always requests focus.
     */
    private int audioFocus = 0;
    /**
     * True when the latest onAudioFocusChange brought a value different from the one stored before
     * it.
     */
    private boolean audioFocusChanged = false;

    /**
     * Set when onCompletion advances to the next track so playMedia starts that track from the
     * beginning instead of seeking to its bookmark; cleared once playback starts.
     */
    private boolean isAutoNext = false;
    /**
     * Set by onCompletion and cleared on each start; stopMedia uses it to save position 0 instead
     * of the end position of a finished track.
     */
    private boolean completed = false;
    /**
     * Whether playback is wanted; when false, playMedia starts and immediately pauses to load the
     * position, and call-end and focus-gain handlers do not resume.
     */
    private boolean playStatus = false;

    /**
     * Enables next/previous commands and automatic advance at the end of a track.
     */
    private boolean isMultiTrackTitle;
    /**
     * Index into lendedTitle.downloadList and the suffix of the bookmark preference key.
     */
    private int track;
    /**
     * Saved position in milliseconds, read from the preference key titleId_track.
     */
    private int bookmark;
    /**
     * Not played itself; it is only forwarded to the player screen through the notification
     * intent.
     */
    private Title filledTitle;
    private Title lendedTitle;
    private Title sampleTitle;
    /**
     * These intents are built once in onCreate and reused for every send, so extras put on them
     * earlier stay attached to later broadcasts unless overwritten.
     */
    private Intent bufferIntent;
    private Intent seekIntent;
    private Intent trackChangedIntent;
    private Intent updatePlayerControlIntent;
    private Intent networkIssueIntent;
    private Intent audioTypeResponseIntent;
    private Intent checkTitleResponseIntent;

    // Handle to control seekbar the seeking
    private final Handler seekingHandler = new Handler();

    // Seek position
    private int intSeekPos;
    private String strSeekPos;

    // Store position of current media being played
    private long mediaPosition;
    /**
     * Shortest and longest duration seen across played tracks; 0 means not yet set, so the first
     * measured duration becomes both.
     */
    private long mediaEndMin;
    private long mediaEndMax;
    private long mediaEndCurrent;

    // track what operation we're doing
    private String currentAction;

    /**
     * Runs before onStartCommand, so every broadcast intent exists before any receiver can trigger
     * a send.
     */
    @Override
    public void onCreate() {
        // Application reference
        app = (OnleiheApplication) getApplicationContext();
        // Save the context for later
        context = getApplicationContext();

        // All send methods call putExtra on these fields without a null check, so they must be
        // created here.
        bufferIntent = new Intent(BROADCAST_BUFFERING);
        seekIntent = new Intent(BROADCAST_SEEKING);
        trackChangedIntent = new Intent(BROADCAST_TRACK_CHANGED);
        updatePlayerControlIntent = new Intent(BROADCAST_UPDATE_PLAYERCONTROL);
        networkIssueIntent = new Intent(BROADCAST_NETWORK_ISSUE);
        audioTypeResponseIntent = new Intent(BROADCAST_AUDIOTYPE_RESPONSE);
        checkTitleResponseIntent = new Intent(BROADCAST_CHECK_TITLE_RESPONSE);
    }

    /**
     * Registers the eight receivers and the call-state listener and marks the service as running;
     * onDestroy unregisters the same eight.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        registerAppReceiver(playerInitReceiver, new IntentFilter("de.lorbevex.ekz.onleihe.gui.mediaplayer.playerinit"));
        registerAppReceiver(playerStartReceiver, new IntentFilter("de.lorbevex.ekz.onleihe.gui.mediaplayer.playerstart"));
        registerAppReceiver(audioTypeRequestReceiver, new IntentFilter(BROADCAST_AUDIOTYPE_REQUEST));
        registerAppReceiver(checkTitleReceiver, new IntentFilter(BROADCAST_CHECK_TITLE_REQUEST));

        // Handle phone state
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes go to phoneStateListener, which pauses on ringing or an active call
        // and resumes when the phone is idle again.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Handle headphone plug in/out
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Player-control and seekbar commands go through the non-exported registration; the
        // headset and connectivity receivers above and below use the plain overload because they
        // listen to system broadcasts.
        registerAppReceiver(playerControlReceiver, new IntentFilter("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol"));
        registerAppReceiver(seekbarReceiver, new IntentFilter("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol.seekbar"));

        // Handle network connectivity state
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // playMedia and pauseMedia do nothing without this flag, so it must be set before any
        // playback command arrives.
        app.isAudioServiceRunning = true;

        // START_STICKY lets the system recreate the service after killing it; the start intent
        // itself is never read here.
        return START_STICKY;
    }

    // Registers a receiver for the app's own broadcasts, not exported where the platform offers it (API 33+)
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions fall back to the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Reads and saves the position before stop and release, because the position cannot be read
     * afterwards; then clears the shared flags, the notification, focus, listeners, receivers and
     * the update loop, and finally broadcasts buffering code "2".
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // Store bookmark
                bookmarkMediaPosition(mediaPlayer.getCurrentPosition());


                mediaPlayer.stop();
                app.isMediaPlayerPlaying = false;

            }
            // Releasing frees the decoder; setting the field to null lets later null checks see
            // that no player exists.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Other parts of the app read these flags, so they are cleared even when no player was
        // ever created.
        app.isMediaPlayerAvailable = false;
        app.isAudioServiceRunning = false;
        cancelNotification();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        // Disable telephony manager
        if (phoneStateListener != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Unregister receivers
        unregisterReceiver(playerInitReceiver);
        unregisterReceiver(playerStartReceiver);
        unregisterReceiver(audioTypeRequestReceiver);
        unregisterReceiver(checkTitleReceiver);
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(playerControlReceiver);
        unregisterReceiver(seekbarReceiver);
        unregisterReceiver(networkStateReceiver);

        // Remove callbacks for seekbar handling handler
        seekingHandler.removeCallbacks(sendUpdatesToUI);

        // Reset play/pause button
        resetButtonPlayStopBroadcast();
    }

    /**
     * Removes the ongoing notification when the app task is swiped away; playback state is left as
     * it is.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        cancelNotification();
    }

    /**
     * Stores a position in milliseconds under the key id_track, taking titleId first and falling
     * back to id; with titleId abc and track 2 the key is abc_2. Storing 0 makes the next start
     * begin at the beginning because playMedia seeks only when the bookmark is above 0.
     */
    private void bookmarkMediaPosition(int mediaPosition) {
        // Create bookmark for download list
        // Get Title id to restore/use for bookmark
        String id = null;
        if (lendedTitle != null && lendedTitle.titleId != null && !lendedTitle.titleId.isEmpty()) {
            id = lendedTitle.titleId;
        } else if (lendedTitle != null && lendedTitle.id != null && !lendedTitle.id.isEmpty()) {
            id = lendedTitle.id;
        }
        // Without any id on lendedTitle nothing is saved.
        if (app != null && id != null && !id.isEmpty()) {
            app.savePreference(id + "_" + track, mediaPosition);
        }
    }

    /**
     * Returns null because the service is only started, never bound; all communication goes
     * through broadcasts.
     */
    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

    /**
     * Reached after prepareAsync in BalancedMediaPlayer; hides the buffering indicator and then
     * starts playback through playMedia.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        sendBufferCompleteBroadcast();

        // Start playing
        playMedia();
    }

    /**
     * Triggered by the seekTo calls in playMedia and updateSeekPos; hides the buffering indicator
     * and sends the stored mediaPosition with it.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBufferCompleteBroadcast();
    }

    /**
     * With three tracks and track 1 finished, track becomes 2 and the next URL is prepared with
     * trackChanged set; when track 2 finishes, the else branch runs. lendedTitle must be set
     * whenever isMultiTrackTitle is true.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        app.isMediaPlayerPlaying = false;
        app.isCompleted = true;
        completed = true;

        if (isMultiTrackTitle && track < (lendedTitle.downloadList.size() - 1)) {

            track++;

            // Makes playMedia skip the bookmark seek so the new track starts at 0.
            isAutoNext = true;

            // Start new track
            new BalancedMediaPlayer(this, lendedTitle.downloadList.get(track).downloadUrl, true, true).execute(getString(R.string.lb_url));
        } else {
            // After completion the player no longer reports playing, so pauseMedia only broadcasts
            // the stopped state here.
            pauseMedia();
            // Delete the bookmark
            bookmarkMediaPosition(0);
            // Inform UI controls
            sendPlayerControlBroadcast(false);
        }
    }

    /**
     * Maps the error codes to readable texts, logs and reports them, shows a toast, hides the
     * buffering indicator, removes the notification and replaces the player with a fresh idle one;
     * playback resumes only when something prepares a source again.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Log the error
        String strWhat = "Unknown error";
        String strExtra = "Unknown error";
        // what identifies the error class; any value other than the two listed gets the generic
        // text.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                strWhat = getString(R.string.media_error_server_died);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                strWhat = getString(R.string.media_error_unknown);
                break;
            default:
                strWhat = getString(R.string.media_error_generic);
        }
        // extra carries the detail code; codes outside the four listed get the default text.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                strExtra = getString(R.string.media_error_io);
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                strExtra = getString(R.string.media_error_malformed);
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                strExtra = getString(R.string.media_error_unsupported);
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                strExtra = getString(R.string.media_error_timed_out);
                break;
            default:
                strExtra = getString(R.string.media_error_default);
        }
        Log.e(TAG, strWhat + " : " + strExtra);
        if (app != null && app.eventTracker != null) {
            app.eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_player_streaming), strWhat + " : " + strExtra, 1L).build());
            // The second event carries the ids and the current track URL; the list check keeps
            // get(track) off an empty list.
            if (lendedTitle != null && lendedTitle.downloadList != null && !lendedTitle.downloadList.isEmpty()) {
                app.eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_player_streaming), lendedTitle.id + "|" + lendedTitle.titleId + "|" + lendedTitle.downloadList.get(track).downloadUrl, 1L).build());
            }
        }
        Toast.makeText(this, getString(R.string.audio_error_player_streaming), Toast.LENGTH_SHORT).show();
        sendBufferCompleteBroadcast();
        cancelNotification();
        // Create/instantiate new player to prevent further player issues
        initMediaPlayer(new Intent());
        /* Returning true signals to MediaPlayer that we handled the error. This will prevent the completion handler from
         * being called.
         */
        return true;
    }

    /**
     * Stores the new focus value, then reacts: gain rebuilds the player and re-prepares the
     * current track, and every kind of loss pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (audioFocus != focusChange) {
            audioFocus = focusChange;
            audioFocusChanged = true;
        } else {
            audioFocusChanged = false;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Command for restart new media prepare - startMedia
                initMediaPlayer(new Intent());
                // The track is re-prepared only when playback is wanted and a stream title with at
                // least one track is known; otherwise the fresh player stays idle.
                if (context != null && lendedTitle != null && lendedTitle.downloadList != null && !lendedTitle.downloadList.isEmpty() && playStatus) {
                    new BalancedMediaPlayer(context, lendedTitle.downloadList.get(track).downloadUrl, false, false).execute(getString(R.string.lb_url));
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                pauseMedia();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                pauseMedia();
                break;
            // Ducking is treated like a loss: playback pauses instead of playing on at lower
            // volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pauseMedia();
                break;
            default:
                Log.i(TAG, "focusChange = " + focusChange + " is not handled");
        }
    }

    /**
     * Stops a playing player, releases it and creates a new idle one with STREAM_MUSIC and this
     * service as listener; setDataSource and prepareAsync in BalancedMediaPlayer must follow
     * before it can play. The intent argument is not read.
     */
    private void initMediaPlayer(Intent intent) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        // Set the stream type
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Setup listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        // playMedia and pauseMedia require this flag before touching the player.
        app.isMediaPlayerAvailable = true;
    }

    /**
     * Takes title, track and flags from the start broadcast's extras. When the previous type was a
     * stream, the previous title and track are kept so that restarting the same URL does not
     * interrupt it: same URL while playing prepares nothing, same URL while idle re-prepares, a
     * different URL always prepares.
     */
    private void startMediaPlayer(Intent intent) {
        Title tempTitle = null;
        int tempTrack = -1;
        if (currentAudioType == AUDIO_TYPE_STREAM) {
            if (track != -1) {
                tempTrack = track;
            }
            if (lendedTitle != null) {
                tempTitle = lendedTitle;
            }
        }
        // A missing audioType gives -1, which only logs in the default branch; playStatus defaults
        // to true and track to 0.
        currentAudioType = intent.getIntExtra("audioType", -1);
        reinit = intent.getBooleanExtra("reinit", false);
        isMultiTrackTitle = intent.getBooleanExtra("isMultiTrackTitle", false);
        track = intent.getIntExtra("track", 0);
        playStatus = intent.getBooleanExtra("playStatus", true);
        switch (currentAudioType) {
            case AUDIO_TYPE_STREAM:
                // Get lended titles
                filledTitle = intent.getParcelableExtra("filledTitle");
                lendedTitle = intent.getParcelableExtra("lendedTitle");
                // Get bookmark data
                app = (OnleiheApplication) getApplicationContext();
                // The lendedTitle extra is required for streams; it is dereferenced here without a
                // check.
                bookmark = app.settings.getInt(lendedTitle.titleId + "_" + track, 0);
                // Assign new media url to prepare
                if (tempTitle != null && lendedTitle.downloadList.get(track).downloadUrl.equals(tempTitle.downloadList.get(tempTrack).downloadUrl)) {
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        new BalancedMediaPlayer(this, lendedTitle.downloadList.get(track).downloadUrl, false, false).execute(getString(R.string.lb_url));
                    }
                } else {
                    new BalancedMediaPlayer(this, lendedTitle.downloadList.get(track).downloadUrl, false, false).execute(getString(R.string.lb_url));
                }
                // For seekbar
                currentAction = "start";
                // Starts the once-per-second position broadcasts; they stay silent until the
                // player is actually playing.
                setupSeekbarHandler();
                break;
            // Samples get no bookmark and no notification; BalancedMediaPlayer returns success for
            // them without contacting the server, so sampleUrl is used unchanged.
            case AUDIO_TYPE_SAMPLE:
                // Get sample title
                sampleTitle = intent.getParcelableExtra("title");
                // Assign new media url to prepare
                if (sampleTitle != null && sampleTitle.sampleUrl != null && !sampleTitle.sampleUrl.isEmpty()) {
                    new BalancedMediaPlayer(this, sampleTitle.sampleUrl, false, false).execute(getString(R.string.lb_url));
                }
                break;
            default:
                Log.i(TAG, "Not handled AUDIO_TYPE = " + currentAudioType);
        }
    }

    /**
     * Starts playback when the service is running, a player exists and it is not already playing;
     * otherwise returns without any broadcast. Callers are onPrepared, the play command, headset
     * plug-in, call end and updateSeekPos.
     */
    private void playMedia() {
        if (app == null) {
            app = (OnleiheApplication) getApplicationContext();
        }
        // Once isMediaPlayerAvailable is true the player field is assumed non-null.
        if (app.isAudioServiceRunning && app.isMediaPlayerAvailable && !mediaPlayer.isPlaying()) {
            // Check if internet connection is available
            if (checkConnection(getApplicationContext())) {
                // Set data
                if (currentAudioType == AUDIO_TYPE_STREAM && lendedTitle != null) {
                    // Re-read here because pauseMedia or a seek may have saved a newer position
                    // since the start broadcast.
                    bookmark = app.settings.getInt(lendedTitle.titleId + "_" + track, 0);
                    // Store the last playing Title Id and track
                    String user = (String) app.getData("userName");
                    // Remembers the last title and track per user name under the keys
                    // userName_lastplayingtitleid and userName_lastplayingtitletrack.
                    app.savePreference(user + "_lastplayingtitleid", lendedTitle.titleId);
                    app.savePreference(user + "_lastplayingtitletrack", track);
                    // Remove callbacks for seekbar handling handler
                    seekingHandler.removeCallbacks(sendUpdatesToUI);
                    if (!isAutoNext) {
                        // Set position
                        if (bookmark > 0) {
                            // seekTo before start, so playback begins at the bookmark;
                            // onSeekComplete then hides the buffering indicator.
                            mediaPlayer.seekTo(bookmark);
                        }
                    }
                }
                if (context == null) {
                    context = getApplicationContext();
                }
                if (audioManager == null && context != null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }

                // Check if audio is free to play media
                if (audioManager != null && audioFocus != AudioManager.AUDIOFOCUS_GAIN) {
                    // request the audio focus and acquire the media player
                    audioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                // requestAudioFocus returns AUDIOFOCUS_REQUEST_GRANTED, which shares the value 1
                // with AUDIOFOCUS_GAIN, so a granted request passes this check; a refused one
                // leaves playback off with no broadcast.
                if (audioFocus == AudioManager.AUDIOFOCUS_GAIN) {
                    if (playStatus) {
                        mediaPlayer.start();
                        completed = false;
                        app.isCompleted = false;
                        if (isAutoNext) {
                            isAutoNext = false;
                        }
                        // Set current audio type
                        app.currentAudioType = currentAudioType;
                        if (currentAudioType == AUDIO_TYPE_STREAM) {
                            // The notification is shown only for streams, not samples.
                            initNotification();
                        }
                        app.isMediaPlayerPlaying = true;
                        currentAction = "play";
                        setupSeekbarHandler();
                        sendPlayerControlBroadcast(true);
                    } else {
                        // With playStatus false the player starts just long enough to report
                        // position and duration to the UI, then pauses, leaving playback ready but
                        // silent.
                        mediaPlayer.start();
                        LogMediaPosition();
                        // Pause immediately
                        mediaPlayer.pause();
                        app.isMediaPlayerPlaying = false;
                        // Setup handler (start thread)
                        setupSeekbarHandler();
                        sendPlayerControlBroadcast(true);
                    }
                }
            } else {
                sendNetworkIssueBroadcast();
                sendPlayerControlBroadcast(false);
            }
        }
    }

    /**
     * Pauses a playing player; for streams it also removes the notification, saves the position
     * and stops the update loop. A stopped-state broadcast goes out in every case past the null
     * check, so the UI button resets even if nothing was playing.
     */
    private void pauseMedia() {
        app = (OnleiheApplication) getApplicationContext();
        if (app == null || mediaPlayer == null) {
            return;
        }
        if (app.isAudioServiceRunning && app.isMediaPlayerAvailable && mediaPlayer.isPlaying()) {
            if (currentAudioType == AUDIO_TYPE_STREAM) {
                cancelNotification();
                bookmarkMediaPosition(mediaPlayer.getCurrentPosition());
                // Remove callbacks for seekbar handling handler
                seekingHandler.removeCallbacks(sendUpdatesToUI);
            }
            mediaPlayer.pause();
            app.isMediaPlayerPlaying = false;

            sendPlayerControlBroadcast(false);
        } else {
            sendPlayerControlBroadcast(false);
        }
    }

    /**
     * Needs a non-null player. Saves the current position, or 0 after a finished track, then
     * stops; a stopped player must be prepared again, which BalancedMediaPlayer does on each track
     * change.
     */
    private void stopMedia() {
        app = (OnleiheApplication) getApplicationContext();
        // Bookmark current media position if it's not completed
        int bkz = 0;
        if (!completed) {
            bkz = mediaPlayer.getCurrentPosition();
        }
        bookmarkMediaPosition(bkz);

        // Stop the player
        mediaPlayer.stop();
        if (app.isMediaPlayerPlaying) {
            app.isMediaPlayerPlaying = false;
        }

        sendPlayerControlBroadcast(false);
        // Remove callbacks for seekbar handling handler
        seekingHandler.removeCallbacks(sendUpdatesToUI);
    }

    /**
     * Buffering codes: "1" shows the indicator before preparing, "0" hides it after prepare, seek
     * or error, "2" resets the button on destroy; the mediaPos extra from the last "0" send stays
     * attached to later sends.
     */
    private void sendBufferingBroadcast() {
        bufferIntent.putExtra("buffering", "1");
        sendBroadcast(bufferIntent);
    }

    private void sendBufferCompleteBroadcast() {
        bufferIntent.putExtra("buffering", "0");
        bufferIntent.putExtra("mediaPos", String.valueOf(mediaPosition));
        sendBroadcast(bufferIntent);
    }

    private void resetButtonPlayStopBroadcast() {
        bufferIntent.putExtra("buffering", "2");
        sendBroadcast(bufferIntent);
    }

    /**
     * Posts an ongoing notification with the current track name that reopens AudioPlayer with
     * title and track; FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so a
     * tap opens the track now playing.
     */
    private void initNotification() {

        final String ns = Context.NOTIFICATION_SERVICE;

        Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        // set the PendingIntent
        Intent notificationIntent = new Intent(context, AudioPlayer.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        notificationIntent.putExtra("filledTitle", filledTitle);
        notificationIntent.putExtra("lendedTitle", lendedTitle);
        notificationIntent.putExtra("track", track);
        notificationIntent.putExtra("fromNotification", true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = R.drawable.divibib_logo;

        CharSequence contentTitle = getString(R.string.notification_audio_title);
        CharSequence contentText = lendedTitle.downloadList.get(track).name;
        CharSequence tickerText = contentTitle + ": " + contentText;
        long when = System.currentTimeMillis();

        Notification notification = new Notification.Builder(context)
                .setTicker(tickerText)
                .setSmallIcon(icon)
                .setWhen(when)
                .setOngoing(true)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
                .build();

        // Id 1 is the same id cancelNotification removes, so each new notification replaces the
        // old one.
        mNotificationManager.notify(1, notification);
    }

    private void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(1);
    }

    /**
     * A headset unplug pauses playback.
     */
    private void headsetDisconnected() {
        pauseMedia();
    }

    private void headsetConnected() {
        playMedia();
    }

    /**
     * Reads the "command" extra, which must be present since isEmpty is called on it, and
     * dispatches on the value Constants.mPlayerControl.toPlayerControl returns for it.
     * Fast-forward and rewind both jump to the absolute "seekpos" extra.
     */
    private void handlePlayerControlActions(Intent intent) {
        final String strCommand = intent.getStringExtra("command");

        int playerControl = intent.getIntExtra("audiotype", -1);

        if (!strCommand.isEmpty()) {

            switch (Constants.mPlayerControl.toPlayerControl(strCommand)) {
                case PLAYER_PAUSE:
                    // Pause applies when the request's "audiotype" matches the current type, or
                    // when it is missing and a type is set; with a stream running, a pause tagged
                    // 1 (sample) is ignored, one without a tag pauses.
                    if ((playerControl == -1 && currentAudioType != -1) || playerControl == currentAudioType) {
                        playStatus = false;
                        pauseMedia();
                    }
                    break;
                case PLAYER_PLAY:
                    playStatus = true;
                    playMedia();
                    break;
                case PLAYER_FFW:
                    updateSeekPos(intent);
                    // While paused no periodic update runs, so the new position is saved and
                    // broadcast here directly.
                    if (!playStatus) {
                        updateMediaPosition();
                    }
                    break;
                case PLAYER_REW:
                    updateSeekPos(intent);
                    if (!playStatus) {
                        updateMediaPosition();
                    }
                    break;
                case PLAYER_NEXT:
                    nextTrack();
                    break;
                case PLAYER_PREV:
                    prevTrack();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With four tracks at index 1 it stops the current one if playing, moves to index 2 and
     * prepares it with trackChanged set; at index 3 it only stops, which needs a non-null player.
     */
    private void nextTrack() {
        if (isMultiTrackTitle && track < (lendedTitle.downloadList.size() - 1)) {

            if (mediaPlayer.isPlaying()) {
                stopMedia();
            }

            track++;

            new BalancedMediaPlayer(this, lendedTitle.downloadList.get(track).downloadUrl, true, false).execute(getString(R.string.lb_url));

        } else {
            stopMedia();
        }
    }

    /**
     * Mirror of nextTrack: at index 0, or for single-track titles, it only stops the player.
     */
    private void prevTrack() {
        if (isMultiTrackTitle && track > 0) {

            if (mediaPlayer.isPlaying()) {
                stopMedia();
            }

            track--;

            // Start new track
            new BalancedMediaPlayer(this, lendedTitle.downloadList.get(track).downloadUrl, true, false).execute(getString(R.string.lb_url));

        } else {
            stopMedia();
        }
    }

    // Restarts the periodic seekbar updates immediately
    private void setupSeekbarHandler() {

        //Setup Media Position Handler
        seekingHandler.removeCallbacks(sendUpdatesToUI);
        // Removing first keeps at most one pending runnable, so repeated setup calls do not
        // multiply the updates.
        seekingHandler.postDelayed(sendUpdatesToUI, 0);
    }

    // The thread is executed every second by running the run() method
    private Runnable sendUpdatesToUI = new Runnable() {

        // Reschedules itself every 1000 ms until removeCallbacks is called; while paused it keeps
        // running but LogMediaPosition sends nothing.
        public void run() {
            // Update media progress info in UI
            LogMediaPosition();
            seekingHandler.postDelayed(this, 1000);
        }

    };


    /**
     * Broadcasts position and durations only while playing. Playing a 300000 ms track and then a
     * 200000 ms track leaves mediaEndMax at 300000 and mediaEndMin at 200000; all values travel as
     * strings.
     */
    private void LogMediaPosition() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Updates the local variable which stores the current position of the media file
            mediaPosition = mediaPlayer.getCurrentPosition();
            mediaEndCurrent = mediaPlayer.getDuration();

            // Sets the initial default values
            if (mediaEndMax == 0) {
                mediaEndMax = mediaEndCurrent;
            }
            if (mediaEndMin == 0) {
                mediaEndMin = mediaEndCurrent;
            }
            // Verify if media file being played is longer or shorter than one being played earlier
            if (mediaEndCurrent > mediaEndMax) {
                mediaEndMax = mediaEndCurrent;
            }
            if (mediaEndCurrent < mediaEndMin) {
                mediaEndMin = mediaEndCurrent;
            }

            // Display position and end timestamps of media file
            seekIntent.putExtra("mediaPos", String.valueOf(mediaPosition));
            seekIntent.putExtra("mediaEndMax", String.valueOf(mediaEndMax));
            seekIntent.putExtra("mediaEndMin", String.valueOf(mediaEndMin));
            seekIntent.putExtra("mediaEndCurrent", String.valueOf(mediaEndCurrent));
            sendBroadcast(seekIntent);
        }
    }

    /**
     * Paused counterpart of LogMediaPosition used after a seek; it also saves the position as the
     * bookmark.
     */
    private void updateMediaPosition() {

        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // Updates the local variable which stores the current position of the media file
            mediaPosition = mediaPlayer.getCurrentPosition();

            // Store current progress media position in player
            bookmarkMediaPosition(mediaPlayer.getCurrentPosition());

            mediaEndCurrent = mediaPlayer.getDuration();

            // Sets the initial default values
            if (mediaEndMax == 0) {
                mediaEndMax = mediaEndCurrent;
            }
            if (mediaEndMin == 0) {
                mediaEndMin = mediaEndCurrent;
            }
            // Verify if media file being played is longer or shorter than one being played earlier
            if (mediaEndCurrent > mediaEndMax) {
                mediaEndMax = mediaEndCurrent;
            }
            if (mediaEndCurrent < mediaEndMin) {
                mediaEndMin = mediaEndCurrent;
            }

            // Display position and end timestamps of media file
            seekIntent.putExtra("mediaPos", String.valueOf(mediaPosition));
            seekIntent.putExtra("mediaEndMax", String.valueOf(mediaEndMax));
            seekIntent.putExtra("mediaEndMin", String.valueOf(mediaEndMin));
            seekIntent.putExtra("mediaEndCurrent", String.valueOf(mediaEndCurrent));
            sendBroadcast(seekIntent);
        }
    }


    // Used to update the current position if user seeks to a different position, such as
// using fast-forward and rewind functionality
    private void updateSeekPos(Intent intent) {
        // seekpos is an absolute position in milliseconds and defaults to 0.
        int seekPos = intent.getIntExtra("seekpos", 0);
        boolean seekbarReceiver = intent.getBooleanExtra("seekbarReceiver", false);
        updateSeekPos(seekPos, seekbarReceiver);
    }

    /**
     * Without a connection it only reports the network issue. Otherwise it seeks, saves the new
     * position as the bookmark and calls playMedia if the player is not playing; playMedia
     * re-reads that bookmark and seeks to the same place before starting, or starts and pauses
     * when playStatus is false.
     */
    private void updateSeekPos(int seekpos, boolean seekbarReceiver) {

        // Check if internet connection is available
        if (checkConnection(getApplicationContext())) {
            // Remove callbacks for seekbar handling handler
            seekingHandler.removeCallbacks(sendUpdatesToUI);
            intSeekPos = seekpos;
            // Seek to the new position
            mediaPlayer.seekTo(seekpos);
            bookmarkMediaPosition(seekpos);
            if (!mediaPlayer.isPlaying()) {
                playMedia();
            }
            currentAction = "update";
            // Seekbar moves send no player-control broadcast; fast-forward and rewind commands do.
            if (!seekbarReceiver) {
                sendPlayerControlBroadcast(true);
            }
            setupSeekbarHandler();
        } else {
            sendNetworkIssueBroadcast();
            sendPlayerControlBroadcast(false);
        }

    }

    /**
     * Tells the UI the new track index so it can refresh the title data.
     */
    private void sendTrackChangedBroadcast() {
        trackChangedIntent.putExtra("track", track);
        sendBroadcast(trackChangedIntent);
    }

    /**
     * playStatus reports whether the player is playing at the moment of sending, while
     * startPlaying carries the caller's intent; after the start-and-pause branch in playMedia they
     * are true and false.
     */
    private void sendPlayerControlBroadcast(boolean startPlaying) {
        boolean playerStatus = false;
        if (mediaPlayer != null) {
            playerStatus = mediaPlayer.isPlaying();
        }
        updatePlayerControlIntent.putExtra("playStatus", playerStatus);
        updatePlayerControlIntent.putExtra("startPlaying", startPlaying);
        sendBroadcast(updatePlayerControlIntent);
    }

    /**
     * connected carries a fresh check, so it may already read true if the network came back.
     */
    private void sendNetworkIssueBroadcast() {
        networkIssueIntent.putExtra("connected", checkConnection(getApplicationContext()));
        sendBroadcast(networkIssueIntent);
    }

    /**
     * Returns true when at least one of wifi and mobile is available and at least one is
     * connected; other network types are not checked, so a connection through them yields false.
     */
    private boolean checkConnection(Context context) {
        boolean result = false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if ((wifi != null) || (mobile != null)) {
            if (((wifi != null) && wifi.isAvailable()) || ((mobile != null) && mobile.isAvailable())) {
                if (((wifi != null) && wifi.isConnected()) || ((mobile != null) && mobile.isConnected())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Replies with -1 until a start broadcast has set a type.
     */
    private void audioTypeRequest(Intent intent) {
        // Send current audio type via broadcast
        audioTypeResponseIntent.putExtra("currentAudioType", currentAudioType);
        sendBroadcast(audioTypeResponseIntent);
    }

    /**
     * Answers whether the requested title is the one loaded, comparing ids case-insensitively and
     * preferring id over titleId on both sides; a missing id on either side gives false.
     */
    private void checkTitle(Intent intent) {
        Title title = intent.getParcelableExtra("title");
        String requestTitleId = null;
        String currentTitleId = null;
        if (title != null) {
            if (title.id != null && !title.id.isEmpty()) {
                requestTitleId = title.id;
            }
            if ((requestTitleId == null || requestTitleId.isEmpty()) && title.titleId != null && !title.titleId.isEmpty()) {
                requestTitleId = title.titleId;
            }
        }

        switch (currentAudioType) {
            case AUDIO_TYPE_STREAM:
                if (lendedTitle != null) {
                    if (lendedTitle.id != null && !lendedTitle.id.isEmpty()) {
                        currentTitleId = lendedTitle.id;
                    }
                    if ((currentTitleId == null || currentTitleId.isEmpty()) && lendedTitle.titleId != null && !lendedTitle.titleId.isEmpty()) {
                        currentTitleId = lendedTitle.titleId;
                    }
                }
                break;
            case AUDIO_TYPE_SAMPLE:
                if (sampleTitle != null) {
                    if (sampleTitle.id != null && !sampleTitle.id.isEmpty()) {
                        currentTitleId = sampleTitle.id;
                    }
                    if ((currentTitleId == null || currentTitleId.isEmpty()) && sampleTitle.titleId != null && !sampleTitle.titleId.isEmpty()) {
                        currentTitleId = sampleTitle.titleId;
                    }
                }
                break;
            // The -1 case has no break, so it logs both messages.
            case -1:
                Log.i(TAG, "Audio Type not set.");
            default:
                Log.w(TAG, "Unknown Audio Type " + currentAudioType);
        }

        if (checkTitleResponseIntent != null) {
            if (requestTitleId != null && !requestTitleId.isEmpty() && currentTitleId != null && !currentTitleId.isEmpty()) {
                // Check data
                if (requestTitleId.equalsIgnoreCase(currentTitleId)) {
                    checkTitleResponseIntent.putExtra("currentTitle", true);
                } else {
                    checkTitleResponseIntent.putExtra("currentTitle", false);
                }
            } else {
                checkTitleResponseIntent.putExtra("currentTitle", false);
            }
            sendBroadcast(checkTitleResponseIntent);
        }
    }

    /**
     * Assigned in onStartCommand and used again in onDestroy to stop listening.
     */
    private TelephonyManager telephonyManager;
    /**
     * Marks that the pause came from a call, so the idle state resumes only playback that a call
     * interrupted.
     */
    private boolean isPausedInCall = false;

    /**
     * The init broadcast must come before a start broadcast: BalancedMediaPlayer prepares only
     * when a player exists.
     */
    private BroadcastReceiver playerInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initMediaPlayer(intent);
        }
    };

    private BroadcastReceiver audioTypeRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            audioTypeRequest(intent);
        }
    };

    private BroadcastReceiver checkTitleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTitle(intent);
        }
    };

    private BroadcastReceiver playerStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startMediaPlayer(intent);
        }
    };

    private BroadcastReceiver playerControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePlayerControlActions(intent);
        }
    };

    /**
     * Tags the intent so updateSeekPos skips the player-control broadcast for seekbar moves.
     */
    private BroadcastReceiver seekbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.putExtra("seekbarReceiver", true);
            updateSeekPos(intent);
        }
    };

    /**
     * Ringing and off-hook pause if playback is wanted; playStatus stays true during the pause, so
     * idle can resume it.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mediaPlayer != null && playStatus) {
                        // pause the mMediaPlayer
                        pauseMedia();
                        isPausedInCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // phone idle, start playing
                    if (mediaPlayer != null) {
                        if (isPausedInCall && playStatus) {
                            isPausedInCall = false;
                            playMedia();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Starts as not connected with the switch on plugged in; a broadcast with state 0 while
     * headsetConnected is still false changes nothing, so the switch stays 1 and playMedia is
     * called.
     */
    private boolean headsetConnected = false;
    private int headsetSwitch = 1; // 0: headset unplugged, 1: headset plugged in

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the current state of headset and if state was changed
            if (intent.hasExtra("state")) {
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false;
                    headsetSwitch = 0;
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true;
                    headsetSwitch = 1;
                }
            }

            // -1 when no player exists, so neither handler runs.
            switch (mediaPlayer != null ? headsetSwitch : -1) {
                case 0:
                    headsetDisconnected();
                    break;
                case 1:
                    headsetConnected();
                    break;
            }
        }
    };

    /**
     * When a connection is present it saves a playing stream's position, rebuilds the player and
     * re-prepares the current source whatever playStatus is; without one it hides the buffering
     * indicator, shows a toast and pauses a playing player.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Debug intent
            debugIntent(intent, TAG);

            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            String reason = "";

            // The network type name becomes the prefix of the toast text.
            NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (netInfo != null) {
                reason = netInfo.getTypeName();
            }
            reason += ": " + getString(R.string.audio_error_connection);
            if (!noConnectivity && checkConnection(context)) {
                if (currentAudioType == AUDIO_TYPE_STREAM && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    bookmarkMediaPosition(mediaPlayer.getCurrentPosition());
                }
                initMediaPlayer(new Intent());
                // Change playback data source
                switch (currentAudioType) {
                    case AUDIO_TYPE_STREAM:
                        if (context != null && lendedTitle != null && lendedTitle.downloadList != null && !lendedTitle.downloadList.isEmpty()) {
                            new BalancedMediaPlayer(context, lendedTitle.downloadList.get(track).downloadUrl, false, false).execute(getString(R.string.lb_url));
                        }
                        break;
                    case AUDIO_TYPE_SAMPLE:
                        if (context != null && sampleTitle != null && sampleTitle.sampleUrl != null && !sampleTitle.sampleUrl.isEmpty()) {
                            new BalancedMediaPlayer(context, sampleTitle.sampleUrl, false, false).execute(getString(R.string.lb_url));
                        }
                        break;
                }

            } else {
                // Show Toast message to user to notify the issue
                sendBufferCompleteBroadcast();
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
                //  If audio streaming is running and connection loss then we should pause current session
                if (app == null) {
                    app = (OnleiheApplication) context.getApplicationContext();
                }
                if (app.isAudioServiceRunning) {
                    if (app.isMediaPlayerAvailable && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pauseMedia();
                    }
                }
            }
        }

        private void debugIntent(Intent intent, String tag) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                }
            }
        }
    };

    /**
     * Inner AsyncTask, created anew for each use since an AsyncTask runs once. doInBackground
     * fetches the URL passed to execute and keeps the body; onPostExecute, on the main thread,
     * rewrites the host of downloadUrl with it and prepares the service's player.
     */
    public class BalancedMediaPlayer extends AsyncTask<String, Integer, Boolean> {

        public static final String TAG = "BalancedServerIP";

        /**
         * Carry the server reply from doInBackground to onPostExecute.
         */
        HttpResponse response = null;
        String responseString = null;
        private Context ctx = null;
        private String downloadUrl = null;
        private Boolean trackChanged = false;
        private Boolean complete = false;

        /**
         * trackChanged makes onPostExecute send the track-changed broadcast; complete is only
         * stored.
         */
        BalancedMediaPlayer(Context ctx, String downloadUrl, Boolean trackChanged, Boolean complete) {
            this.ctx = ctx;
            this.downloadUrl = downloadUrl;
            this.trackChanged = trackChanged;
            this.complete = complete;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns true only for samples or a non-empty reply body; false shows the load-balancer
         * error toast.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            // Verify parameter for background process
            if (params == null) {
                return false;
            }

            // Check audiotype - do not handle Sample
            if (currentAudioType == AUDIO_TYPE_SAMPLE) {
                // Samples skip the request and keep their URL as it is.
                return true;
            }

            // Get params
            String url = params[0];

            if (url != null) {

                try {
                    // Setup HttpParams for timeout configuration
                    HttpParams httpParameters = new BasicHttpParams();
                    // Set the connection timeout - default 'connTimoutParam'
                    int connTimoutParam = 10000;
                    // Connection attempts wait up to 10000 ms and reads up to 5000 ms.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, connTimoutParam);

                    // Set the socket timeout - default 'sockTimoutParam'
                    int sockTimoutParam = 5000;
                    HttpConnectionParams.setSoTimeout(httpParameters, sockTimoutParam);

                    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                    HttpGet getRequest = new HttpGet(url);

                    // Any exception leaves response null, so the task returns false.
                    response = httpclient.execute(getRequest);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (app != null && app.eventTracker != null) {
                        app.eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_player_loadbalancer), e.getMessage(), 1L).build());
                        app.eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_player_loadbalancer), url, 1L).build());
                    }
                }
            }
            if (response != null) {
                responseString = getResultString(response);
            }

            return responseString != null && !responseString.isEmpty();
        }

        /**
         * Returns null when the response has no entity or reading fails.
         */
        private String getResultString(HttpResponse response) {
            String ret = null;
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    InputStream instream = entity.getContent();
                    ret = convertStreamToString(instream);
                    instream.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        /**
         * Appends a newline after each line, so a one-line reply ends in a newline that trim
         * removes later; bytes are decoded with the platform default charset.
         */
        private String convertStreamToString(InputStream is) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * For streams, text longer than the nine characters of "redirect=" has that prefix removed
         * and is trimmed; String.replace then swaps every occurrence of the URL's host string for
         * it. Any current player is replaced before setDataSource and prepareAsync.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {

                String urlToPrepare = downloadUrl;

                if (currentAudioType == AUDIO_TYPE_STREAM) {

                    // Host of the load balanced server
                    String newDownloadUrl = null;
                    // Extract server ip from response string
                    if (responseString != null && !responseString.isEmpty() && responseString.length() > 9) {
                        // A body of redirect=h2 plus a newline yields h2 as the new host.
                        newDownloadUrl = responseString.replace("redirect=", "").trim();
                    }
                    // Replace old host with new one
                    URI u = null;
                    if (newDownloadUrl != null && !newDownloadUrl.isEmpty()) {
                        try {
                            // An unparsable URL leaves u null and the original URL is prepared.
                            u = new URI(urlToPrepare);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        if (u != null) {
                            urlToPrepare = urlToPrepare.replace(u.getHost(), newDownloadUrl);
                        }
                    }
                }
                // Reset player
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    initMediaPlayer(new Intent());
                }
                // Prepare a new track
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    if (checkConnection(getApplicationContext())) {
                        try {
                            initMediaPlayer(new Intent());
                            sendBufferingBroadcast();
                            mediaPlayer.setDataSource(urlToPrepare);
                            mediaPlayer.prepareAsync();
                            // Set while still preparing, before playback has actually started.
                            app.isMediaPlayerPlaying = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            app.isMediaPlayerPlaying = false;
                            if (app != null && app.eventTracker != null) {
                                app.eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_player_prepare), e.getMessage(), 1L).build());
                                app.eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_player_prepare), urlToPrepare, 1L).build());
                            }
                            Toast.makeText(ctx, getString(R.string.audio_error_player_prepare), Toast.LENGTH_SHORT).show();
                        }
                        // The last title and track are saved again here, so a prepared track
                        // counts even if it never starts.
                        if (currentAudioType == AUDIO_TYPE_STREAM) {
                            // Store the last playing Title Id and track
                            String user = (String) app.getData("userName");
                            app.savePreference(user + "_lastplayingtitleid", lendedTitle.titleId);
                            app.savePreference(user + "_lastplayingtitletrack", track);
                            // Actions on track change
                            if (trackChanged) {
                                sendTrackChangedBroadcast();
                            }
                        }
                        // Sends the control intent with whatever extras it carried from its last
                        // send.
                        sendBroadcast(updatePlayerControlIntent);
                    } else {
                        sendNetworkIssueBroadcast();
                        // Offline, a stopped-state broadcast follows only for stream track
                        // changes.
                        if (currentAudioType == AUDIO_TYPE_STREAM && trackChanged) {
                            sendPlayerControlBroadcast(false);
                        }
                    }
                }
            } else {
                // A failed server lookup prepares nothing, so the player keeps its previous state.
                Toast.makeText(ctx, getString(R.string.audio_error_player_loadbalancer), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
