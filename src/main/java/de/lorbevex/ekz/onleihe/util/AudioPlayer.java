/*
 * Wraps one Android MediaPlayer that streams a URL, and passes its lifecycle on to a
 * PlayerListener held through a WeakReference. create builds a new player, stores it as the shared
 * instance that getInstance returns, and starts asynchronous preparation. onPrepared then starts
 * playback and a background thread that polls progress every 250 ms, until stop releases the
 * player and sets mediaPlayer to null. Each callback first checks the weak reference for null and
 * skips the notification if the listener has been collected. formatDuration is a separate helper
 * that turns milliseconds into a clock string.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;
import android.media.MediaPlayer;

import de.lorbevex.ekz.onleihe.R;

import java.lang.ref.WeakReference;

/**
 * Blackbox for media player
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Every create call overwrites this, without stopping or releasing the player it held before.
     */
    private static AudioPlayer instance;
    public MediaPlayer mediaPlayer;
    /**
     * The constructor sets this true, and it becomes false once preparation finishes or stop runs;
     * updatePlayingState notifies the listener on each change.
     */
    public boolean playing = false;
    private WeakReference<PlayerListener> listener;
    private Context mContext;
    private String title;
    /**
     * Holds the whole seconds remaining at the last report, so onProgress fires at most once per
     * change of second even though polling runs every 250 ms.
     */
    private int lastSecondsLeft = 0;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MediaPlayer player;
            // Each pass copies mediaPlayer into a local variable, so the calls below use one
            // reference even if stop clears the field meanwhile; the loop ends once the field is
            // null.
            while ((player = mediaPlayer) != null) {
                // MediaPlayer throws IllegalStateException when queried after stop has reset or
                // released it on another thread; that pass is skipped and the loop checks the
                // field again.
                try {
                    if (player.isPlaying()) {
                        // Example: a duration of 180000 ms at position 61500 ms leaves 118500 ms,
                        // or 118 seconds; the listener receives the millisecond value.
                        int left = player.getDuration() - player.getCurrentPosition();
                        if ((left / 1000) != lastSecondsLeft) {
                            lastSecondsLeft = left / 1000;
                            PlayerListener playerListener = listener.get();
                            if (playerListener != null) {
                                playerListener.onProgress(left);
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                }
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
            }
        }
    };

    private AudioPlayer(Context context, String url, String title, WeakReference<PlayerListener> listener) throws Exception {
        this.listener = listener;
        this.mContext = context;
        this.title = title;
        this.mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        // prepareAsync returns at once; the listeners registered below receive the outcome, and
        // onPrepared starts the actual playback.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        updatePlayingState(true);
    }

    public static AudioPlayer getInstance() {
        return instance;
    }

    public static AudioPlayer create(Context context, String url, String title, WeakReference<PlayerListener> listener) throws Exception {
        instance = new AudioPlayer(context, url, title, listener);
        return instance;
    }

    public void setListener(WeakReference<PlayerListener> listener) {
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    private void updatePlayingState(boolean value) {
        this.playing = value;
        if (listener.get() != null) {
            listener.get().onPlaybackStateChanged();
        }
    }

    /**
     * Notifies the listener first, then shuts the player down in the order MediaPlayer needs:
     * stop, reset, release. Setting the field to null also ends the progress thread's loop.
     */
    public void stop() {
        PlayerListener playerListener = listener.get();
        if (playerListener != null) {
            playerListener.onPlaybackStopped();
        }
        updatePlayingState(false);
        progressUpdater = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Playback starts only if a listener is still reachable. The playing flag goes back to false,
     * and the listener gets a state change and a start notice.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        PlayerListener playerListener = listener.get();
        if (playerListener != null) {
            updatePlayingState(false);
            mediaPlayer.start();
            new Thread(progressUpdater).start();
            playerListener.onPlaybackStateChanged();
            playerListener.onPlaybackStarted();
        }
    }

    /**
     * Only the start of buffering is reported, as a plain state change; returning false leaves the
     * info marked as unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean result = false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                PlayerListener playerListener = listener.get();
                if (playerListener != null) {
                    playerListener.onPlaybackStateChanged();
                }
                break;
        }
        return result;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        PlayerListener playerListener = listener.get();
        if (playerListener != null) {
            playerListener.onPlaybackStopped();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards. A server-died error maps to the connection message, and any other code maps to
     * the general message.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = true;
        PlayerListener playerListener = listener.get();
        if (playerListener != null) {
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                playerListener.showError(mContext.getString(R.string.error_connection_message));
            } else {
                playerListener.showError(mContext.getString(R.string.error_general_message));
            }
            playerListener.onPlaybackStopped();
        }
        return result;
    }

    /**
     * Formats milliseconds as h:m:ss, leaving out the hour part when it is zero and not padding
     * minutes; 3725000 gives 1:2:05 and 65000 gives 1:05.
     */
    public static String formatDuration(long duration) {
        int h = (int) (duration / (3600 * 1000));
        int m = (int) ((duration % (1000 * 3600)) / (1000 * 60));
        int s = (int) ((duration % (1000 * 60)) / 1000);
        String sh = h > 0 ? h + ":" : "";
        String sm = m + ":";
        String ss = (s < 10 ? "0" + s : "" + s) + "";
        return sh + sm + ss;
    }

    public interface PlayerListener {
        void showError(CharSequence error);

        void onPlaybackStarted();

        void onPlaybackStopped();

        void onPlaybackStateChanged();

        void onProgress(int millis);
    }

}
