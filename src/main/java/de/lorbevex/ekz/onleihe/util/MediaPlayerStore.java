/*
 * Singleton keeping the player's continuous-play setting and the last played track and position
 * for each document. Both are read from a PreferenceStore when the singleton is first built. Each
 * change is written back at once: the setting as one object, and the history as a full list.
 * recordPlayAsync routes writes through jdeferred to the synchronized recordPlay.
 */
package de.lorbevex.ekz.onleihe.util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.lorbevex.ekz.onleihe.model.local.Jsonable;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DeferredManager;

public class MediaPlayerStore {

    private final PreferenceStore mStorageUtil;
    /**
     * Runs recordPlayTask for recordPlayAsync and wraps its result or exception in a promise.
     */
    private final DeferredManager mDeferredManager = new org.jdeferred.android.AndroidDeferredManager();
    private static MediaPlayerStore instance;
    /**
     * Holds one entry per document id; recording a document again replaces its previous entry.
     */
    private Map<String, PlayHistoryEntry> playHistory = new HashMap<String, PlayHistoryEntry>();


    private MediaPlayerStore(PreferenceStore storageUtil) {
        this.mStorageUtil = storageUtil;


        // With no stored settings, continuous play starts disabled.
        playerSettings = storageUtil.getObject(PLAYER_SETTINGS_KEY, PlayerSettings.class);
        if (playerSettings == null) {
            playerSettings = new PlayerSettings(false);
        }
        // History is stored as a list and rebuilt into the map here. When ids repeat, the later
        // item wins.
        List<PlayHistoryEntry> playHistoryItems = storageUtil.getObject(PLAY_HISTORY_KEY, new TypeToken<ArrayList<PlayHistoryEntry>>() {
        }.getType());
        if (playHistoryItems != null) {
            for (PlayHistoryEntry historEntry : playHistoryItems) {
                playHistory.put(historEntry.getDocumentId(), historEntry);
            }
        }

    }

    private PlayerSettings playerSettings;
    private static final String PLAYER_SETTINGS_KEY = "playerSettings";
    private static final String PLAY_HISTORY_KEY = "playHistory";

    /**
     * Persists the whole settings object immediately after each change.
     */
    public void setContinuesPlaymode(boolean continuesPlaymode) {
        playerSettings.continuesPlaymode = continuesPlaymode;
        mStorageUtil.putJsonable(PLAYER_SETTINGS_KEY, playerSettings);
    }

    public boolean isContinuesPlaymode() {
        return playerSettings.continuesPlaymode;
    }

    public synchronized PlayHistoryEntry getHistoryEntry(String documentId) {
        return playHistory.get(documentId);
    }

    private PlayHistoryEntry recordPlayTask(String documentId, final MediaTrack track, final long playPosition) throws Exception {
        return recordPlay(documentId, track, playPosition);
    }

    /**
     * The promise resolves with the new entry, or with null when the track or document id is null,
     * and rejects if recordPlay throws.
     */
    public org.jdeferred.Promise<PlayHistoryEntry, Throwable, Void> recordPlayAsync(String documentId, final MediaTrack track, final long playPosition) {
        return mDeferredManager.when(() -> MediaPlayerStore.this.recordPlayTask(documentId, track, playPosition));
    }

    /**
     * Synchronized together with getHistoryEntry, so readers never see the map while it is being
     * updated. The entire history is rewritten on every call.
     */
    private synchronized PlayHistoryEntry recordPlay(String documentId, MediaTrack track, long playPosition) {
        if (track == null) {
            return null;
        }
        if (documentId == null) {
            return null;
        }
        PlayHistoryEntry e = new PlayHistoryEntry(documentId, track.getTracknumber(), playPosition);
        playHistory.put(documentId, e);

        mStorageUtil.putList(PLAY_HISTORY_KEY, new ArrayList<PlayHistoryEntry>(playHistory.values()), false);
        return e;
    }

    /**
     * storageUtil is used only by the first call; later calls return the existing instance.
     */
    public static MediaPlayerStore getInstance(PreferenceStore storageUtil) {
        if (instance == null) {
            instance = new MediaPlayerStore(storageUtil);
        }
        return instance;
    }

    /**
     * The alternate names let Gson read settings saved under older field names. Gson writes only
     * the primary name.
     */
    public static final class PlayerSettings extends Jsonable {

        @Expose
        @SerializedName(value = "continuesPlaymode", alternate = {"bJH", "mContinuesPlaymode"})
        boolean continuesPlaymode = false;

        /**
         * No-argument constructor used when the object is rebuilt from stored JSON.
         */
        public PlayerSettings() {
        }

        public PlayerSettings(Boolean continuesPlaymode) {
            this.continuesPlaymode = continuesPlaymode;
        }
    }

    /**
     * Records the track number and the position inside it for one document. Alternate serialized
     * names keep older stored history readable.
     */
    public static class PlayHistoryEntry extends Jsonable {

        @Expose
        @SerializedName(value = "track", alternate = {"bJE", "mTrackNumber"})
        private long trackNumber;
        @Expose
        @SerializedName(value = "pos", alternate = {"bJF", "mPlayPosition"})
        private long playPosition;
        @SerializedName(value = "documentId", alternate = {"mDocumentID", "bxc"})
        @Expose
        private String documentId;


        public PlayHistoryEntry(String documentId, long trackNumber, long playPosition) {
            this.trackNumber = trackNumber;
            this.playPosition = playPosition;
            this.documentId = documentId;
        }

        public String getDocumentId() {
            return documentId;
        }

        public long getTrackNumber() {
            return trackNumber;
        }

        public long getPlayPosition() {
            return playPosition;
        }



    }
}
