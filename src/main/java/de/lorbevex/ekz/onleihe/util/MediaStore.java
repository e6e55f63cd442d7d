/*
 * Read-only singleton mapping document ids to media file paths that are stored relative to the
 * reader's documents directory. The entries load once from the "onleinemediastore" preference, and
 * getFilePaths returns them as full paths.
 */
package de.lorbevex.ekz.onleihe.util;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.model.local.Jsonable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStore {

    private static MediaStore instance;
    private Map<String, MediaStoreEntry> entries = new HashMap<>();
    /**
     * Computed once when the class loads, so a later change of the documents directory is not
     * reflected.
     */
    private static final String documentsPrefix = JNIReaderBridge.getDocumentsDirectory() + "/";

    /**
     * Returns null for an unknown id and for an entry without paths. Otherwise it returns a new
     * array in which each stored path is prefixed, so "a.mp3" becomes "<documentsDir>/a.mp3".
     */
    public String[] getFilePaths(String documentId) {
        if (!entries.containsKey(documentId)) {
            return null;
        } else {
            MediaStoreEntry entry = entries.get(documentId);
            if (entry.filePaths != null && entry.filePaths.length != 0) {
                String[] result = new String[entry.filePaths.length];
                for (int i = 0; i < entry.filePaths.length; i++) {
                    result[i] = documentsPrefix + entry.filePaths[i];
                }
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Later entries with the same document id overwrite earlier ones.
     */
    private MediaStore(PreferenceStore storageUtil) {
        List<MediaStoreEntry> storeEntries = storageUtil.getObject("onleinemediastore", new TypeToken<ArrayList<MediaStoreEntry>>() {
        }.getType());
        if (storeEntries != null) {
            for (MediaStoreEntry entry : storeEntries) {
                entries.put(entry.documentId, entry);
            }
        }
    }

    /**
     * storageUtil is used only by the first call.
     */
    public static MediaStore getInstance(PreferenceStore storageUtil) {
        if (instance == null) {
            instance = new MediaStore(storageUtil);
        }
        return instance;
    }

    class MediaStoreEntry extends Jsonable {

        @Expose
        private String documentId;

        @Expose
        private String[] filePaths;
    }

}
