package de.lorbevex.ekz.onleihe.model.local;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.model.DRMCredentials;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.DeferredManager;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * Handles item storage on this device.
 * <p>
 * The public operations run asynchronously on the deferred manager and
 * return a {@link n}. Items can be inserted or removed.
 * </p>
 */
public class OnDeviceStorage {

    private static final String TAG = OnDeviceStorage.class.getSimpleName();
    private static OnDeviceStorage sInstance;
    private final HashMap<String, Integer> mDocumentIds = new HashMap<>();
    private final DeferredManager mDeferredManager;
    private final PreferenceStore mStorageUtil;
    private List<OnDeviceItem> mItems;

    /**
     * Allocate an instance that is shared between the whole app.
     *
     * @param context the context to get the application context from
     * @return the shared instance
     */
    public static OnDeviceStorage from(Context context) {
        // Created lazily on the first call, from the application context, so the shared instance
        // does not hold on to an Activity.
        if (sInstance == null) {
            sInstance = new OnDeviceStorage(PreferenceStore.create(context.getApplicationContext()));
        }
        return sInstance;
    }

    /**
     * Creates a storage that runs its tasks on a default deferred manager.
     *
     * @param storageUtil {@link PreferenceStore}.
     */
    public OnDeviceStorage(PreferenceStore storageUtil) {
        // Uses a newly created AndroidDeferredManager for mDeferredManager.
        this(storageUtil, new AndroidDeferredManager());
    }

    /**
     * Creates a storage and loads the stored items.
     *
     * @param storageUtil     {@link PreferenceStore}.
     * @param deferredManager Deferred manager to run the tasks.
     */
    public OnDeviceStorage(PreferenceStore storageUtil, DeferredManager deferredManager) {
        mDeferredManager = deferredManager;
        mStorageUtil = storageUtil;
        try {
            // A stored list that cannot be read is logged and treated as empty, so the storage
            // still starts and getCount returns 0.
            this.setItems((List<OnDeviceItem>) mStorageUtil.getObject("onDeviceItems", OnDeviceItemList.class));
        } catch (final Exception e) {
            Log.e(TAG, "Could not read on device storage items.", e);
            this.setItems(null);
        }
    }

