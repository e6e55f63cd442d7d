/*
 * Stand-in for the native library libRMSDKWrapper (the Adobe RMSDK behind the app's JNI class
 * RMSDK_API, whose former native methods forward here one to one): handles for devices,
 * partitions, the library and its records, readers, locations, tables of contents, search
 * results, content iterators and workflows. The reader is a plain renderer (RMSDKBook), the DRM
 * client a local one (RMSDKLibrary); events go to the registered RMSDKEventManager and reader
 * results to the reader's handleAsyncResult, as the native library reported them.
 */
package com.adobe.rmsdk.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import de.lorbevex.ekz.onleihe.reader.reader.ContentRange;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderMessage;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncMarker;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncResult;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.AsyncResultHandler;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.ReaderAsyncResult;
import de.lorbevex.ekz.onleihe.reader.utils.Matrix;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

public final class RMSDKWrapper {

    private static final String TAG = "RMSDKWrapper";
    private static final int SUCCESS = Types.RET_CODE.SUCCESS.getNumVal();
    private static final int FAILED = Types.RET_CODE.FAILED.getNumVal();
    /** The reader's LifecycleState.INITIALIZING, which it passes with its settings. */
    private static final int INITIALIZING = 1025;

    private RMSDKWrapper() {
    }

    // ---- handles

    private static final AtomicLong nextHandle = new AtomicLong(1000000);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();

    private static long handle(Object o) {
        long h = nextHandle.incrementAndGet();
        handles.put(h, o);
        return h;
    }

