/*
 * Fans player, chunk, session, cue and controller events out to registered listeners, and records
 * some values in Analytics along the way. Some dispatches call listeners directly on the calling
 * thread. Others always post to mainHandler. The cue, controller and connectivity dispatches post
 * only when called off the handler's thread. Connectivity changes are turned into PlayerException
 * events that go through dispatchError. The connectivityLost flag keeps repeated lost or gained
 * notices from being sent twice.
 */
package com.branovex.android.player;

import android.os.Handler;
import android.util.Log;

import com.branovex.analytics.Analytics;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.SessionListener;
import com.branovex.android.player.error.PlayerException;
import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.Format;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerEventDispatcher {
    private static final String TAG = "am";
    /**
     * Every listener list is a CopyOnWriteArrayList, so each loop walks a snapshot; listeners may
     * add or remove themselves during a callback or from another thread without breaking
     * iteration.
     */
    private final List<PlayerEventListener> playbackListeners;
    private final List<ChunkEventListener> trackListeners;
    private final List<SessionListener> readyListeners;
    private final List<TracksListener> cueListeners;
    private final List<PlayerListener> controllerListeners;
    /**
     * Every posted Runnable runs on this handler's looper thread; the thread checks below compare
     * against that same thread.
     */
    private final Handler mainHandler;
    /**
     * Only read or written on mainHandler's thread, because both notify methods re-post themselves
     * there first.
     */
    private boolean connectivityLost;

    PlayerEventDispatcher(Handler mainHandler) {
        this.mainHandler = mainHandler;
        this.playbackListeners = new CopyOnWriteArrayList<>();
        this.trackListeners = new CopyOnWriteArrayList<>();
        this.readyListeners = new CopyOnWriteArrayList<>();
        this.cueListeners = new CopyOnWriteArrayList<>();
        this.controllerListeners = new CopyOnWriteArrayList<>();
    }

    void addPlaybackListener(PlayerEventListener playerEventListener) {
        if (playerEventListener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // Registering the same listener twice is a no-op, so each listener gets one call per
        // event.
        if (!playbackListeners.contains(playerEventListener)) {
            playbackListeners.add(playerEventListener);
        }
    }

    void removePlaybackListener(PlayerEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        playbackListeners.remove(listener);
    }

    /*
    package-private
     */
    void addControllerListener(PlayerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!controllerListeners.contains(listener)) {
            controllerListeners.add(listener);
        }
    }

    /**
     * Unlike the add method, this has no null check; removing null finds nothing, because add
     * never stores null.
     */
    void removeControllerListener(PlayerListener listener) {
        controllerListeners.remove(listener);
    }

    /**
     * Logs the error, reports it to analytics depending on its severity
     * and hands it over to the playback listeners.
     *
     * @param error the error.
     */
    public void dispatchError(PlayerException error) {
        if (error != null) {
            error.logError();
            // PlayerSDK.maxRetryCount works as the reporting threshold: a negative value turns
            // reporting off, and otherwise errors with severity up to it are reported. For
            // example, a value of 2 reports severity 1 or 2 but not severity 3.
            if (PlayerSDK.maxRetryCount >= 0) {
                if (PlayerSDK.maxRetryCount >= error.getSeverity()) {
                    Analytics.reportError(error);
                }
            }
        }
        // Logging and analytics above have already run, so the error is recorded even when nobody
        // listens.
        if (playbackListeners.isEmpty()) {
            return;
        }
        if (error != null) {
            for (PlayerEventListener listener : playbackListeners) {
                listener.onError(error);
            }
        } else {
            // Only reached with listeners registered; a null error is then logged as a warning
            // instead of delivered.
            Log.w(TAG, "Unable to delegate NULL error");
        }
    }

    /**
     * Runs listeners synchronously on the caller's thread, with no hop to mainHandler.
     */
    void dispatchPlaybackInfo(OfflineKeyStore.PlaybackInfo info) {
        if (playbackListeners.isEmpty()) {
            return;
        }
        for (PlayerEventListener listener : playbackListeners) {
            listener.onStateChanged(info);
        }
    }

    void dispatchSeekTo(long time) {
        if (playbackListeners.isEmpty()) {
            return;
        }
        for (PlayerEventListener listener : playbackListeners) {
            listener.onSeekTo(time);
        }
    }

    void dispatchVideoSize(int width, int height, float pixelWidthHeightRatio) {
        // Recorded before the listener check, for example "1920x1080", so analytics gets the size
        // even with no listeners.
        Analytics.set("CL-Playback-Video", width + "x" + height);
        if (playbackListeners.isEmpty()) {
            return;
        }
        for (PlayerEventListener listener : playbackListeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    void dispatchProgress(long progress, long duration) {
        if (playbackListeners.isEmpty()) {
            return;
        }
        for (PlayerEventListener listener : playbackListeners) {
            listener.onProgress(progress, duration);
        }
    }

    void dispatchPosition(final long positionMS) {
        // Position is recorded on every call, whether or not listeners exist.
        Analytics.setNumber("CL-Playback-PositionMS", positionMS);
        if (playbackListeners.isEmpty()) {
            return;
        }
        // Posted even when already on the main thread, so delivery is always deferred; the list is
        // read when the Runnable runs, so listeners added after the post still get the call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerEventListener listener : playbackListeners) {
                    listener.onPositionChanged(positionMS);
                }
            }
        });

    }

    void dispatchDisplayChanged(final DisplayInfo displayInfo, final boolean allowed) {
        if (playbackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerEventListener listener : playbackListeners) {
                    listener.onDisplayChanged(displayInfo, allowed);
                }
            }
        });

    }

    void dispatchTrackModelChanged() {
        if (playbackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerEventListener listener : playbackListeners) {
                    listener.onTrackModelChanged();
                }
            }
        });
    }

    /**
     * The value is handed to each listener's onSeekCompleted.
     */
    void dispatchBufferUpdate(final long update) {
        if (playbackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerEventListener listener : playbackListeners) {
                    listener.onSeekCompleted(update);
                }
            }
        });
    }

    /**
     * Each playback listener receives onPlaybackEnded from this dispatch.
     */
    void dispatchPrepared() {
        if (playbackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerEventListener listener : playbackListeners) {
                    listener.onPlaybackEnded();
                }
            }
        });

    }

    void dispatchVideoFormatChanged(final Format format, final int trigger, final long mediaTimeMs, final VideoQuality quality) {
        // format.bitrate is read before the empty check, so format must be non-null even when no
        // track listeners are registered.
        Analytics.set("CL-Playback-Video-Bitrate", format.bitrate);
        if (trackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChunkEventListener listener : trackListeners) {
                    listener.onChunkStarted(format, trigger, mediaTimeMs, quality);
                }
            }
        });

    }

    /**
     * Audio format changes reach track listeners through onChunkDiscarded.
     */
    void dispatchAudioFormatChanged(final Format format, final int trigger, final long mediaTimeMs) {
        Analytics.set("CL-Playback-Audio-Bitrate", format.bitrate);
        if (trackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChunkEventListener listener : trackListeners) {
                    listener.onChunkDiscarded(format, trigger, mediaTimeMs);
                }
            }
        });
    }

    /**
     * All nine values are captured as finals and passed unchanged to onChunkLoadedTimed on the
     * main thread.
     */
    void dispatchLoadCompleted(final int dataType, final long bytesLoaded, final int trackType, final int trigger,
                               final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs, final long elapsedRealtimeMs, final long loadDurationMs) {
        if (trackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChunkEventListener listener : trackListeners) {
                    listener.onChunkLoadedTimed(dataType, bytesLoaded, trackType, trigger, format, mediaStartTimeMs,
                            mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
                }
            }
        });

    }

    void dispatchLoadStarted(final int dataType, final long bytesLoaded, final int trackType, final int trigger,
                             final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs) {
        if (trackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChunkEventListener listener : trackListeners) {
                    listener.onChunkLoaded(dataType, bytesLoaded, trackType, trigger, format, mediaStartTimeMs,
                            mediaEndTimeMs);
                }
            }
        });

    }

    /**
     * Reported to each track listener as onBytesLoaded with the same track type and byte count.
     */
    void dispatchTrackEvent(final int trackType, final long bytes) {
        if (trackListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChunkEventListener listener : trackListeners) {
                    listener.onBytesLoaded(trackType, bytes);
                }
            }
        });
    }

    public void dispatchRenderReady() {
        if (readyListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : readyListeners) {
                    listener.onSessionEvent();
                }
            }
        });
    }

    void dispatchCues(final List<com.google.android.exoplayer2.metadata.Metadata.Entry> cueGroup) {
        if (cueListeners.isEmpty()) {
            return;
        }
        // On the handler's thread the listeners run inline, so they see the cues before this call
        // returns; from any other thread delivery is posted.
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TracksListener v : cueListeners) {
                        v.onTracks(cueGroup);
                    }
                }
            });
        } else {
            for (TracksListener v : cueListeners) {
                v.onTracks(cueGroup);
            }
        }
    }

    void dispatchControllerAttached(final OfflineKeyStore offlineKeyStore) {
        if (controllerListeners.isEmpty()) {
            return;
        }
        // Same thread rule as dispatchCues: called on the main thread the listeners run inline,
        // otherwise the loop is posted there.
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener listener : controllerListeners) {
                        listener.onAttach(offlineKeyStore);
                    }
                }
            });
        } else {
            for (PlayerListener listener : controllerListeners) {
                listener.onAttach(offlineKeyStore);
            }
        }
    }

    void dispatchControllerDetached(final OfflineKeyStore offlineKeyStore) {
        if (controllerListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerListener listener : controllerListeners) {
                        listener.onDetach(offlineKeyStore);
                    }
                }
            });
        } else {
            for (PlayerListener listener : controllerListeners) {
                listener.onDetach(offlineKeyStore);
            }
        }
    }

    /**
     * Turns a loss of connectivity into a warning-severity error, raised only once until
     * connectivity is gained again.
     */
    public void notifyConnectivityLost() {
        // Without playback listeners this returns before the flag is touched, so a loss seen then
        // is not remembered.
        if (playbackListeners.isEmpty()) {
            return;
        }
        // Off the main thread the whole call is re-posted, which keeps connectivityLost confined
        // to one thread.
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectivityLost();
                }
            });
        } else {
            // Repeated loss notices collapse into one: lost, lost gives a single warning.
            if (connectivityLost) {
                return;
            }
            connectivityLost = true;
            dispatchError(new PlayerException(PlayerException.SEVERITY_WARNING, PlayerException.TYPE_CONNECTIVITY_LOST, "No Internet connectivity available", null));
        }
    }

    public void notifyConnectivityGained() {
        if (playbackListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnectivityGained();
                }
            });
        } else {
            // A gain with no earlier recorded loss is ignored, so gained, gained or a gain at
            // startup sends nothing.
            if (!connectivityLost) {
                return;
            }
            connectivityLost = false;
            // Connectivity gained is delivered through the error path with info severity, so
            // listeners receive it in onError.
            dispatchError(new PlayerException(PlayerException.SEVERITY_INFO, PlayerException.TYPE_CONNECTIVITY_GAINED, "Connectivity gained", null));
        }
    }

    /**
     * Only playback and track listeners are removed; controller, ready and cue listeners stay
     * registered.
     */
    void clear() {
        playbackListeners.clear();
        trackListeners.clear();
    }

}
