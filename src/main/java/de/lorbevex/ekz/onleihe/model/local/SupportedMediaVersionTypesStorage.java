package de.lorbevex.ekz.onleihe.model.local;

import android.content.Context;

import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages a list of supported {@code MediaVersionType}s.
 */
public class SupportedMediaVersionTypesStorage {

    /**
     * the key to be used for the persistence of the supported media version.
     */
    private static final String PREF_KEY = "supportedMediaVersionTypes";
    /**
     * the type to be used for the serialization and deserialization of the
     * media versions list.
     */
    private static final Type STORAGE_TYPE = StringSet.class;
    /**
     * the storage utility for persisting the entries.
     */
    private final PreferenceStore mStorageUtil;
    /**
     * the current supported media version type ids.
     */
    private Set<String> mEntries;
    /**
     * the timestamp of the last refresh of the media version types from the
     * remote api.
     */
    private static Long lastMediaTypeRefreshCall;

    /**
     * Constructs a new storage and initializes it with data restored
     * from the given {@link PreferenceStore}.
     *
     * @param storageUtil the storage utility to restore and persist the
     *                    entries.
     */
    public SupportedMediaVersionTypesStorage(PreferenceStore storageUtil) {
        this.mStorageUtil = storageUtil;
        this.mStorageUtil.registerListener(PREF_KEY, key -> updateEntries());
        // Same loading as updateEntries: when nothing is stored, the set starts empty.
        final Set<String> restored = (Set<String>) this.mStorageUtil.getObject(PREF_KEY, STORAGE_TYPE);
        if (restored == null) {
            mEntries = new StringSet();
        } else {
            mEntries = restored;
        }
    }

    /**
     * updates the internal entries.
     */
    private void updateEntries() {
        final Set<String> restored = (Set<String>) this.mStorageUtil.getObject(PREF_KEY, STORAGE_TYPE);
        if (restored == null) {
            mEntries = new StringSet();
        } else {
            mEntries = restored;
        }
    }

    /**
     * sets the supported media version type ids.
     *
     * @param mediaVersionTypeIds the new set of media version types.
     */
    public synchronized void set(Collection<String> mediaVersionTypeIds) {
        // Clears before adding, so the new ids replace the old set. A null collection throws after
        // the clear and leaves the in-memory set empty and not stored.
        this.mEntries.clear();
        this.mEntries.addAll(mediaVersionTypeIds);
        store();
    }

    /**
     * stores the supported media version type ids.
     */
    private void store() {
        // Persisted as a list; STORAGE_TYPE reads it back as a StringSet.
        mStorageUtil.putList(PREF_KEY, new ArrayList<>(mEntries), false);
    }

    /**
     * Determines if the given media version type is supported.
     *
     * @param typeId the id of the media version type.
     * @return {@code true}, if the given {@code typeId} is supported.
     */
    public synchronized boolean isSupported(String typeId) {
        return mEntries.contains(typeId);
    }

    /**
     * Refreshes the media and download types, at most once every five
     * minutes.
     *
     * @param context     the context to use for running the refresh task.
     * @param storageUtil the preference store to use.
     * @param libraryId   the libraryId to use.
     */
    public static void refreshMediaAndDownloadTypes(final Context context,
                                                    final PreferenceStore storageUtil, String libraryId) {
        // Allows at most one refresh per 5 * 60 * 1000 = 300000 ms. The timestamp is static and is
        // set only when a response arrives, so failed or pending requests do not hold off the next
        // call.
        if (lastMediaTypeRefreshCall == null || (System.currentTimeMillis() - lastMediaTypeRefreshCall) >= 5 * 60 * 1000) {
            TaskRunner.submit(ServiceLocator.getInstance(context).getCatalogService()
                    .getClientCapabilities(libraryId, TaskRunner.getLanguageCode(context))).done(response -> {
                // Writes through a new instance; other instances see the new ids only through
                // their listener on PREF_KEY.
                final SupportedMediaVersionTypesStorage pref = new SupportedMediaVersionTypesStorage(storageUtil);
                pref.set(response.mediaVersionTypeIds);
                lastMediaTypeRefreshCall = System.currentTimeMillis();
            });
        }
    }

    /**
     * the dummy type for deserializing string sets.
     */
    private static class StringSet extends HashSet<String> {
        /**
         * Concrete set type so Gson can recover the element type String despite erasure.
         */
        StringSet() {
        }
    }
}