    private static <T> T get(long h, Class<T> type) {
        Object o = handles.get(h);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    private static final class Provider { }

    private static final class Device { }

    private static final class Partition {
        final long device;

        Partition(long device) {
            this.device = device;
        }
    }

    private static final class Library { }

    /** A counted location: created with one reference, freed when the last is released. */
    private static final class Location {
        final RMSDKBook book;
        final int offset;
        int references = 1;

        Location(RMSDKBook book, int offset) {
            this.book = book;
            this.offset = book.clamp(offset);
        }
    }

    private static final class TocItem {
        final RMSDKBook book;
        final RMSDKBook.TocEntry entry;

        TocItem(RMSDKBook book, RMSDKBook.TocEntry entry) {
            this.book = book;
            this.entry = entry;
        }
    }

    private static final class Iterator {
        final RMSDKBook book;
        int offset;

        Iterator(RMSDKBook book, int offset) {
            this.book = book;
            this.offset = offset;
        }
    }

    private static final class SearchResult {
        final RMSDKBook book;
        final int start, end;
        final String context;
        final int matchIndex;

        SearchResult(RMSDKBook book, int start, int end) {
            this.book = book;
            this.start = start;
            this.end = end;
            int from = Math.max(0, start - 40), to = Math.min(book.length(), end + 40);
            this.context = book.range(from, to).replace('\n', ' ');
            this.matchIndex = start - from;
        }
    }

    private static final class Workflow {
        final MulticastDelegate delegate;

        Workflow(MulticastDelegate delegate) {
            this.delegate = delegate;
        }
    }

    private static final class Reader {
        final long handle;
        final RMSDKBook book;
        int page = 0;
        int fontSize = 17;
        float[] margins = {0, 0, 0, 0};
        int width = 600, height = 800;
        Bitmap surface;
        boolean closed = false;
        boolean autoRedraw = false;
        boolean showPageNumbers = false;
        boolean laidOut = false;
        /** The page the reader last asked for by its position, before it was clamped. */
        int requestedPage = -1;
        AsyncMarker listener;
        List<RMSDKBook.Line> lines = new ArrayList<>();
        final Map<Integer, List<int[]>> highlights = new HashMap<>();

        Reader(long handle, RMSDKBook book) {
            this.handle = handle;
            this.book = book;
            book.layout(width, height, fontSize, margins);
        }

        /**
         * Pages the book anew for the current size, font and margins, keeping the page's start.
         * Settings that come while the reader is initializing (its phase 1025) are those it saved
         * its position under: the page it restored stays.
         */
        void layout(int phase) {
            int offset = book.pageStart(page), count = book.pageCount();
            book.layout(width, height, fontSize, margins);
            page = phase == INITIALIZING && requestedPage >= 0
                    ? Math.min(requestedPage, book.pageCount() - 1) : book.pageOf(offset);
            if (count != book.pageCount()) {
                sendEvent(Types.MSG_TYPE.READER_REPORT_CURRENT_PAGES_INFO, new RMSDKWrapperCallbackParam(handle),
                        new RMSDKWrapperCallbackParam(handle), null);
            }
        }

        List<int[]> list(int listId) {
            List<int[]> list = highlights.get(listId);
            if (list == null) {
                list = new ArrayList<>();
                highlights.put(listId, list);
            }
            return list;
        }
    }

    private static Reader reader(long h) {
        Reader r = get(h, Reader.class);
        if (r == null || r.closed) {
            throw new RDMReaderClosedException("Reader " + h + " is closed.");
        }
        return r;
    }

    private static Reader openReader(long h) {
        Reader r = get(h, Reader.class);
        return r != null && !r.closed ? r : null;
    }

    private static long location(RMSDKBook book, int offset) {
        return handle(new Location(book, offset));
    }

    private static int offset(long location) {
        Location l = get(location, Location.class);
        return l != null ? l.offset : 0;
    }

    // ---- events and results

    private static RMSDKEventManager eventManager;
    private static AsyncMarker lastAsyncListener;
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void sendEvent(Types.MSG_TYPE type, RMSDKWrapperCallbackParam p1, RMSDKWrapperCallbackParam p2,
                          RMSDKWrapperCallbackParam p3) {
        RMSDKEventManager manager = eventManager;
        if (manager != null) {
            manager.handleEvent(type.getNumVal(), p1 != null ? p1 : new RMSDKWrapperCallbackParam(),
                    p2 != null ? p2 : new RMSDKWrapperCallbackParam(), p3 != null ? p3 : new RMSDKWrapperCallbackParam());
        }
    }

    /** Reports the reader's current page as navigated to; the reader then paints it. */
    private static void navigated(Reader r) {
        sendEvent(Types.MSG_TYPE.READER_REPORT_INTERNAL_NAVIGATION, new RMSDKWrapperCallbackParam(r.handle),
                new RMSDKWrapperCallbackParam((long) r.page), new RMSDKWrapperCallbackParam((double) r.page));
    }

    /** Hands a reader result to the reader's handleAsyncResult on the main thread. */
    private static void result(final Reader r, ReaderMessage message, Object... outParams) {
        final AsyncMarker target = r.listener != null ? r.listener : lastAsyncListener;
        if (target == null) {
            return;
        }
        final ReaderAsyncResult res = new ReaderAsyncResult(new RMSDKWrapperCallbackParam((long) SUCCESS), 0);
        res.setReaderResultMessage(message.ordinal());
        for (Object o : outParams) {
            res.addOutParam(o instanceof Long ? new RMSDKWrapperCallbackParam((long) (Long) o) : new RMSDKWrapperCallbackParam(o));
        }
        main.post(() -> {
            try {
                Method m = target.getClass().getMethod("handleAsyncResult", ReaderAsyncResult.class);
                m.invoke(target, res);
            } catch (Exception e) {
                Log.e(TAG, "Reader result not delivered", e);
            }
        });
    }

    // ---- SDK

    public static int rmsdk_init(byte[] licenseData) {
        return SUCCESS;
    }

    public static void rmsdk_setProperty(String propertyName, String value) {
    }

    public static void rmsdk_setCallBack(RMSDKEventManager cb) {
        eventManager = cb;
    }

    public static void reader_getVersionInfo(RMSDKWrapperCallbackParam versionInfo) {
        versionInfo.objectVal = "stand-in-1";
    }

    // ---- devices, partitions, library

    public static long deviceProvider_getProvider(int type) {
        return type == 0 ? handle(new Provider()) : 0;
    }

    public static void deviceProvider_getIdentifier(long deviceProvider, RMSDKWrapperCallbackParam deviceIdentifier) {
        deviceIdentifier.objectVal = get(deviceProvider, Provider.class) != null ? "primary" : null;
    }

    public static long deviceProvider_getDevice(long deviceProvider, int index) {
        return get(deviceProvider, Provider.class) != null && index == 0 ? handle(new Device()) : 0;
    }

    public static void device_getDeviceName(long device, RMSDKWrapperCallbackParam deviceName) {
        deviceName.objectVal = android.os.Build.MODEL;
    }

    public static void device_getDeviceType(long device, RMSDKWrapperCallbackParam deviceType) {
        deviceType.objectVal = "mobile";
    }

    public static long device_getPartition(long device, int index) {
        return get(device, Device.class) != null && index == 0 ? handle(new Partition(device)) : 0;
    }

    public static long partition_getDevice(long partition) {
        Partition p = get(partition, Partition.class);
        return p != null ? p.device : 0;
    }

    public static void partition_getRootURL(long partition, RMSDKWrapperCallbackParam rootName) {
        rootName.objectVal = RMSDKLibrary.folder().getAbsolutePath();
    }

    public static void partition_getPartitionType(long partition, RMSDKWrapperCallbackParam partitionType) {
        partitionType.objectVal = "internal";
    }

    public static void partition_getPartitionName(long partition, RMSDKWrapperCallbackParam partitionName) {
        partitionName.objectVal = "Documents";
    }

    public static void partition_getDocumentFolderURL(long partition, RMSDKWrapperCallbackParam sourceStr) {
        sourceStr.objectVal = RMSDKLibrary.folder().getAbsolutePath();
    }

    public static long partition_loadLibrary(long partition) {
        return get(partition, Partition.class) != null ? handle(new Library()) : 0;
    }

    public static boolean library_isLoaded(long library) {
        return get(library, Library.class) != null;
    }

    public static long library_getRecordList(long library) {
        List<Long> ids = new ArrayList<>();
        for (RMSDKLibrary.Record r : RMSDKLibrary.list()) {
            ids.add(r.id);
        }
        return handle(ids);
    }

    @SuppressWarnings("unchecked")
    public static int recordList_getLength(long list) {
        List<Long> ids = get(list, List.class);
        return ids != null ? ids.size() : 0;
    }

    @SuppressWarnings("unchecked")
    public static long recordList_getRecord(long list, int index) {
        List<Long> ids = get(list, List.class);
        return ids != null && index >= 0 && index < ids.size() ? ids.get(index) : 0;
    }

    public static void recordList_release(long list) {
        handles.remove(list);
    }

    public static int library_removeRecord(long library, long record) {
        if (!RMSDKLibrary.remove(record)) {
            return FAILED;
        }
        sendEvent(Types.MSG_TYPE.LIBRARY_RECORD_REMOVED, null, new RMSDKWrapperCallbackParam(record), null);
        return SUCCESS;
    }

    // ---- records

    private static RMSDKLibrary.Record rec(long record) {
        return RMSDKLibrary.record(record);
    }

    public static void record_addRef(long record) {
    }

    public static void record_release(long record) {
    }

    public static void record_getMetadata(long record, String key, RMSDKWrapperCallbackParam value) {
        RMSDKLibrary.Record r = rec(record);
        String v = r != null ? r.metadata.get(key) : null;
        value.objectVal = v != null ? v : "";
    }

    /** Fills the metadata the record lacks from its book. */
    public static void record_setMetaData(long record, Types.RECORD_TYPE type) {
        RMSDKLibrary.Record r = rec(record);
        if (r == null) {
            return;
        }
        try {
            RMSDKBook book = new RMSDKBook(new File(r.contentUrl));
            boolean changed = false;
            for (Map.Entry<String, String> e : book.metadata.entrySet()) {
                if (!r.metadata.containsKey(e.getKey())) {
                    r.metadata.put(e.getKey(), e.getValue());
                    changed = true;
                }
            }
            if (changed) {
                RMSDKLibrary.save();
            }
        } catch (IOException e) {
            Log.e(TAG, "Metadata not read: " + e);
        }
    }

    public static void record_setMetaDataWithReader(long record, long reader) {
        record_setMetaData(record, null);
    }

    public static void record_getContentURL(long record, RMSDKWrapperCallbackParam contentUrl) {
        RMSDKLibrary.Record r = rec(record);
        contentUrl.objectVal = r != null ? r.contentUrl : "";
    }

    public static void record_getAnnotationURL(long record, RMSDKWrapperCallbackParam annotationUrl) {
        RMSDKLibrary.Record r = rec(record);
        annotationUrl.objectVal = r != null ? r.annotationUrl : "";
    }

    public static void record_getPrivateData(long record, String handler, String key, RMSDKWrapperCallbackParam outValue) {
        RMSDKLibrary.Record r = rec(record);
        outValue.objectVal = r != null ? r.privateData(handler, key) : "";
    }

    public static void record_setPrivateData(long record, String handler, String key, String value) {
        RMSDKLibrary.Record r = rec(record);
        if (r != null) {
            synchronized (RMSDKLibrary.class) {
                if (value == null) {
                    r.privateData.remove(handler + "|" + key);
                } else {
                    r.privateData.put(handler + "|" + key, value);
                }
            }
            RMSDKLibrary.save();
        }
    }

    public static void record_getLastReadBookmark(long record, RMSDKWrapperCallbackParam lastReadBookmark) {
        RMSDKLibrary.Record r = rec(record);
        lastReadBookmark.objectVal = r != null ? r.lastReadBookmark : "";
    }

    public static void record_setLastReadBookmark(long record, String lastReadBookmark) {
        RMSDKLibrary.Record r = rec(record);
        if (r != null) {
            r.lastReadBookmark = lastReadBookmark != null ? lastReadBookmark : "";
            r.lastReadTime = System.currentTimeMillis();
            RMSDKLibrary.save();
        }
    }

    public static int record_getCreationTime(long record, RMSDKWrapperCallbackParam creationTime) {
        RMSDKLibrary.Record r = rec(record);
        creationTime.longVal = r != null ? r.creationTime : 0;
        return r != null ? SUCCESS : FAILED;
    }

    public static int record_getExpirationTime(long record, RMSDKWrapperCallbackParam expirationTime) {
        RMSDKLibrary.Record r = rec(record);
        expirationTime.longVal = r != null ? r.expirationTime : 0;
        return r != null ? SUCCESS : FAILED;
    }

    public static int record_getLastReadTime(long record, RMSDKWrapperCallbackParam lastReadTime) {
        RMSDKLibrary.Record r = rec(record);
        lastReadTime.longVal = r != null ? r.lastReadTime : 0;
        return r != null ? SUCCESS : FAILED;
    }

    // ---- workflows

    public static long activations_createWorkflow(MulticastDelegate delegate) {
        return handle(new Workflow(delegate));
    }

    public static void activations_startWorkflow(long flow, int step) {
        Workflow w = get(flow, Workflow.class);
        if (w != null) {
            // Asks for the Adobe ID and its password.
            w.delegate.invoke(Types.ACTIVATION_STATE.AS_USER_PASSWORD.ordinal(), 0, null, null);
        }
    }

    public static void activations_updateState(long flow, int step, RMSDKWrapperCallbackParam activationRecords,
                                               RMSDKWrapperCallbackParam computerName) {
        Workflow w = get(flow, Workflow.class);
        if (w == null) {
            return;
        }
        if (step == Types.ACTIVATION_USER_ACTION.AUA_CANCEL.getNumVal()) {
            w.delegate.invoke(Types.ACTIVATION_STATE.AS_FAILED.ordinal(), 0, null, null);
        } else if (activationRecords != null && activationRecords.objectVal instanceof Types.UserAuth) {
            RMSDKLibrary.activate(w.delegate, (Types.UserAuth) activationRecords.objectVal);
        }
    }

    public static void activations_releaseWorkflow(long flow) {
        handles.remove(flow);
    }

    public static int activations_getComputerActivationRecord(RMSDKWrapperCallbackParam strBuef) {
        strBuef.objectVal = RMSDKLibrary.activationRecord();
        return SUCCESS;
    }

    public static int activations_eraseComputerActivations() {
        return RMSDKLibrary.eraseActivations() ? SUCCESS : FAILED;
    }

    public static long fulfillment_createWorkflow(MulticastDelegate delegate) {
        return handle(new Workflow(delegate));
    }

    public static void fulfillment_startWorkflow(long state, int step, boolean lockCache, boolean toSubfolder) {
        Workflow w = get(state, Workflow.class);
        if (w != null) {
            // Asks for the ACSM and the user it is fulfilled for.
            w.delegate.invoke(Types.FULFILLMENT_STATE.FS_REQUEST_ACSM_DATA.getNumVal(), 0, null, null);
        }
    }

    public static void fulfillment_updateState(long state, int errorState, RMSDKWrapperCallbackParam param1,
                                               RMSDKWrapperCallbackParam param2) {
        Workflow w = get(state, Workflow.class);
        if (w == null || errorState != Types.FULFILLMENT_USER_ACTION.FUA_NEXT.getNumVal()) {
            return;
        }
        RMSDKLibrary.fulfill(w.delegate, param1 != null ? param1.getStringVal() : null,
                param2 != null ? param2.getStringVal() : null);
    }

    public static void fulfillment_releaseWorkflow(long state) {
        handles.remove(state);
    }

    public static long returnItem_createWorkflow(MulticastDelegate delegate) {
        return handle(new Workflow(delegate));
    }

    /**
     * The caller passes the workflow first and the record to return second.
     */
    public static void returnItem_startWorkflow(long itemToReturn, long state) {
        Workflow w = get(itemToReturn, Workflow.class);
        if (w != null) {
            RMSDKLibrary.returnItem(w.delegate, state);
        }
    }

    public static void returnItem_releaseWorkflow(long flow) {
        handles.remove(flow);
    }

    public static void rights_release(long rightsObject) {
    }

    // ---- readers

    /**
     * Opens the book at fileName. A record of the library opens only while its licence is in force.
     * The result goes to the handler: the reader handle, reader type, page count and natural size,
     * or the failure and its message.
     */
    public static int reader_create(String fileName, int type, AsyncResultHandler indexer) {
        RMSDKLibrary.Record record = RMSDKLibrary.recordByContent(fileName);
        String refusal = record != null ? RMSDKLibrary.refusal(record) : null;
        AsyncResult result;
        if (refusal != null) {
            Types.RET_CODE code = refusal.startsWith("E_LIC_LICENSE_EXPIRED") ? Types.RET_CODE.RET_RECORD_CORE_EXPIRED
                    : refusal.startsWith("E_ADEPT_CORE_USER_NOT_ACTIVATED") ? Types.RET_CODE.RET_RECORD_CORE_USER_NOT_ACTIVATED
                    : Types.RET_CODE.RET_RECORD_NO_INVALID_LICENSE;
            result = new AsyncResult(new RMSDKWrapperCallbackParam((long) code.getNumVal()), 0);
            result.addOutParam(new RMSDKWrapperCallbackParam(refusal));
        } else {
            try {
                RMSDKBook book = new RMSDKBook(new File(fileName));
                long h = nextHandle.incrementAndGet();
                Reader r = new Reader(h, book);
                handles.put(h, r);
                result = new AsyncResult(new RMSDKWrapperCallbackParam((long) SUCCESS), 0);
                result.addOutParam(new RMSDKWrapperCallbackParam(h));
                result.addOutParam(new RMSDKWrapperCallbackParam((long) Types.READER_TYPE.RMSDK.getNumVal()));
                result.addOutParam(new RMSDKWrapperCallbackParam((long) book.pageCount()));
                result.addOutParam(new RMSDKWrapperCallbackParam((long) r.width));
                result.addOutParam(new RMSDKWrapperCallbackParam((long) r.height));
            } catch (IOException e) {
                result = new AsyncResult(new RMSDKWrapperCallbackParam((long) FAILED), 0);
                result.addOutParam(new RMSDKWrapperCallbackParam("E_BAD_DOCUMENT " + e.getMessage()));
            }
        }
        indexer.handleAsyncResult(result);
        return SUCCESS;
    }

    public static int reader_setAsyncResultListener(AsyncMarker handler) {
        lastAsyncListener = handler;
        Reader newest = null;
        for (Object o : handles.values()) {
            if (o instanceof Reader && !((Reader) o).closed && (newest == null || ((Reader) o).handle > newest.handle)) {
                newest = (Reader) o;
            }
        }
        if (newest != null) {
            newest.listener = handler;
        }
        return SUCCESS;
    }

    public static void reader_close(long handle) {
        Reader r = get(handle, Reader.class);
        if (r != null) {
            r.closed = true;
            r.surface = null;
            handles.remove(handle);
        }
    }

    public static boolean reader_isValid(long reader) {
        return openReader(reader) != null;
    }

    public static int reader_isPasswordProtected(long reader) {
        return 0;
    }

    public static int reader_setWebView(long reader, WebView webView) {
        return FAILED;
    }

    public static int reader_getPageProgressionDirection(long reader) {
        return 0;
    }

    public static int reader_getPageCount(long reader) {
        return reader(reader).book.pageCount();
    }

    public static void reader_setSurface(long handle, Bitmap map) {
        reader(handle).surface = map;
    }

    public static void reader_setAutoRedrawState(long handle, boolean autoRedraw) {
        reader(handle).autoRedraw = autoRedraw;
    }

    public static boolean reader_getAutoRedrawState(long handle) {
        return reader(handle).autoRedraw;
    }

    public static void reader_resize(long handle, int width, int height) {
        Reader r = reader(handle);
        r.width = width;
        r.height = height;
    }

    public static void reader_setViewport(long reader, double left, double top, boolean paintEnabled, int fixed) {
        Reader r = openReader(reader);
        if (r == null) {
            return;
        }
        // Called with the viewport's width and height.
        r.width = (int) left;
        r.height = (int) top;
        r.layout(fixed);
        if (!r.laidOut) {
            r.laidOut = true;
            navigated(r);
        }
    }

    public static void reader_getNaturalSize(long reader, RMSDKWrapperCallbackParam width, RMSDKWrapperCallbackParam height) {
        Reader r = reader(reader);
        width.doubleVal = r.width;
        height.doubleVal = r.height;
    }

    /**
     * The reader passes its margins in the order top, right, bottom, left.
     */
    public static void reader_setMargins(long reader, double left, double top, double right, double bottom, int unit) {
        Reader r = openReader(reader);
        if (r != null) {
            r.margins = new float[] {(float) bottom, (float) left, (float) top, (float) right};
            r.layout(unit);
            if (r.laidOut) {
                navigated(r);
            }
        }
    }

    public static void reader_setFontSize(long reader, int fontSize, int overrideSpecifiedFontSize) {
        Reader r = openReader(reader);
        if (r != null && fontSize > 0) {
            r.fontSize = fontSize;
            r.layout(overrideSpecifiedFontSize);
            if (r.laidOut) {
                navigated(r);
            }
        }
    }

    public static void reader_setUnitsPerInch(long reader, double unitsPerInch) {
    }

    public static void reader_setPagingMode(long reader, int mode) {
    }

    public static void reader_setEnvironmentMatrix(long reader, Matrix matrix) {
    }

    public static void reader_setNavigationMatrix(long reader, Matrix matrix) {
    }

    public static boolean reader_getNavigationMatrix(long reader, Matrix outMatrix) {
        outMatrix.mData = new double[] {1, 0, 0, 1, 0, 0};
        return true;
    }

    public static void reader_showPageNumbers(long reader, boolean showPageNumbers) {
        Reader r = openReader(reader);
        if (r != null) {
            r.showPageNumbers = showPageNumbers;
        }
    }

    public static void reader_allowExternalLinks(long reader, boolean allowLinks) {
    }

    /**
     * Draws the current page with its highlights onto the surface, then reports the painted
     * surface to the reader.
     */
    public static void reader_paint(long reader, int leftBackRef, int topBackRef, int rightBackRef,
                                    int bottomBackRef, int heading) {
        Reader r = openReader(reader);
        if (r == null || r.surface == null || r.surface.isRecycled()) {
            return;
        }
        List<int[]> highlights = new ArrayList<>(r.list(Types.HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal()));
        highlights.addAll(r.list(Types.HIGHLIGHT_TYPE.HT_SELECTION.getNumVal()));
        r.lines = r.book.draw(r.surface, r.page, r.fontSize, r.margins, r.showPageNumbers, highlights);
        result(r, ReaderMessage.PAINTED_SURFACE);
    }

    // ---- navigation

    private static int go(long reader, int page) {
        Reader r = reader(reader);
        int target = Math.max(0, Math.min(page, r.book.pageCount() - 1));
        boolean moved = target != r.page;
        r.page = target;
        navigated(r);
        return moved ? 1 : 0;
    }

    public static int reader_nextPage(long reader) {
        return go(reader, reader(reader).page + 1);
    }

    public static int reader_prevPage(long reader) {
        return go(reader, reader(reader).page - 1);
    }

    public static int reader_firstPage(long reader) {
        return go(reader, 0);
    }

    public static int reader_isAtBeginning(long reader) {
        return reader(reader).page == 0 ? 1 : 0;
    }

    public static int reader_isAtEnd(long reader) {
        Reader r = reader(reader);
        return r.page >= r.book.pageCount() - 1 ? 1 : 0;
    }

    public static void reader_navigateToPagePosition(long reader, double position, int alignment) {
        reader(reader).requestedPage = (int) Math.floor(position);
        go(reader, (int) Math.floor(position));
    }

    public static void reader_navigateToLocation(long reader, long location, int indication) {
        Reader r = reader(reader);
        go(reader, r.book.pageOf(offset(location)));
    }

    public static void reader_navigateToBookmark(long reader, String bookmark) {
        Reader r = reader(reader);
        go(reader, r.book.pageOf(bookmarkOffset(bookmark)));
    }

    public static long reader_getScreenBeginning(long reader) {
        Reader r = reader(reader);
        return location(r.book, r.book.pageStart(r.page));
    }

    public static long reader_getScreenEnd(long reader) {
        Reader r = reader(reader);
        return location(r.book, r.book.pageEnd(r.page));
    }

    public static long reader_getDocStart(long reader) {
        return location(reader(reader).book, 0);
    }

    public static long reader_getDocEnd(long reader) {
        Reader r = reader(reader);
        return location(r.book, r.book.length());
    }

    public static long reader_getLocationByPosition(long reader, double position) {
        Reader r = openReader(reader);
        return r != null ? location(r.book, r.book.offsetOf(position)) : 0;
    }

    public static long reader_getLocationByBookmark(long reader, String bookmark) {
        Reader r = openReader(reader);
        return r != null && bookmark != null && bookmark.startsWith("rmsdk:offset=")
                ? location(r.book, bookmarkOffset(bookmark)) : 0;
    }

    private static int bookmarkOffset(String bookmark) {
        try {
            return Integer.parseInt(bookmark.substring("rmsdk:offset=".length()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static void reader_getPageNameByPosition(long reader, double position, RMSDKWrapperCallbackParam pageName) {
        pageName.objectVal = String.valueOf((int) Math.floor(position) + 1);
    }

    // ---- locations

    public static synchronized void location_addRef(long handle) {
        Location l = get(handle, Location.class);
        if (l != null) {
            l.references++;
        }
    }

    public static synchronized void location_release(long location) {
        Location l = get(location, Location.class);
        if (l != null && --l.references <= 0) {
            handles.remove(location);
        }
    }

    public static double location_getPagePosition(long location) {
        Location l = get(location, Location.class);
        return l != null ? l.book.positionOf(l.offset) : 0;
    }

    public static int location_compare(long location1, long location2, RMSDKWrapperCallbackParam returnByRef) {
        Location a = get(location1, Location.class), b = get(location2, Location.class);
        if (a == null || b == null) {
            return 1;
        }
        return Integer.compare(a.offset, b.offset);
    }

    public static void location_getBookmark(long handle, RMSDKWrapperCallbackParam bookmark) {
        Location l = get(handle, Location.class);
        bookmark.objectVal = l != null ? "rmsdk:offset=" + l.offset : null;
    }

    // ---- table of contents

    public static long reader_getNavigationItemRootByType(long reader, int tocType) {
        Reader r = reader(reader);
        if (tocType != 0 || r.book.toc.children.isEmpty()) {
            return 0;
        }
        return handle(new TocItem(r.book, r.book.toc));
    }

    public static int tocItem_getSubItemCount(long handle) {
        TocItem t = get(handle, TocItem.class);
        return t != null ? t.entry.children.size() : 0;
    }

    public static long tocItem_getSubItem(long handle, int internalId) {
        TocItem t = get(handle, TocItem.class);
        return t != null && internalId >= 0 && internalId < t.entry.children.size()
                ? handle(new TocItem(t.book, t.entry.children.get(internalId))) : 0;
    }

    public static long tocItem_getLocation(long handle) {
        TocItem t = get(handle, TocItem.class);
        return t != null ? location(t.book, t.entry.offset) : 0;
    }

    public static void tocItem_getTitle(long handle, RMSDKWrapperCallbackParam title) {
        TocItem t = get(handle, TocItem.class);
        title.objectVal = t == null ? "" : t.entry == t.book.toc
                ? t.book.metadata.getOrDefault("DC.title", "") : t.entry.title;
    }

    public static void tocItem_release(long handle) {
        handles.remove(handle);
    }

    // ---- text, highlights and selection

    public static int reader_getRangeText(long reader, long firstLocation, long secondLocation,
                                          RMSDKWrapperCallbackParam outText) {
        Reader r = reader(reader);
        outText.objectVal = r.book.range(offset(firstLocation), offset(secondLocation));
        return SUCCESS;
    }

    public static int reader_addHighlight(long reader, int listID, long from, long to) {
        Reader r = reader(reader);
        int a = offset(from), b = offset(to);
        List<int[]> list = r.list(listID);
        list.add(new int[] {Math.min(a, b), Math.max(a, b), listID == Types.HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal()
                ? 0x80FFEB3B : 0x600000FF});
        return list.size() - 1;
    }

    public static int reader_getHighlightCount(long reader, int listID) {
        return reader(reader).list(listID).size();
    }

    /**
     * The caller passes the highlight list first and the index in it second.
     */
    public static void reader_getHighlightRange(long reader, int indexToRead, int listId,
                                                RMSDKWrapperCallbackParam fromLocation, RMSDKWrapperCallbackParam toLocation) {
        Reader r = reader(reader);
        List<int[]> list = r.list(indexToRead);
        if (listId >= 0 && listId < list.size()) {
            fromLocation.longVal = location(r.book, list.get(listId)[0]);
            toLocation.longVal = location(r.book, list.get(listId)[1]);
        }
    }

    public static void reader_setHighlightColor(long reader, int listID, int highlightIndex, int newColor) {
        List<int[]> list = reader(reader).list(listID);
        if (highlightIndex >= 0 && highlightIndex < list.size()) {
            // Drawn translucently over the text.
            list.get(highlightIndex)[2] = (newColor & 0x00FFFFFF) | 0x80000000;
        }
    }

    public static void reader_removeHighlight(long reader, int listID, int index) {
        List<int[]> list = reader(reader).list(listID);
        if (index >= 0 && index < list.size()) {
            list.remove(index);
        }
    }

    public static void reader_removeAllHighlights(long reader, int locationId) {
        reader(reader).list(locationId).clear();
    }

    public static void reader_updateScreenAnnotations(long reader, ContentRange[] annotationLocationArray) {
        Reader r = reader(reader);
        r.list(Types.HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal()).clear();
        for (ContentRange range : annotationLocationArray) {
            reader_addHighlight(reader, Types.HIGHLIGHT_TYPE.HT_ANNOTATION.getNumVal(),
                    range.getStartLocation().getHandle(), range.getEndLocation().getHandle());
        }
    }

    private static RMSDKBook.Line lineAt(Reader r, double y) {
        for (RMSDKBook.Line line : r.lines) {
            if (y >= line.top && y < line.bottom) {
                return line;
            }
        }
        return null;
    }

    private static int offsetAt(Reader r, double x, double y) {
        RMSDKBook.Line line = lineAt(r, y);
        if (line == null) {
            return -1;
        }
        return line.offsetAt((float) x);
    }

    public static long reader_hitTest(long reader, double x, double y, int navigate) {
        Reader r = reader(reader);
        int offset = offsetAt(r, x, y);
        return offset < 0 ? 0 : location(r.book, offset);
    }

    /** The boxes of a range on the current page: left, top, right, bottom per line. */
    private static int[] boxes(Reader r, int from, int to) {
        List<Integer> values = new ArrayList<>();
        for (RMSDKBook.Line line : r.lines) {
            int a = Math.max(from, line.start), b = Math.min(to, line.end);
            if (a < b) {
                values.add((int) line.x(a));
                values.add((int) line.top);
                values.add((int) line.x(b));
                values.add((int) line.bottom);
            }
        }
        if (values.isEmpty()) {
            return new int[] {0, 0, 0, 0};
        }
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    private static int[] wordAt(Reader r, int offset) {
        CharSequence text = r.book.text;
        int start = offset, end = offset;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        return new int[] {start, Math.max(end, Math.min(offset + 1, text.length()))};
    }

    /**
     * Selects the word under the point and reports it with its boxes (WORD_SELECTED).
     */
    public static boolean reader_hitTestAndSelectText(long reader, double x, double y, int highlightControl,
                                                      RMSDKWrapperCallbackParam ir_selectedTextHandle,
                                                      RMSDKWrapperCallbackParam ir_locationHandle, boolean grabberDragged) {
        Reader r = reader(reader);
        int offset = offsetAt(r, x, y);
        if (offset < 0) {
            return false;
        }
        int[] word = wordAt(r, offset);
        List<int[]> selection = r.list(Types.HIGHLIGHT_TYPE.HT_SELECTION.getNumVal());
        selection.clear();
        selection.add(new int[] {word[0], word[1], 0x600000FF});
        result(r, ReaderMessage.WORD_SELECTED, location(r.book, word[0]), location(r.book, word[1]), boxes(r, word[0], word[1]));
        return true;
    }

    /**
     * Extends the selection from the fixed location to the point and reports the new range
     * (SELECTION_RANGE_AVAILABLE).
     */
    public static void reader_getBoxesByLocationUpdate(long reader, long location, double zoomLevel,
                                                       double perspective, boolean includeHyphens) {
        Reader r = reader(reader);
        int fixed = offset(location);
        int moving = offsetAt(r, zoomLevel, perspective);
        if (moving < 0) {
            return;
        }
        int from = Math.min(fixed, moving), to = Math.max(fixed, moving);
        List<int[]> selection = r.list(Types.HIGHLIGHT_TYPE.HT_SELECTION.getNumVal());
        selection.clear();
        selection.add(new int[] {from, to, 0x600000FF});
        result(r, ReaderMessage.SELECTION_RANGE_AVAILABLE, location(r.book, from), location(r.book, to), boxes(r, from, to));
    }

    public static boolean reader_getGrabberHandles(long reader, long fromLocation, long toLocation,
                                                   RMSDKWrapperCallbackParam retFromPoint, RMSDKWrapperCallbackParam retFromTop,
                                                   RMSDKWrapperCallbackParam retFromBottom, RMSDKWrapperCallbackParam retToPoint,
                                                   RMSDKWrapperCallbackParam retToTop, RMSDKWrapperCallbackParam retToBottom) {
        Reader r = reader(reader);
        int[] b = boxes(r, offset(fromLocation), offset(toLocation));
        retFromPoint.doubleVal = b[0];
        retFromTop.doubleVal = b[1];
        retFromBottom.doubleVal = b[3];
        retToPoint.doubleVal = b[b.length - 2];
        retToTop.doubleVal = b[b.length - 3];
        retToBottom.doubleVal = b[b.length - 1];
        return b.length > 4 || b[2] > 0;
    }

    /** Fills xMin, xMax, yMin, yMax of the range on the current page. */
    public static int reader_getRangeBox(long reader, long firstSelectedLocation, long secondSelectedLocation, double[] outBox) {
        Reader r = reader(reader);
        int[] b = boxes(r, offset(firstSelectedLocation), offset(secondSelectedLocation));
        double xMin = Double.MAX_VALUE, xMax = 0, yMin = Double.MAX_VALUE, yMax = 0;
        for (int i = 0; i < b.length; i += 4) {
            xMin = Math.min(xMin, b[i]);
            yMin = Math.min(yMin, b[i + 1]);
            xMax = Math.max(xMax, b[i + 2]);
            yMax = Math.max(yMax, b[i + 3]);
        }
        outBox[0] = xMin;
        outBox[1] = xMax;
        outBox[2] = yMin;
        outBox[3] = yMax;
        return xMax > 0 ? SUCCESS : FAILED;
    }

    // ---- search

    private static int find(String text, String query, int from, int to, int options) {
        boolean matchCase = (options & Types.SEARCH_FLAGS.SF_MATCH_CASE.getNumVal()) != 0;
        String haystack = matchCase ? text : text.toLowerCase(Locale.ROOT);
        String needle = matchCase ? query : query.toLowerCase(Locale.ROOT);
        int i = haystack.indexOf(needle, from);
        return i >= 0 && i + needle.length() <= to ? i : -1;
    }

    /**
     * Finds the first match in the range; with a range that ends before it starts, or ends where it
     * starts (the whole book), wraps round.
     */
    public static int reader_findText(long reader, long from, long to, int options, String inStr,
                                      RMSDKWrapperCallbackParam firstOutRange, RMSDKWrapperCallbackParam lastOutRange) {
        Reader r = reader(reader);
        if (inStr == null || inStr.isEmpty()) {
            return 0;
        }
        String text = r.book.text.toString();
        int a = offset(from), b = offset(to);
        int match = a < b ? find(text, inStr, a, b, options) : find(text, inStr, a, text.length(), options);
        if (match < 0 && a >= b) {
            match = find(text, inStr, 0, b, options);
        }
        if (match < 0) {
            return 0;
        }
        firstOutRange.longVal = location(r.book, match);
        lastOutRange.longVal = location(r.book, match + inStr.length());
        return 1;
    }

    public static int reader_findAllText(long reader, long from, long to, int options, String findString,
                                         RMSDKWrapperCallbackParam outResultList) {
        Reader r = reader(reader);
        List<SearchResult> results = new ArrayList<>();
        if (findString != null && !findString.isEmpty()) {
            String text = r.book.text.toString();
            int a = Math.min(offset(from), offset(to)), b = Math.max(offset(from), offset(to));
            for (int i = find(text, findString, a, b, options); i >= 0; i = find(text, findString, i + 1, b, options)) {
                results.add(new SearchResult(r.book, i, i + findString.length()));
            }
        }
        outResultList.longVal = handle(results);
        return results.size();
    }

    @SuppressWarnings("unchecked")
    public static int reader_getSearchListLength(long searchResultList) {
        List<SearchResult> list = get(searchResultList, List.class);
        return list != null ? list.size() : 0;
    }

    @SuppressWarnings("unchecked")
    public static long reader_getSearchResultByIndex(long searchResultList, int i) {
        List<SearchResult> list = get(searchResultList, List.class);
        return list != null && i >= 0 && i < list.size() ? handle(list.get(i)) : 0;
    }

    public static int reader_releaseSearchList(long searchResultList) {
        return handles.remove(searchResultList) != null ? SUCCESS : FAILED;
    }

    public static int reader_releaseSearchResult(long searchResult) {
        return handles.remove(searchResult) != null ? SUCCESS : FAILED;
    }

    public static String reader_getSearchResultContext(long searchResult) {
        SearchResult s = get(searchResult, SearchResult.class);
        return s != null ? s.context : "";
    }

    public static int reader_getSearchResultPageNumber(long resultHandle) {
        SearchResult s = get(resultHandle, SearchResult.class);
        return s != null ? s.book.pageOf(s.start) + 1 : 0;
    }

    public static int reader_getSearchResultMatchIndex(long searchResult) {
        SearchResult s = get(searchResult, SearchResult.class);
        return s != null ? s.matchIndex : 0;
    }

    public static int reader_getSearchResultMatchLength(long searchResult) {
        SearchResult s = get(searchResult, SearchResult.class);
        return s != null ? s.end - s.start : 0;
    }

    /** Shows the page of the result with the match selected. */
    public static int reader_selectSearchResult(long reader, long searchResult) {
        Reader r = reader(reader);
        SearchResult s = get(searchResult, SearchResult.class);
        if (s == null) {
            return FAILED;
        }
        go(reader, r.book.pageOf(s.start));
        r.list(Types.HIGHLIGHT_TYPE.HT_SELECTION.getNumVal()).add(new int[] {s.start, s.end, 0x600000FF});
        return SUCCESS;
    }

    // ---- content iterators: a step is a word

    public static long reader_getContentIterator(long reader, long initialPosition) {
        Reader r = reader(reader);
        return handle(new Iterator(r.book, offset(initialPosition)));
    }

    public static void ci_moveNext(long iterator) {
        Iterator it = get(iterator, Iterator.class);
        if (it != null) {
            CharSequence t = it.book.text;
            while (it.offset < t.length() && !Character.isWhitespace(t.charAt(it.offset))) it.offset++;
            while (it.offset < t.length() && Character.isWhitespace(t.charAt(it.offset))) it.offset++;
        }
    }

    public static void ci_movePrevious(long iterator) {
        Iterator it = get(iterator, Iterator.class);
        if (it != null) {
            CharSequence t = it.book.text;
            while (it.offset > 0 && Character.isWhitespace(t.charAt(it.offset - 1))) it.offset--;
            while (it.offset > 0 && !Character.isWhitespace(t.charAt(it.offset - 1))) it.offset--;
        }
    }

    public static long ci_getCurrentPosition(long iterator) {
        Iterator it = get(iterator, Iterator.class);
        return it != null ? location(it.book, it.offset) : 0;
    }

    public static void ci_release(long iterator) {
        handles.remove(iterator);
    }

    // ---- input events and page info

    public static long events_createMouseEvent(int type, int x, int y, int button, int mods) {
        return handle(new int[] {type, x, y, button, mods});
    }

    /** Mouse events have nothing to act on in a plain text page. */
    public static void reader_handleEvent(long reader, long event) {
        reader(reader);
    }

    public static void events_releaseEvent(long event) {
        handles.remove(event);
    }

    public static void cpi_addRef(long cpi) {
    }

    public static void cpi_release(long cpi) {
    }

    public static int cpi_getTotalPageCount(long pagesParam) {
        Reader r = openReader(pagesParam);
        return r != null ? r.book.pageCount() : 0;
    }
}
