/*
 * Models one loaned book backed by an SDK record identified by recordId. load() pulls the record's
 * metadata, content and annotation URLs (mapped to local paths), licence flags, expiry and stored
 * reader preferences, then refreshes the loan state. The setters persist preferences back through
 * setPrivateData, which load() later reads. Bookmarks are read lazily from the annotation file
 * into a list kept in sorted order. Each bookmark change notifies observers and schedules a
 * delayed write on the shared executor, which save() and close() flush. load() must succeed before
 * paths, metadata or expiry are used.
 */
package de.lorbevex.ekz.onleihe.reader.loan;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.activation.RecordLibrary;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Data model for an individual book item.
 */
public class ContentRecord extends Observable {

    /**
     * Margin widths indexed by MarginSize.getNumVal() in marginRect, so M_MEDIUM (1) gives 24 on
     * the left and right.
     */
    public static final int marginValues[] = {0, 24, 100};
    /**
     * Font sizes indexed by TextSize.getNumVal(). loadFontSize accepts stored sizes from 12 to 34
     * and falls back to 17 (TS_MEDIUM).
     */
    private static final int fontSizeValues[] = {12, 17, 22, 28, 34};
    private boolean showPageNumber;
    private AnnotationStore bookmarkStore;
    /**
     * A weak reference does not stop the library from being garbage collected.
     */
    private WeakReference<RecordLibrary> listenerRef;
    private Date creationTime;
    private Date lastReadTime;
    private long recordId;
    private String contentUrl;
    private String contentPath;
    private boolean hasAcsmRequest;
    private String annotationPath;
    /**
     * Set by load() from the content URL and used by openWithReader when no reader is given. It is
     * separate from contentType, which holds the value stored under "bookContentType".
     */
    private Types.RECORD_TYPE recordType = Types.RECORD_TYPE.UNKNOWN;
    private boolean fulfilled;
    private boolean synced;
    private boolean loaded;
    private String lastReadBookmark;
    private String mTitle;
    private String mAuthor;
    private String publisher;
    /**
     * Null until loadBookmarks runs on first access, and set back to null by close().
     */
    private List<BookmarkItem> mBookmarks = null;
    /**
     * -1 when no page has been stored yet, see load().
     */
    private double lastPageRead;
    private int mTotalPageCount;
    private String favourite;
    private String orientationLock;
    private MarginSize marginSize;
    private Date expirationTime;
    private LoanStateHolder loanStateHolder;
    private int mFontSize;
    private Types.RECORD_TYPE contentType;
    private String fulfillment;
    private RightsHandle contentError;
    /**
     * Delayed annotation write from the latest scheduleSave. save() cancels it and writes at once
     * if it is still pending.
     */
    private ScheduledFuture saveTask = null;

    /**
     * Nothing is read from the SDK here, so paths, metadata and expiry stay unset until load().
     */
    public ContentRecord(long recordId, RecordLibrary library) {
        this.bookmarkStore = new AnnotationStore();
        this.contentPath = null;
        this.hasAcsmRequest = false;
        this.recordId = recordId;
        this.listenerRef = new WeakReference<>(library);
        loanStateHolder = new LoanStateHolder(this);
    }

    /**
     * retrieves reader state.
     */
    public String getPrivateData(String key) {
        // The SDK call writes its result into objectVal. Keys used by this class include fontSize,
        // marginSize, bookContentType, lastPageRead, totalPageCount, isFavourite,
        // isOrientationLockOn, showPageNumber and expired.
        RMSDKWrapperCallbackParam cbPrm = new RMSDKWrapperCallbackParam();
        RMSDK_API.record_getPrivateData(recordId, "http://ns.adobe.com/digitaleditions", key, cbPrm);
        return (String) cbPrm.objectVal;
    }

    /**
     * saves reader state
     */
    public void setPrivateData(String key, String value) {
        // key "fontSize" states the last selected font size
        RMSDK_API.record_setPrivateData(recordId, "http://ns.adobe.com/digitaleditions", key, value);
    }

    /**
     * @return the recordId
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * Get the list of bookmarks. If the list is currently null then first load
     * it.
     */
    public List<BookmarkItem> getBookmarks() {
        // The first access reads the annotation file, so annotationPath must already be set by
        // load().
        if (mBookmarks == null) {
            loadBookmarks();
        }

        return mBookmarks;
    }

