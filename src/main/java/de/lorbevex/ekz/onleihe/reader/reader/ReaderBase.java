/*
 * Wraps a native reader instance, identified by a long handle, and forwards nearly every operation
 * to static RMSDK_API calls that take that handle as their first argument. Subclasses supply the
 * bitmap, the content view, the search helper and painting. The lifecycle runs in this order: the
 * constructor sets INITIALIZING, setRecord should come before the first setViewport so that
 * configureReader can restore saved state, that first setViewport moves to INITIALIZED, and
 * close() moves to CLOSED and zeroes the handle. Highlights, selections and searches pass native
 * location handles through RMSDKWrapperCallbackParam out-parameters, and mRecord stores the
 * matching bookmarks.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.reader.ui.RMSDKPageLayout;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.BoxRect;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.HIGHLIGHT_TYPE;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.HIT_TEST_FLAGS;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.PAGING_MODE;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types.RET_CODE;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncMarker;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.ReaderAsyncResult;
import de.lorbevex.ekz.onleihe.reader.utils.Matrix;
import de.lorbevex.ekz.onleihe.reader.utils.PathUtils;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;
import de.lorbevex.ekz.onleihe.reader.utils.Size2D;

/**
 * Acts as the readable source for the page layout, as a native event listener and as an async
 * marker; the event and async handlers below ignore every message unless overridden.
 */
public abstract class ReaderBase implements RMSDKPageLayout.ReadableSource, RMSDKEventManager.EventListener, AsyncMarker {

    protected Context mContext;
    /**
     * Zeroed by close() after the native reader is closed, so any RMSDK_API call made after
     * close() receives handle 0.
     */
    protected long mNativeReaderHandle;
    /**
     * Only right and bottom are ever replaced (by viewportChanged and resize), so left and top
     * stay 0 and right/bottom equal the viewport width and height.
     */
    protected Rect mRect = new Rect(0, 0, 0, 0);
    protected ReaderState mReaderState;
    protected TouchEvents mPaintListener;

    /**
     * Not created by this class; viewportChanged uses it without a null check, while close()
     * tolerates null.
     */
    protected PageCache mCache; // Cache for pages
    protected ContentRecord mRecord;
    protected int mColor = 0xFFFFFF;
    /**
     * Colours are ARGB ints; setReadingTheme overwrites both of the next two from the theme, and
     * addHighlight applies mHighLightColor to each new annotation highlight.
     */
    protected int mHighLightColor = 0xFFFFFF00;
    protected int mSelectionColor = 0xFF0000FF;
    protected boolean mIsFixedLayout = false;
    /**
     * Display density used to scale margins in setMargins; for example, a margin of 20 at density
     * 3.0 becomes 20 * 3.0 / 2 = 30.
     */
    protected float mDPI = 1.0f;
    protected ReaderNavigation mReaderNavigation;
    protected ReaderBookmarkAdapter mBookmarkAdapter;
    /**
     * Page position of the first visible location, captured by onOrientationChange so a layout can
     * be restored after reflow.
     */
    double mPagePositionBeforeOrientationChange;
    protected boolean mIsZoomed = false;
    protected boolean mForcePageRefresh = false;
    boolean mIsPageOrientationChanging = false;
    private int mNaturalWidth, mNaturalHeight;
    Types.RECORD_TYPE mRecType;
    /**
     * Stays 0 until init() gets past its validity and password checks.
     */
    int mPageCount = 0;
    /**
     * Each state carries a numeric value that setMargins and setFontSize pass to the native
     * reader. Nothing in this class sets READY, so isLoaded() stays false unless mState is changed
     * elsewhere.
     */
    protected enum LifecycleState {
        CREATED(1024), // Initial state
        INITIALIZING(1025), // Set by the constructor
        INITIALIZED(1026), // After the first setViewport
        READY(1027),
        CLOSED(1028); // Set by close()

        private int mNumVal;

        LifecycleState(int numVal) {
            this.mNumVal = numVal;
        }

