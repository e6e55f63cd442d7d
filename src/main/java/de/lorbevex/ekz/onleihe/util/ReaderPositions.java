/*
 * Converts reader positions to page numbers and to and from a storable form. resolvePage answers
 * at once when it can, and otherwise asks the book to convert a CFI to a page on the main thread.
 * That result is written into the position and kept in a process-wide cache, which later lookups
 * with useCache search by idref and content CFI. toStorage and fromStorage map each of the three
 * position types to TeaReaderPositionStorage fields, keyed by the type's enum name.
 */
package de.lorbevex.ekz.onleihe.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norveren.care_android_sdk.CFI2Page_Callback;
import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_CFI;
import com.norveren.care_android_sdk.Care_Position;

import de.lorbevex.ekz.onleihe.model.local.TeaReaderPositionStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReaderPositions {

    protected static final String TAG = "de.lorbevex.ekz.onleihe.util.v";
    /**
     * Static and synchronized; entries hold no book, so they stay until clearCache is called.
     */
    private static List<Care_Position> cachedPositions = Collections.synchronizedList(new ArrayList<>());

    public interface PageCallback {

        void onResult(int page);
    }

    /**
     * Skips the cache and the conversion entirely and reports the page already stored on the
     * position.
     */
    public static void resolvePage(Care_Book book, Care_Position position, PageCallback cb) {
        resolvePage(book, position, cb, false);
    }

    /**
     * The callback runs synchronously for a null position (-1), a cache hit, a position without a
     * CFI (a PDF page: its page is returned as is) or useCache false. On a cache miss it runs
     * later on the main thread.
     */
    public static void resolvePage(Care_Book book, Care_Position position, PageCallback cb, boolean useCache) {
        if (position != null) {
            if (useCache && position.getCFI() != null) {
                Care_Position cached = findCachedPosition(position);
                if (cached != null) {
                    cb.onResult(cached.getPage());
                } else {
                    // the page conversion is run on the main thread
                    new Handler(Looper.getMainLooper()).post(() -> convertToPage(book, position, cb));
                }
            } else {
                cb.onResult(position.getPage());
            }
        } else {
            Log.e(TAG, "getPage: carePosition is null");
            cb.onResult(-1);
        }
    }

    private static void convertToPage(Care_Book book, Care_Position position, PageCallback cb) {
        // The Done callback mutates the caller's position by setting its page, adds that same
        // object to the cache and then reports the page. Positions added here always have a CFI,
        // which findCachedPosition relies on.
        book.convertCFIToPage(position.getCFI(), new CFI2Page_Callback() {

            @Override
            public void Done(int i) {
                position.setPage(i);
                cachedPositions.add(position);
                cb.onResult(i);
            }
        });
    }

    /**
     * type is always filled in. Only the fields belonging to that type are set, and a type outside
     * the three cases yields null.
     */
    public static TeaReaderPositionStorage toStorage(Care_Position position) {
        if (position != null) {
            TeaReaderPositionStorage storage = new TeaReaderPositionStorage();
            storage.type = position.getType().name();
            switch (position.getType()) {
                case CFI:
                    storage.idref = position.getCFI().getIdref();
                    storage.contentcfi = position.getCFI().getContentCFI();
                    return storage;
                case PAGE:
                    storage.page = position.getPage();
                    return storage;
                case EPUB_URL:
                    storage.url = position.getUrl();
                    storage.href = position.getHref();
                    return storage;
            }
        }
        return null;
    }

    /**
     * Matches the stored type string against the enum names written by toStorage; a null storage
     * or an unrecognised type gives null.
     */
    public static Care_Position fromStorage(TeaReaderPositionStorage storage) {
        if (storage != null) {
            if (Care_Position.TYPE.CFI.name().equals(storage.type)) {
                return new Care_Position(new Care_CFI(storage.idref, storage.contentcfi));
            } else if (Care_Position.TYPE.PAGE.name().equals(storage.type)) {
                return new Care_Position(storage.page);
            } else if (Care_Position.TYPE.EPUB_URL.name().equals(storage.type)) {
                return new Care_Position(storage.url, storage.href);
            }
        }
        return null;
    }

    /**
     * Both idref and content CFI must match. A cached entry whose page is -1 counts as unresolved
     * and is skipped, so the search goes on to later entries.
     */
    private static Care_Position findCachedPosition(Care_Position position) {
        if (position != null && position.getCFI() != null) {
            synchronized (cachedPositions) {
                for (Care_Position cached : cachedPositions) {
                    if (cached.getCFI().getContentCFI().equals(position.getCFI().getContentCFI())
                            && cached.getCFI().getIdref().equals(position.getCFI().getIdref())) {
                        if (cached.getPage() != -1) {
                            return cached;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static void clearCache() {
        cachedPositions.clear();
    }
}