    public Types.RECORD_TYPE getRecordType() {
        return recordType;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public MarginSize getMarginSize() {
        return marginSize;
    }

    public double getLastPageRead() {
        return lastPageRead;
    }

    /**
     * Stores the page as its Double string, e.g. 12.0 becomes "12.0", which load() parses back
     * with Float.parseFloat.
     */
    public void setLastPageRead(double pageNum) {
        refresh();
        lastPageRead = pageNum;
        setPrivateData("lastPageRead", Double.toString(pageNum));
    }

    /**
     * The stored value is range-checked on the next load. A size outside 12 to 34 is replaced by
     * 17.
     */
    public void setFontSize(int sz) {
        mFontSize = sz;
        setPrivateData("fontSize", Integer.toString(sz));
    }

    public void setMarginSize(MarginSize marginSize) {
        this.marginSize = marginSize;
        // Stores the numVal, e.g. M_LARGE becomes "2", which loadMarginSize uses as an index into
        // MarginSize.values().
        setPrivateData("marginSize", String.valueOf(marginSize.getNumVal()));
    }

    public void setRecordType(Types.RECORD_TYPE type) {
        // Updates contentType only. recordType keeps the value derived from the content URL.
        contentType = type;
        setPrivateData("bookContentType", Integer.toString(contentType.getNumVal()));
    }

    public Types.RECORD_TYPE getContentType() {
        return contentType;
    }

    public String getFulfillment() {
        return fulfillment;
    }

    public Boolean hasNoLastReadTime() {
        // A last-read timestamp of 0 counts as never read. lastReadTime is assigned only by
        // updateLastReadTime.
        return lastReadTime.getTime() == 0;
    }

    public Boolean hasContentFile() {
        // True only when load() has set a path and a file exists there.
        Boolean retVal = false;

        if (contentPath == null) {
            retVal = false;
        } else {
            File contentFile = new File(contentPath);

            if (contentFile.exists()) {
                retVal = true;
            }
        }

        return retVal;
    }

    public String getLastReadBookmark() {
        return lastReadBookmark;
    }

    /**
     * @param bookmark the last read bookmark to set
     */
    public void setLastReadBookmark(String bookmark) {
        lastReadBookmark = bookmark;
        RMSDK_API.record_setLastReadBookmark(recordId, lastReadBookmark);

        // Re-reads the last read time from the SDK after the bookmark is stored.
        updateLastReadTime();
    }

    /**
     * Relies on loadMetadata and a set contentPath. A missing title becomes the last path segment,
     * e.g. "/books/a.epub" gives "a.epub".
     */
    public void fillMissingMetadata() {
        // If the title of the ebook is missing, set the title as the file name.
        if (mTitle.length() == 0) {
            int lastSlashIndex = contentPath.lastIndexOf('/');
            mTitle = contentPath.substring(lastSlashIndex + 1);
        }
        if (publisher.length() == 0) {
            publisher = ReaderMainActivity.getContext().getString(de.lorbevex.ekz.onleihe.reader.ResourceIds.StringResources.STRING_PUBLISHER_UNKNOWN);
        }
        if (mAuthor.length() == 0) {
            mAuthor = ReaderMainActivity.getContext().getString(de.lorbevex.ekz.onleihe.reader.ResourceIds.StringResources.STRING_AUTHOR_UNKNOWN);
        }
    }

    /**
     * Get the book metadata.
     */
    public void loadMetadata() {
        // One callback object serves all three calls. Each call overwrites objectVal before it is
        // read.
        RMSDKWrapperCallbackParam cbPrm = new RMSDKWrapperCallbackParam();

        RMSDK_API.record_getMetadata(recordId, "DC.title", cbPrm);
        mTitle = (String) cbPrm.objectVal;

        RMSDK_API.record_getMetadata(recordId, "DC.publisher", cbPrm);
        publisher = (String) cbPrm.objectVal;

        RMSDK_API.record_getMetadata(recordId, "DC.creator", cbPrm);
        mAuthor = (String) cbPrm.objectVal;
    }

    public void openWithReader(long readerId) {
        // A readerId of 0 means no reader, so the metadata is set from the URL-derived recordType
        // instead.
        if (readerId == 0) {
            RMSDK_API.record_setMetaData(recordId, recordType);
        } else {
            RMSDK_API.record_setMetaDataWithReader(recordId, readerId);
        }

        loadMetadata();

        // get TotalPageCount
        String totalPageCountStr = getPrivateData("totalPageCount");

        // TextUtils.isEmpty covers both null and "", and either gives a page count of 0.
        if (!TextUtils.isEmpty(totalPageCountStr)) {
            mTotalPageCount = Integer.parseInt(totalPageCountStr);
        } else {
            mTotalPageCount = 0;
        }

        // get fulfillment info
        fulfillment = getFulfillmentInfo();

        fillMissingMetadata();
    }

    // return fulfillment informations
    public String getFulfillmentInfo() {
        RMSDKWrapperCallbackParam cbPrm = new RMSDKWrapperCallbackParam();
        RMSDK_API.record_getPrivateData(recordId, "http://ns.adobe.com/adept", "fulfillment", cbPrm);
        return (String) cbPrm.objectVal;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isExpired() {
        // expirationTime is set only by load(). A non-zero timestamp is compared with the clock,
        // e.g. a time 1000 ms in the past gives a negative difference and counts as expired.
        long expirationTimestamp = expirationTime.getTime();
        if (expirationTimestamp != 0) {
        return (expirationTimestamp - System.currentTimeMillis()) < 0;
        } else {
            // With no expiry timestamp, the stored "expired" flag decides, and only the exact
            // string "true" counts.
            if (getPrivateData("expired").equals("true")) {
                return true;
            }
        }

        return false;
    }

    public boolean isDone() {
        // With 100 pages, lastPageRead 99.0 gives 100 >= 100, so the book is done. With 0 pages
        // and the unread value -1, it gives 0 >= 0, so it is also done.
        return ((lastPageRead + 1.d) >= mTotalPageCount);
    }

    public void checkContentError() {
        // Sets the error state when the file is missing or a content error is held. Otherwise the
        // state is left as it is.
        if (!hasContentFile() || contentError != null) {
            loanStateHolder.setState(LoanStateHolder.LoanState.RS_ERRORS);
        }
    }

    private void loadFontSize() {
        String str = getPrivateData("fontSize");
        // A missing value gives 17. A parsed value outside 12 to 34, e.g. 40, is also replaced by
        // 17.
        if ((str == null) || (str.length() == 0)) {
            mFontSize = fontSizeValues[TextSize.TS_MEDIUM.getNumVal()];
        } else {
            mFontSize = Integer.parseInt(str);

            if ((mFontSize < fontSizeValues[TextSize.TS_SMALL.getNumVal()]) || (mFontSize > fontSizeValues[TextSize.TS_ULTRA_LARGE.getNumVal()])) {
                mFontSize = fontSizeValues[TextSize.TS_MEDIUM.getNumVal()];
            }
        }
    }

    private void loadMarginSize() {
        String str = getPrivateData("marginSize");
        if ((str == null) || (str.length() == 0)) {
            marginSize = MarginSize.M_MEDIUM;
        } else {
            // The stored numVal works as an index because each MarginSize numVal equals its
            // declaration position.
            marginSize = MarginSize.values()[Integer.parseInt(str)];

            if ((marginSize.getNumVal() < MarginSize.M_SMALL.getNumVal()) || (marginSize.getNumVal() > MarginSize.M_LARGE.getNumVal())) {
                marginSize = MarginSize.M_MEDIUM;
            }
        }
    }

    private void loadRecordType() {
        String str = getPrivateData("bookContentType");
        if ((str == null) || (str.length() == 0)) {
            contentType = Types.RECORD_TYPE.UNKNOWN;
        } else {

            // Reads back the numVal written by setRecordType as an index into
            // RECORD_TYPE.values().
            contentType = Types.RECORD_TYPE.values()[Integer.parseInt(str)];
        }
    }

    public String getContentUrl() {
        return contentUrl;
    }

    /**
     * Returns false when either URL is null or empty. In that case paths and every later field
     * stay as they were, and only the metadata is refreshed.
     */
    public boolean load() {

        loadMetadata();

        RMSDKWrapperCallbackParam cbPrm = new RMSDKWrapperCallbackParam();

        /**
         * get content and annotation Url
         */
        RMSDK_API.record_getContentURL(recordId, cbPrm);
        // cbPrm is reused for every call below. Each value is read right after the call that fills
        // it.
        contentUrl = (String) cbPrm.objectVal;

        RMSDK_API.record_getAnnotationURL(recordId, cbPrm);
        String annotationUrl = (String) cbPrm.objectVal;

        if ((contentUrl != null) && !contentUrl.isEmpty()
                && (annotationUrl != null) && !annotationUrl.isEmpty()
                ) {

            contentPath = PathUtils.toLocalPath(contentUrl);
            annotationPath = PathUtils.toLocalPath(annotationUrl);
            recordType = PathUtils.recordTypeOf(contentUrl);

            RMSDK_API.record_getPrivateData(recordId, "http://ns.adobe.com/adept", "acsm", cbPrm);
            // Any non-empty "acsm" value marks the record as having an ACSM request. This method
            // never resets the flag to false.
            if (((String) cbPrm.objectVal).length() > 0) {
                hasAcsmRequest = true;
            }

            RMSDK_API.record_getPrivateData(recordId, "http://ns.adobe.com/adept", "fulfilled", cbPrm);
            // Only the exact string "true" sets the flag, and any other value clears it.
            if (((String) cbPrm.objectVal).equals("true")) {
                fulfilled = true;
            } else {
                fulfilled = false;
            }

            RMSDK_API.record_getPrivateData(recordId, "http://ns.adobe.com/adept", "synced", cbPrm);
            if (((String) cbPrm.objectVal).equals("true")) {
                synced = true;
            } else {
                synced = false;
            }

            updateLastReadTime();

            RMSDK_API.record_getCreationTime(recordId, cbPrm);
            creationTime = new Date(cbPrm.longVal);


            // get TotalPageCount
            String str = getPrivateData("totalPageCount");

            if (str.length() != 0) {
                mTotalPageCount = Integer.parseInt(str);
            } else {
                mTotalPageCount = 0;
            }

            // get fulfillment info
            fulfillment = getFulfillmentInfo();

            str = getPrivateData("lastPageRead");
            if ((str == null) || (str.length() == 0)) {
                // No stored page gives -1, which getLastPageRead reports until setLastPageRead is
                // called.
                lastPageRead = -1f;
            } else {
                lastPageRead = Float.parseFloat(str);
            }

            favourite = getPrivateData("isFavourite");

            orientationLock = getPrivateData("isOrientationLockOn");
            // Boolean.parseBoolean returns false for null or any value other than "true", ignoring
            // case.
            showPageNumber = Boolean.parseBoolean(getPrivateData("showPageNumber"));

            loadFontSize();
            loadMarginSize();
            loadRecordType();

            RMSDK_API.record_getLastReadBookmark(recordId, cbPrm);
            lastReadBookmark = (String) cbPrm.objectVal;

            // Runs after contentPath is set, because a missing title is taken from that path.
            fillMissingMetadata();

            RMSDK_API.record_getExpirationTime(recordId, cbPrm);
            expirationTime = new Date(cbPrm.longVal);

            // The loan state is updated last, once expiry and every other field above are filled.
            loanStateHolder.updateState();

            return true;
        }
        return false;
    }

    private void updateLastReadTime() {
        RMSDKWrapperCallbackParam cbPrm = new RMSDKWrapperCallbackParam();
        RMSDK_API.record_getLastReadTime(recordId, cbPrm);
        lastReadTime = new Date(cbPrm.longVal);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentPath() {
        return contentPath;
    }

    /**
     * Delete the annotation file.
     */
    public void cleanup() {

        // annotationPath comes from load(). A failed delete is only logged.
        File annotationFile = new File(annotationPath);
        boolean success = annotationFile.delete();
        if (!success) {
            Log.e("de.lorbevex.ekz.onleihe", "Failed to delete annotation file");
        }
    }

    /**
     * Notify all observers of changes to the bookmark list.
     */
    private void notifyBookmarksChanged() {
        // Observable only notifies when setChanged was called first. The file write is then
        // deferred by 5 s, so quick edits share one write.
        setChanged();
        notifyObservers(RecordEvent.BOOKMARKS_CHANGED);
        scheduleSave(5000); //wait 5 seconds
    }

    /**
     * Add a new bookmark.
     */
    public void addBookmarkIfAbsent(BookmarkItem item) {
        if (mBookmarks == null) {
            loadBookmarks();
        }
        // binarySearch needs mBookmarks sorted in BookmarkItem's natural order. A hit leaves the
        // list unchanged. A miss, e.g. -3, becomes insertion point 2, which keeps the list sorted.
        int index = Collections.binarySearch(mBookmarks, item);
        if ((index < 0) || (index >= mBookmarks.size())) {
            if (index < 0) {
                index = -index - 1;
            }
            insertBookmark(index, item);
        }

    }

    /**
     * Inserts at the index as given. Callers must keep the sort order that the binarySearch calls
     * depend on.
     */
    public void insertBookmark(int index, BookmarkItem item) {
        if (mBookmarks == null) {
            loadBookmarks();
        }
        mBookmarks.add(index, item);
        notifyBookmarksChanged();
    }

    public void refreshBookmark(BookmarkItem item) {
        BookmarkItem oldItem = item;

        if (mBookmarks == null) {
            loadBookmarks();
        }
        // Only notifies and schedules a save when the item is found. The list itself is not
        // changed.
        int index = Collections.binarySearch(mBookmarks, oldItem);
        if ((index < 0) || (index >= mBookmarks.size())) {

        } else {
            notifyBookmarksChanged();
        }

    }

    private boolean removeBookmarkEntry(BookmarkItem bookmark) {
        boolean change = false;

        // Expects a loaded list. Both public callers return early when it is null.
        int index = Collections.binarySearch(mBookmarks, bookmark);
        if ((index >= 0) && (index < mBookmarks.size())) {
            removeBookmarkAt(index);
            change = true;
        }
        return change;
    }

    private void removeBookmarkAt(int index) {
        BookmarkItem bmi = mBookmarks.remove(index);
        // Each removed bookmark is released as it leaves the list.
        bmi.release();
    }

    public void removeBookmark(BookmarkItem bookmark) {
        if (mBookmarks == null) {
            Log.e("de.lorbevex.ekz.onleihe", "ContentRecord.removeBookmark(): Bookmark list is null");
            return;
        }

        if (removeBookmarkEntry(bookmark)) {
            notifyBookmarksChanged();
        }

    }

    public void removeBookmarks(ArrayList<BookmarkItem> marksToRemove) {
        if (mBookmarks == null) {
            Log.e("de.lorbevex.ekz.onleihe", "ContentRecord.removeBookmark(): Bookmark list is null");
            return;
        }

        boolean change = false;
        for (BookmarkItem bookmark : marksToRemove) {
            // The non-short-circuit | still calls removeBookmarkEntry for every bookmark.
            // Observers get one notification for the whole batch.
            change = change | removeBookmarkEntry(bookmark);
        }

        if (change) {
            notifyBookmarksChanged();
        }
    }

    /**
     * Load the bookmarks from the annotation file.
     */
    private void loadBookmarks() {
        // The synchronized wrapper serializes single calls between callers and the executor thread
        // that writes the file.
        mBookmarks = Collections.synchronizedList(bookmarkStore.readAnnotations(annotationPath));
    }

    public void save() {
        // Writes only when a delayed write is still pending. It cancels that write and performs it
        // on the calling thread, and writes nothing if no change is waiting.
        if ((saveTask != null) && !saveTask.isDone()) {
            saveTask.cancel(true);
            bookmarkStore.writeAnnotations(annotationPath, mBookmarks);
        }
    }

    private void scheduleSave(long delay) {
        Runnable writeRunnable = new Runnable() {
            @Override
            public void run() {
                bookmarkStore.writeAnnotations(annotationPath, mBookmarks);
            }
        };

        // Cancelling the earlier task means only the last change triggers a write. With changes at
        // 0 s and 3 s, the file is written at about 8 s.
        if ((saveTask != null) && !saveTask.isDone()) {
            saveTask.cancel(true);
        }
        // The runnable reads mBookmarks when it runs, not when it is scheduled.
        saveTask = ReaderMainActivity.getExecutor().schedule(writeRunnable, delay, TimeUnit.MILLISECONDS);
    }

    public void refresh() {
    }

    public void close() {
        // Pending annotations are flushed before the list is released and cleared.
        save();

        if (mBookmarks != null) {
            for (BookmarkItem bmi : mBookmarks) {
                bmi.release();
            }
            // The bookmarks are released before the list is cleared, and close() then sets the
            // field to null.
            mBookmarks.clear();
        }
        mBookmarks = null;
        notifyClosed();
    }

    private void notifyClosed() {
        setChanged();
        // Observers receive RECORD_CLOSED after the bookmarks are gone.
        notifyObservers(RecordEvent.RECORD_CLOSED);
    }

    public static enum RecordEvent {

        BOOKMARKS_CHANGED, RECORD_CLOSED
    }

    public static Rect marginRect(MarginSize ms) {
        int m = marginValues[ms.getNumVal()];
        // Left and right come from marginValues. Top and bottom are fixed at (int) 128.0 = 128 and
        // (int) 130.0 = 130.
        return new Rect(m, (int) (0.1f * 1280f), m, (int) (0.1f * 1300f));
    }

    public static int[] getMarginValues() {
        return marginValues;
    }

    public enum MarginSize {

        /**
         * Each numVal equals the constant's position and indexes marginValues.
         */
        M_SMALL(0), M_MEDIUM(1), M_LARGE(2);
        private int numVal;

        private MarginSize(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return this.numVal;
        }
    }

    public enum TextSize {

        /**
         * Each numVal indexes fontSizeValues, e.g. TS_LARGE gives 22.
         */
        TS_SMALL(0), TS_MEDIUM(1), TS_LARGE(2), TS_EXTRA_LARGE(3), TS_ULTRA_LARGE(4);
        private int numVal;

        private TextSize(int numValue) {
            this.numVal = numValue;
        }

        public int getNumVal() {
            return this.numVal;
        }
    }
}