        public int getNumVal() {
            return mNumVal;
        }
    }

    /**
     * Overwritten with INITIALIZING by the constructor, so CREATED is only seen before
     * construction finishes.
     */
    protected LifecycleState mState = LifecycleState.CREATED;
    /**
     * Constructor
     *
     * @param handle  Handle of the native reader instance
     * @param context
     */
    protected ReaderBase(long handle, Context context) {
        this.mContext = context;
        this.mNativeReaderHandle = handle;
        // The handle is assigned first, so the navigation and bookmark helpers, which receive this
        // instance, can already reach the native reader.
        this.mReaderNavigation = new ReaderNavigation(this);
        this.mBookmarkAdapter = new ReaderBookmarkAdapter(this);
        // INITIALIZING is what makes the first setViewport call run configureReader.
        mState = LifecycleState.INITIALIZING;
        mDPI = ReaderMainActivity.getDisplayDensity();
    }

    public void onOrientationChange() {
        // Converts the native location at the top of the screen into a numeric page position
        // before the layout changes.
        mPagePositionBeforeOrientationChange = RMSDK_API.location_getPagePosition(getScreenBeginning());
        mIsPageOrientationChanging = true;
    }

    public boolean scaleTo(float scaleFactor) {
        // The factor is not applied here; the result is simply whether the layout is fixed, so
        // reflowable content always reports false.
        return mIsFixedLayout;
    }

    public boolean isFixedLayout() {
        return mIsFixedLayout;
    }

    protected void setFixedLayout(boolean value) {
        this.mIsFixedLayout = value;
    }

    public boolean isZoomed() {
        return mIsZoomed;
    }

    public void setZoomed(boolean zoomed) {
        mIsZoomed = zoomed;
    }

    protected void configureReader() {
        // Restoring needs mReaderState to be non-null whenever a record is set; setViewport calls
        // this at most once, during the INITIALIZING to INITIALIZED transition.
        if (mRecord != null) {
            mReaderState.restore(mRecord);
        }
    }

    public ReaderNavigation getReaderNavigation() {
        return mReaderNavigation;
    }

    public ReaderBookmarkAdapter getBookmarkAdapter() {
        return mBookmarkAdapter;
    }

    protected void init(String filepath) {
        // On an invalid handle or a password-protected document the method only logs and returns,
        // leaving external links untouched and mPageCount at 0.
        if (!isValid()) {
            Log.e("de.lorbevex.ekz.onleihe", "Could not open " + filepath + ",reader client not valid!");
            return;
        }
        if (isPasswordProtected()) {
            Log.e("de.lorbevex.ekz.onleihe", "Could not open " + filepath + ",its password protected!");
            return;
        }

        RMSDK_API.reader_allowExternalLinks(mNativeReaderHandle, true);
        mPageCount = RMSDK_API.reader_getPageCount(mNativeReaderHandle);
    }

    public void setRecord(ContentRecord record) {
        // The record must be non-null because its type is read immediately; set it before the
        // first setViewport so configureReader can restore from it.
        this.mRecord = record;
        this.mRecType = record.getRecordType();
    }

    public ContentRecord getRecord() {
        return mRecord;
    }

    public long getNativeReaderHandle() {
        return mNativeReaderHandle;
    }

    public void handleAsyncResult(ReaderAsyncResult res) {
        // The switch has only a default branch, so every async result is ignored in this base
        // version.
        switch (res.getReaderMsg()) {
            default:
                break; // ignore this event
        }
    }

    @Override
    public void handleEvent(int nMessage, RMSDKWrapperCallbackParam param1, RMSDKWrapperCallbackParam param2, RMSDKWrapperCallbackParam param3) {
        // The message number indexes MSG_TYPE.values() directly, so a number outside the enum's
        // range throws ArrayIndexOutOfBoundsException before the switch.
        switch (Types.MSG_TYPE.values()[nMessage]) {
            default:
                break; // Ignore
        }
    }