    /**
     * Sets the internal map of items currently on device.
     *
     * @param items the items, may be {@code null}
     */
    private void setItems(List<OnDeviceItem> items) {
        // mDocumentIds is also the lock for mItems. Every read of mItems and the index goes
        // through it, so readers do not see a list and an index from different updates.
        synchronized (mDocumentIds) {
            mItems = items;
            mDocumentIds.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    final OnDeviceItem item = items.get(i);
                    // Copies cid and lid from each item onto its entry, as the OnDeviceItem
                    // constructors do, so entries read back from storage carry them too.
                    item.result.cid = item.cid;
                    item.result.lid = item.lid;
                    // Maps each documentId to its list position; if a documentId appears twice,
                    // the later position wins.
                    mDocumentIds.put(item.result.documentId, i);
                }
            }
        }
    }

    /**
     * Returns the number of items that are currently available on this
     * device.
     *
     * @return the number of available items.
     */
    public int getCount() {
        synchronized (mDocumentIds) {
            return mItems != null ? mItems.size() : 0;
        }
    }

    /**
     * Returns null when nothing is loaded or the documentId is not indexed.
     */
    public OnDeviceItem get(String documentId) {
        synchronized (mDocumentIds) {
            if (mItems == null) {
                return null;
            }
            final Integer index = mDocumentIds.get(documentId);
            if (index == null) {
                return null;
            }
            return mItems.get(index);
        }
    }

    /**
     * Check the cache for a specific item by its documentId. Returns false if
     * the item is not in the cache, and true if it is.
     *
     * @param documentId
     * @return whether the item is available or not.
     */
    public boolean containsDocumentId(String documentId) {
        synchronized (mDocumentIds) {
            if (mItems == null) {
                return false;
            }
            return mDocumentIds.containsKey(documentId);
        }
    }

    /**
     * Inserts the item synchronously, replacing a stored item with the same
     * documentId.
     *
     * @param sLib       the client id
     * @param opensearch the library id
     * @param result     the entry to store
     * @return the inserted item
     */
    OnDeviceItem internalInsert(String sLib, String opensearch, MobileSearchEntry result, OnDeviceMetaData metadata) {
        // The whole read-modify-write runs under this lock, so an insert and a removal cannot both
        // read the old list and lose each other's change. The list is re-read from storage, not
        // taken from mItems.
        synchronized (this) {
            final ArrayList<OnDeviceItem> items =
                    (ArrayList<OnDeviceItem>) mStorageUtil.getObject("onDeviceItems", OnDeviceItemList.class);
            final List<OnDeviceItem> nonNullItems =
                    items == null ? new ArrayList<OnDeviceItem>() : items;
            int idx = -1;
            final int finalSize = nonNullItems.size();
            for (int i = 0; i < finalSize; ++i) {
                final OnDeviceItem item = nonNullItems.get(i);
                // Only the first item with a matching documentId is replaced, and the replacement
                // keeps its position; a new documentId is appended at the end.
                if (AppUtils.equalsNullSafe(
                        item.result.documentId,
                        result.documentId)) {
                    idx = i;
                    break;
                }
            }
            // Every insert gets a fresh insertionDate, including replacements. The constructor
            // writes cid and lid onto the given entry.
            final OnDeviceItem newItem = new OnDeviceItem(sLib, opensearch, new Date(), result, metadata);
            if (idx >= 0) {
                nonNullItems.set(idx, newItem);
            } else {
                nonNullItems.add(newItem);
            }
            // Persists first and then rebuilds the in-memory index from the same list, so both
            // reflect what was just written.
            mStorageUtil.putList("onDeviceItems", nonNullItems, true);
            this.setItems(nonNullItems);
            return newItem;
        }
    }

    /**
     * Removes all items with the given documentId synchronously.
     *
     * @param documentId the documentId to remove
     * @return the removed item or {@code null}
     */
    OnDeviceItem internalRemoveDocumentId(String documentId) {
        synchronized (this) {
            final ArrayList<OnDeviceItem> items =
                    (ArrayList<OnDeviceItem>) mStorageUtil.getObject("onDeviceItems", OnDeviceItemList.class);
            final List<OnDeviceItem> nonNullItems = items == null ? new ArrayList<OnDeviceItem>() : items;
            OnDeviceItem removedItem = null;
            // Walks backwards so removing index i does not shift items still to be visited. With
            // several matches, the returned item is the one that came first in the list.
            for (int i = nonNullItems.size() - 1; i >= 0; --i) {
                final OnDeviceItem item = nonNullItems.get(i);
                if (AppUtils.equalsNullSafe(item.result.documentId, documentId)) {
                    removedItem = nonNullItems.remove(i);
                }
            }
            mStorageUtil.putList("onDeviceItems", nonNullItems, true);
            this.setItems(nonNullItems);
            return removedItem;
        }
    }

    /**
     * Reads all stored items synchronously.
     *
     * @return the stored items, never {@code null}
     */
    synchronized List<OnDeviceItem> internalGetAll() {
        // Reads from storage, not mItems. When nothing is stored the result is an immutable empty
        // list, so callers must not add to it.
        final List<OnDeviceItem> items = (List<OnDeviceItem>) mStorageUtil.getObject("onDeviceItems", OnDeviceItemList.class);
        return items == null ? Collections.<OnDeviceItem>emptyList() : items;
    }

    /**
     * Inserts an item into the cache. The returned {@link Promise} will resolve
     * with the new item that was inserted into the cache. A stored item with
     * the same documentId is replaced.
     *
     * @param result result to insert.
     * @return a promise.
     */
    public Promise<OnDeviceItem, Throwable, Void> insert(
            final String cid, final String lid, final MobileSearchEntry result) {
        // Inserts without metadata, so the stored item's metadata is null.
        return mDeferredManager.when(() -> internalInsert(cid, lid, result, null));
    }

    public Promise<OnDeviceItem, Throwable, Void> insert(
            final String cid, final String lid, final MobileSearchEntry result, OnDeviceAudioDataList list, byte[] image) {
        // A null list here replaces the default empty list, and addAudioTrack on this metadata
        // would then throw.
        OnDeviceMetaData metadata = new OnDeviceMetaData();
        metadata.mAudioDatas = list;
        metadata.setCoverImage(image);
        return mDeferredManager.when(() -> internalInsert(cid, lid, result, metadata));
    }

    public Promise<OnDeviceItem, Throwable, Void> insert(
            final String cid, final String lid, final MobileSearchEntry result, OnDeviceMetaData metadata) {
        return mDeferredManager.when(() -> internalInsert(cid, lid, result, metadata));
    }

    /**
     * Removes an item from the cache by its documentId. The promise will
     * resolve to the removed item, or to {@code null} if no item with this
     * documentId was stored.
     *
     * @param documentId to remove.
     * @return a promise.
     */
    public Promise<OnDeviceItem, Throwable, Void> removeDocumentId(
            final String documentId) {
        return mDeferredManager.when(() -> internalRemoveDocumentId(documentId));
    }

    /**
     * Returns all currently available items in the cache.
     *
     * @return a promise.
     */
    public Promise<List<OnDeviceItem>, Throwable, Void> getAll() {
        return mDeferredManager.when(this::internalGetAll);
    }

    /**
     * Returns a new, empty {@code OnDeviceMetaData}.
     */
    public static OnDeviceMetaData getOnDeviceMetaData() {
        return new OnDeviceMetaData();
    }

    /**
     * Models items that were stored.
     */
    public static final class OnDeviceItem extends Jsonable implements Cloneable {

        public final String cid;
        public final String lid;
        public final Date insertionDate;
        public final MobileSearchEntry result;
        public final OnDeviceMetaData metadata;

        /**
         * Both constructors write cid and lid into the passed entry, changing that object in
         * place. This one leaves metadata null.
         */
        OnDeviceItem(String cid, String lid, Date insertionDate, MobileSearchEntry searchEntry) {
            this.cid = cid;
            this.lid = lid;
            this.insertionDate = insertionDate;
            searchEntry.cid = cid;
            searchEntry.lid = lid;
            this.result = searchEntry;
            this.metadata = null;
        }

        OnDeviceItem(String cid, String lid, Date insertionDate, MobileSearchEntry searchEntry, OnDeviceMetaData metadata) {
            this.cid = cid;
            this.lid = lid;
            this.insertionDate = insertionDate;
            searchEntry.cid = cid;
            searchEntry.lid = lid;
            this.result = searchEntry;
            this.metadata = metadata;
        }

        @Override
        protected OnDeviceItem clone() {
            // Shallow copy: result and metadata are the same objects as in this item.
            return new OnDeviceItem(cid, lid, insertionDate, result, metadata);
        }
    }

    public static final class OnDeviceMetaData extends Jsonable {

        @SerializedName(value = "downloadFormatTypeId", alternate = "mDownloadFormatTypeId")
        @Expose
        public String mDownloadFormatTypeId;

        @SerializedName(value = "audioDatas", alternate = "mAudioDatas")
        @Expose
        public OnDeviceAudioDataList mAudioDatas = new OnDeviceAudioDataList();

        @SerializedName(value = "cover", alternate = "mCover")
        @Expose
        public String mCover;

        @SerializedName(value = "filePath", alternate = "mFilePath")
        @Expose
        public String mFilePath;

        @SerializedName(value = "returnedEarly", alternate = "mReturnedEarly")
        @Expose
        public boolean mReturnedEarly;

        public byte[] getCoverImage() {
            if (mCover == null) {
                return null;
            }
            // Base64.DEFAULT matches setCoverImage; malformed text makes decode throw
            // IllegalArgumentException.
            return Base64.decode(mCover, Base64.DEFAULT);
        }

        /**
         * A null image clears the cover; otherwise the bytes are kept as a Base64 string so they
         * serialize with the rest of the metadata.
         */
        public void setCoverImage(byte[] coverImage) {
            if (coverImage == null) {
                mCover = null;
            } else {
                mCover = Base64.encodeToString(coverImage, Base64.DEFAULT);
            }
        }

        public void addAudioTrack(DRMCredentials creds, int tracknumber, int duration, long size, String title) {
            mAudioDatas.add(new OnDeviceAudioData(creds, tracknumber, duration, size, title));
        }

        public String getDownloadFormatTypeId() {
            return mDownloadFormatTypeId;
        }

        public void setDownloadFormatTypeId(String downloadFormatTypeId) {
            mDownloadFormatTypeId = downloadFormatTypeId;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public void setFilePath(String filePath) {
            mFilePath = filePath;
        }

        public boolean isReturnedEarly() {
            return mReturnedEarly;
        }

        public void setReturnedEarly(boolean returnedEarly) {
            mReturnedEarly = returnedEarly;
        }
    }

    /**
     * Concrete list type so Gson can recover the element type OnDeviceItem despite erasure when
     * reading "onDeviceItems".
     */
    private static final class OnDeviceItemList extends ArrayList<OnDeviceItem> {
    }

    public static final class OnDeviceAudioDataList extends ArrayList<OnDeviceAudioData> {

        /**
         * Returns the credentials of the first track with this number, or null if none matches.
         */
        public DRMCredentials getCredentials(int trackNo) {
            for (final OnDeviceAudioData item : this) {
                if (item.mTracknumber == trackNo) {
                    return item.mCredentials;
                }
            }
            return null;
        }
    }

    public static final class OnDeviceAudioData extends Jsonable {

        @SerializedName(value = "credentials", alternate = "mCredentials")
        @Expose
        public final DRMCredentials mCredentials;

        @SerializedName(value = "duration", alternate = "mDuration")
        @Expose
        public int mDuration;

        @SerializedName(value = "track", alternate = "mTracknumber")
        @Expose
        public int mTracknumber;

        @SerializedName(value = "size", alternate = "mSize")
        @Expose
        public long mSize;

        @SerializedName(value = "title", alternate = "mTitle")
        @Expose
        public String mTitle;

        OnDeviceAudioData(DRMCredentials creds, int tracknumber, int duration, long size, String title) {
            mCredentials = creds;
            mDuration = duration;
            mTracknumber = tracknumber;
            mSize = size;
            mTitle = title;
        }

        public static OnDeviceAudioData create(DRMCredentials creds, int tracknumber, int duration, long size, String title) {
            return new OnDeviceAudioData(creds, tracknumber, duration, size, title);
        }
    }
}