    /**
     * Call on viewport size changes
     */
    public void viewportChanged(int width, int height) {
        // Keeps the existing left/top and replaces right/bottom with the new size, then hands the
        // same Rect to the cache.
        mRect.set(mRect.left, mRect.top, width, height);
        mCache.setViewport(mRect);
    }

    public Rect getViewportRect() {
        return this.mRect;
    }

    public Types.RECORD_TYPE getRecType() {
        return mRecType;
    }

    public void setMargins(ContentRecord.MarginSize marginSize) {
        mReaderState.setTextSize(marginSize);
        Rect margins = ContentRecord.marginRect(marginSize);
        // Margins are passed in top, right, bottom, left order, each scaled by mDPI / 2, together
        // with the current lifecycle value.
        RMSDK_API.reader_setMargins(mNativeReaderHandle, margins.top * mDPI / 2, margins.right * mDPI / 2,
                margins.bottom * mDPI / 2, margins.left * mDPI / 2, mState.getNumVal());
    }

    public void resize(int width, int height) {
        // Same Rect update as viewportChanged, but the native reader is notified instead of the
        // cache.
        mRect.set(mRect.left, mRect.top, width, height);
        RMSDK_API.reader_resize(mNativeReaderHandle, width, height);
    }

    public void setFontSize(int size) {
        // The size is recorded in the reader state before the native call, which also receives the
        // lifecycle value.
        mReaderState.setFontSize2(size);
        RMSDK_API.reader_setFontSize(mNativeReaderHandle, size, mState.getNumVal());
    }

    public void togglePageNumber(boolean state) {
        RMSDK_API.reader_showPageNumbers(mNativeReaderHandle, state);
    }

    public void setEnvironmentMatrix(Matrix matrix) {
        RMSDK_API.reader_setEnvironmentMatrix(mNativeReaderHandle, matrix);
    }

    public void setNavigationMatrix(Matrix matrix) {
        RMSDK_API.reader_setNavigationMatrix(mNativeReaderHandle, matrix);
    }

    public void getNavigationMatrix(Matrix matrix) {
        RMSDK_API.reader_getNavigationMatrix(mNativeReaderHandle, matrix);
    }

    public void setViewport(Size2D size, boolean sizeChanged) {
        // Only the first call made while INITIALIZING does any work here; later calls change
        // nothing, and the size arguments are not read in this base version.
        if (mState == LifecycleState.INITIALIZING) {
            configureReader();
            mState = LifecycleState.INITIALIZED;
        }
    }

    public void setNaturalSize(int width, int height) {
        mNaturalWidth = width;
        mNaturalHeight = height;
    }

    public void setForcePageRefresh() {
        mForcePageRefresh = true;
    }

    public Size2D naturalSize() {
        RMSDKWrapperCallbackParam naturalWidth = new RMSDKWrapperCallbackParam();
        RMSDKWrapperCallbackParam naturalHeight = new RMSDKWrapperCallbackParam();
        // The native call writes width and height into the two out-parameters, which are read back
        // as doubles.
        RMSDK_API.reader_getNaturalSize(mNativeReaderHandle, naturalWidth, naturalHeight);
        return new Size2D(naturalWidth.doubleVal, naturalHeight.doubleVal);
    }

    public abstract Bitmap getBitmap();

    public void setPagingMode(PAGING_MODE pagingMode) {
        RMSDK_API.reader_setPagingMode(mNativeReaderHandle, pagingMode.getNumVal());
    }

    public String pageName(double pagePosition) {
        RMSDKWrapperCallbackParam name = new RMSDKWrapperCallbackParam();
        RMSDK_API.reader_getPageNameByPosition(mNativeReaderHandle, pagePosition, name);
        return (String) name.objectVal;
    }

    public boolean isValid() {
        return RMSDK_API.reader_isValid(mNativeReaderHandle);
    }

    public boolean isPasswordProtected() {
        // The native call returns a code, and PathUtils.isPositive turns it into the boolean.
        return PathUtils.isPositive(RMSDK_API.reader_isPasswordProtected(mNativeReaderHandle));
    }

    public void showPageNumbers(boolean showNumbers) {
        RMSDK_API.reader_showPageNumbers(mNativeReaderHandle, showNumbers);
    }

    public boolean getRangeBox(long start, long end, BoxRect rect) {
        double[] values = new double[4];
        // The native call fills values in xMin, xMax, yMin, yMax order; the rect is overwritten
        // even on failure, with 0.0 for anything left unwritten, and true is returned only for
        // SUCCESS.
        int nRes = RMSDK_API.reader_getRangeBox(mNativeReaderHandle, start, end, values);
        rect.xMin = values[0];
        rect.xMax = values[1];
        rect.yMin = values[2];
        rect.yMax = values[3];
        return (nRes == RET_CODE.SUCCESS.getNumVal());
    }

    public LocationRange getSelectedRange(int index) {
        RMSDKWrapperCallbackParam start = new RMSDKWrapperCallbackParam();
        RMSDKWrapperCallbackParam end = new RMSDKWrapperCallbackParam();
        // Reads the start and end handles of the selection at the given index; the temporary
        // Location wrappers are released once the range is built, and callers such as
        // highlightCurrentSelection release the returned range themselves.
        RMSDK_API.reader_getHighlightRange(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), index, start, end);
        Location l1 = Location.CreateFromNativeHandle(start.longVal);
        Location l2 = Location.CreateFromNativeHandle(end.longVal);
        LocationRange range = new LocationRange(l1, l2);
        l1.release();
        l2.release();
        return range;
    }

    public void getAnnotationRange(int nIndex, RMSDKWrapperCallbackParam startLocRes, RMSDKWrapperCallbackParam endLocRes) {
        // The native reader writes the start and end location handles of annotation nIndex into
        // the two out-parameters.
        RMSDK_API.reader_getHighlightRange(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal(), nIndex, startLocRes, endLocRes);
    }

    /**
     * Hit-tests the given point for text; unless isStartPoint is set, the hit is forced.
     */
    Location hitTestForText(double x, double y, boolean isStartPoint) {
        int nFlags = isStartPoint ? HIT_TEST_FLAGS.HF_SELECT.getNumVal() : (HIT_TEST_FLAGS.HF_SELECT.getNumVal() | HIT_TEST_FLAGS.HF_FORCE.getNumVal());
        return Location.CreateFromNativeHandle(RMSDK_API.reader_hitTest(mNativeReaderHandle, x, y, nFlags));
    }

    /**
     * Returns the raw native location handle rather than a Location wrapper.
     */
    public long getLocationByCoordinate(Point2D point) {
        return RMSDK_API.reader_hitTest(mNativeReaderHandle, point.x, point.y, HIT_TEST_FLAGS.HF_SELECT.getNumVal() | HIT_TEST_FLAGS.HF_SELECT.getNumVal());
    }

    public int getAnnotationCount() {
        return RMSDK_API.reader_getHighlightCount(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal());
    }

    public boolean getAutoRedrawState() {
        return RMSDK_API.reader_getAutoRedrawState(mNativeReaderHandle);
    }

    public void setAutoRedrawState(boolean shouldAutoRedraw) {
        RMSDK_API.reader_setAutoRedrawState(mNativeReaderHandle, shouldAutoRedraw);
    }

    public String getRangeText(LocationRange lRange) {
        RMSDKWrapperCallbackParam rmLink = new RMSDKWrapperCallbackParam();
        // Both ends are passed as native handles, and the text comes back through the
        // out-parameter's objectVal.
        RMSDK_API.reader_getRangeText(mNativeReaderHandle, lRange.getStartLocation().getHandle(),
                lRange.getEndLocation().getHandle(), rmLink);
        return (String) rmLink.objectVal;
    }

    public String selectedText() {
        Log.d("de.lorbevex.ekz.onleihe", "selectedText entry");
        // Only the selection at index 0 is read; with no selections the method returns null
        // without further native calls.
        long nCount = RMSDK_API.reader_getHighlightCount(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal());
        if (nCount > 0) {
            RMSDKWrapperCallbackParam lHandle = new RMSDKWrapperCallbackParam();
            RMSDKWrapperCallbackParam rHandle = new RMSDKWrapperCallbackParam();
            RMSDK_API.reader_getHighlightRange(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), 0, lHandle, rHandle);
            RMSDKWrapperCallbackParam rmLink = new RMSDKWrapperCallbackParam();
            RMSDK_API.reader_getRangeText(mNativeReaderHandle, lHandle.longVal, rHandle.longVal, rmLink);
            String rangeText = (String) rmLink.objectVal;
            // The handles returned by getHighlightRange are wrapped only so they can be released.
            Location.CreateFromNativeHandle(lHandle.longVal).release();
            Location.CreateFromNativeHandle(rHandle.longVal).release();
            // Null and empty text both map to null, so callers see a single "nothing selected"
            // value.
            return (rangeText == null || rangeText.length() == 0) ? null : rangeText;
        } else {
            return null;
        }
    }

    public void setHighlightTextColor(int nId, int color) {
        RMSDK_API.reader_setHighlightColor(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal(), nId, color);
    }

    public void setSelectedTextColor(int color) {
        // Recolours selection indexes 0 to count - 1; for example, a count of 3 colours indexes 0,
        // 1 and 2, and a count of 0 makes no calls.
        long nCount = RMSDK_API.reader_getHighlightCount(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal());
        int nPosition = 0;
        while (nCount > 0) {
            RMSDK_API.reader_setHighlightColor(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), nPosition++, color);
            nCount--;
        }
    }

    public ReaderNavigation getNavigationController() {
        return mReaderNavigation;
    }

    public ReaderState getReaderState() {
        return mReaderState;
    }

    public void setReadingTheme(ReadingTheme theme) {
        // Only the stored colours change; existing highlights are not recoloured, and annotation
        // highlights pick up the new colour when addHighlight creates them.
        mHighLightColor = theme.getColor(ReadingTheme.ColorKey.HIGHLIGHTCOLOR);
        mSelectionColor = theme.getColor(ReadingTheme.ColorKey.SELECTIONCOLOR);
    }

    public long getContentIterator(Location location) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getContentIterator(mNativeReaderHandle, location.getHandle());
    }

    public int findText(String text, Location start, Location end, int flags, RMSDKWrapperCallbackParam startRes,
            RMSDKWrapperCallbackParam endRes) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_findText(mNativeReaderHandle, start.getHandle(), end.getHandle(), flags, text, startRes,
                endRes);
    }

    /**
     * Fills searchList with a native list handle; the following methods read its length, results
     * and match details from that handle, and releaseSearchList is the matching release call.
     */
    public int findAllText(String text, Location start, Location end, int flags, RMSDKWrapperCallbackParam searchList) {
        new RMSDKWrapperCallbackParam();
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_findAllText(mNativeReaderHandle, start.getHandle(), end.getHandle(), flags, text,
                searchList);
    }

    public int getSearchListLength(long searchList) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getSearchListLength(searchList);
    }

    public long getSearchResultByIndex(long searchList, int index) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getSearchResultByIndex(searchList, index);
    }

    public String getSearchResultContext(long searchResult) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getSearchResultContext(searchResult);
    }

    public int getSearchResultMatchLength(long searchResult) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getSearchResultMatchLength(searchResult);
    }

    public int getSearchResultMatchIndex(long searchResult) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getSearchResultMatchIndex(searchResult);
    }

    public int getSearchResultPageNumber(long searchResult) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_getSearchResultPageNumber(searchResult);
    }

    public int releaseSearchList(long searchList) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_releaseSearchList(searchList);
    }

    /**
     * Turns a single search result into the native selection and returns the native result code.
     */
    public int selectSearchResult(long searchResult) {
        new RMSDKWrapperCallbackParam();
        return RMSDK_API.reader_selectSearchResult(mNativeReaderHandle, searchResult);
    }

    public boolean onSelectionChanged(Point2D startPoint, Point2D endPoint) {
        return false; // Event pass-through here
    }

    public boolean onLongPress(Point2D point) {
        return false; // Event pass-through here
    }

    public void onLongPressDragged(Point2D point) {

    } // Nothing to do here

    public void onClick(Point2D event) {

    } // Nothing to do here

    public void onResume() {

    } // Nothing to do here

    public void onPause() {

    } // Nothing to do here

    public void updateViewport(ReaderState.ViewSettings newSettings) {

    } // Nothing to do here

    public SpannableStringBuilder formatNoteText(String noteText) {
        // Without a context the note text is returned unstyled, because the prefix resource cannot
        // be looked up.
        SpannableStringBuilder text = new SpannableStringBuilder(noteText);
        if (null == mContext) {
            return text;
        }
        if (noteText.startsWith(mContext.getString(ResourceIds.StringResources.STRING_NOTE_TEXT_PREFIX))) {
            // Bolds exactly the prefix; for example, a six-character prefix makes characters 0 to
            // 5 bold, and INCLUSIVE_INCLUSIVE also bolds text later inserted at either edge of the
            // span.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    mContext.getString(ResourceIds.StringResources.STRING_NOTE_TEXT_PREFIX).length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return text;
    }

    public boolean highlightSelectionWithEndpoints(LocationRange positions, String annotationText) {
        // Returns true only when a new bookmark item was created, whether or not the record
        // already held it; an invalid range shows an error toast and returns false. Unlike
        // highlightCurrentSelection, this method does not release positions.
        boolean isNew = false;
        if (positions.isValid()){
            addHighlight(HIGHLIGHT_TYPE.HT_ANNOTATION, positions);
            final BookmarkItem bookmarkItem = mBookmarkAdapter.createAnnotation(positions);
            if (bookmarkItem != null) {
                bookmarkItem.setAnnotationText(annotationText);
                // The native highlight is added before the bookmark, so it exists even when
                // createAnnotation returns null.
                mRecord.addBookmarkIfAbsent(bookmarkItem);
                isNew = true;
            }
        } else {
            Toast.makeText(mContext, mContext.getString(ResourceIds.StringResources.STRING_ADD_NOTE_ERROR), Toast.LENGTH_SHORT).show();
        }
        return isNew;
    }

    public boolean hasFontOptions(){
        return true;
    }

    public int highlightCurrentSelection(){
        // Returns -1 when the first selection is invalid; otherwise it returns the id from
        // addHighlight, which may itself be negative.
        int nId = -1;
        final LocationRange positions = getSelectedRange(0);
        if(positions.isValid()) {
            nId = addHighlight(HIGHLIGHT_TYPE.HT_ANNOTATION, positions);
            final BookmarkItem bookmarkItem = mBookmarkAdapter.createAnnotation(positions);
            if (bookmarkItem != null) {
                mRecord.addBookmarkIfAbsent(bookmarkItem);
            }
        } else {
            Toast.makeText(mContext, mContext.getString(ResourceIds.StringResources.STRING_ADD_HIGHLIGHT_ERROR), Toast.LENGTH_SHORT).show();
        }
        // The selected range is released in both branches, after the bookmark has been created
        // from it.
        positions.release();
        return nId;
    }

    public void updateNote(BookmarkItem bookmarkItem){
        mRecord.refreshBookmark(bookmarkItem);
    }

    public int addHighlight(HIGHLIGHT_TYPE eHighlightType, LocationRange bookmarkPositions) {
        // The native reader returns the new highlight id; only a non-negative id of annotation
        // type gets mHighLightColor, and other types keep their native colour.
        int nHighlightId = RMSDK_API.reader_addHighlight(mNativeReaderHandle, eHighlightType.getNumVal(),
                bookmarkPositions.getStartLocation().getHandle(), bookmarkPositions.getEndLocation().getHandle());
        if (nHighlightId >= 0 && eHighlightType.getNumVal() == HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal()) {
            setHighlightTextColor(nHighlightId, mHighLightColor);
        }
        return nHighlightId;
    }

    public void updateCurrentScreenAnnotations(ContentRange[] annotations) {
        RMSDK_API.reader_updateScreenAnnotations(mNativeReaderHandle, annotations);
    }

    public void removeHighlight(BookmarkItem bookmarkItem) {
        // Removes the bookmark from the record only, with no native call here; null is ignored.
        if (bookmarkItem != null) {
            getRecord().removeBookmark(bookmarkItem);
        }
    }

    public void removeAllHighlights(HIGHLIGHT_TYPE highLightId) {
        RMSDK_API.reader_removeAllHighlights(mNativeReaderHandle, highLightId.getNumVal());
    }

    public void removeHighlight(HIGHLIGHT_TYPE highLightId, int nId) {
        RMSDK_API.reader_removeHighlight(mNativeReaderHandle, highLightId.getNumVal(), nId);
    }

    public void removeCurrentSelection(int nId) {
        RMSDK_API.reader_removeHighlight(mNativeReaderHandle, HIGHLIGHT_TYPE.HT_SELECTION.getNumVal(), nId);
    }

    public void close() {
        // The state changes first and the native reader is closed while the handle is still valid;
        // the handle is zeroed afterwards. The null checks let close run when helpers were never
        // created or were already released.
        mState = LifecycleState.CLOSED;
        RMSDK_API.reader_close(mNativeReaderHandle);
        if (mCache != null) mCache.close();
        mCache = null;
        if (mReaderNavigation != null) mReaderNavigation.close();
        mReaderNavigation = null;
        if (mBookmarkAdapter != null) mBookmarkAdapter.close();
        mBookmarkAdapter = null;
        if (mRecord != null) mRecord.close();
        mRecord = null;
        mContext = null;
        mNativeReaderHandle = 0;
        mPaintListener = null;
    }

    protected long getScreenBeginning() {
        // Returns a native location handle for the first content on screen; onOrientationChange
        // turns it into a page position.
        return RMSDK_API.reader_getScreenBeginning(mNativeReaderHandle);
    }

    protected long getScreenEnd() {
        return RMSDK_API.reader_getScreenEnd(mNativeReaderHandle);
    }

    public long getDocEnd() {
        return RMSDK_API.reader_getDocEnd(mNativeReaderHandle);
    }

    public long getDocStart() {
        return RMSDK_API.reader_getDocStart(mNativeReaderHandle);
    }

    public abstract View getContentView(); // Return a view that can be added to the hierarchy

    public abstract SearchReader getSearchHelper();

    public void willNavigate() {

    } // Nothing to do here

    public void finishAction() {

    } // Nothing to do here

    public abstract void paint(); // Paint the view

    public void setPixelLayout() {

    } // Nothing to do here

    public void setPaintListener(TouchEvents paintListener) {
        mPaintListener = paintListener;
    }

    public boolean resetZoom() {
        return false;
    }

    public ReadingTheme getTheme() {
        return null; // None by default, override as needed
    }

    public boolean isLoaded() {
        // True only in READY; INITIALIZED does not count as loaded.
        return mState == LifecycleState.READY;
    }

    public PageCache getCache() {
        return mCache;
    }

    /**
     * Fixed default answers for display options; each is public and non-final, so subclasses can
     * return their own values.
     */
    public boolean shouldInvertPageCache() {
        return true;
    }

    public boolean shouldDisplayBookName() {
        return true;
    }

    public boolean shouldDisplayTogglePageNumber() {
        return false;
    }

    public boolean applyTogglePageNumberOption() {
        return true;
    }

    public boolean isBookLoaded() {
        return false;
    }

    public boolean isReadiumBased() {
        return false;
    }

}
