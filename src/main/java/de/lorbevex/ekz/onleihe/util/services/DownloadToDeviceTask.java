package de.lorbevex.ekz.onleihe.util.services;

import a.ab;
import a.w;
import a.z;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import b.l;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Book_Factory;

import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.DownloadLinkResponse;
import de.lorbevex.ekz.onleihe.exception.OnleiheException;
import de.lorbevex.ekz.onleihe.model.DownloadLink;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage.OnDeviceItem;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage.OnDeviceMetaData;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.BookEventHandler;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.a.b.d;
import org.a.n;

/**
 * Downloads the file behind the title's first download link, opens it as a Care_Book, then records
 * it in OnDeviceStorage. The value handed on at the end is the local file path.
 */
public class DownloadToDeviceTask extends MediaOperationService.MediaOperation<String> {

    public static final String TAG = DownloadToDeviceTask.class.getName();
    final Context mContext;
    private final OnDeviceStorage mOnDeviceStorage;
    private final DownloadService2 downloadService;
    private final TopicRegistry topicRegistry;
    private final DownloadFormat downloadFormat;
    private final DummyService bookHandler;
    private Care_Book careBook;

    public DownloadToDeviceTask(Context mContext, DownloadService2 downloadService, OnDeviceStorage mOnDeviceStorage, TopicRegistry topicRegistry, CurrentLibrary library, MobileSearchEntry entry, DownloadFormat downloadFormat, DummyService bookHandler) {
        super(library, entry);
        this.mContext = mContext;
        this.mOnDeviceStorage = mOnDeviceStorage;
        this.topicRegistry = topicRegistry;
        this.downloadService = downloadService;
        this.downloadFormat = downloadFormat;
        this.bookHandler = bookHandler;
    }

    @Override
    protected void run() {

        // Each step feeds the next. The path written by downloadLcplFile is the one openBook
        // opens, and insertOnDeviceItem stores that same path, so the steps cannot be reordered.
        requestDownloadLink()
                .a(response -> { return downloadLcplFile(response); })
                .a(path -> { return openBook(path); })
                .a(path -> { return insertOnDeviceItem(path); })
                .a((org.a.e<String>) this::onSuccess)
                .a((Throwable throwable) -> onFailure(throwable));
    }

    private n<DownloadLinkResponse, Throwable, Void> requestDownloadLink() {
        DownloadLinkRequest request = new DownloadLinkRequest();
        // The request is built from the current library, the chosen format and the context's
        // language code.
        request.cid = library.cid;
        request.downloadFormatId = downloadFormat.id;

        request.lang = TaskRunner.getLanguageCode(mContext);
        return TaskRunner.submit(downloadService.download(request));
    }

    private n<String, Throwable, Void> downloadLcplFile(DownloadLinkResponse response) {
        final d<String, Throwable, Void> deferred = new d<>();
        // A count of 0 or less fails with NoDownloadLinkException. Only parts.get(0) is fetched,
        // even when count is greater than 1.
        if (response.count > 0) {
            DownloadLink link = response.parts.get(0);
            final z request =
                    new z.a_2()
                            .aeQ()
                            .ga(link.url)
                            .V("Accept", "application/json")
                            .aeR();
            // File name example: documentId 123, lendingId 456 and partNo 2 give
            // "<dir>/123-456-2.lcpl". With no partNo it is "<dir>/123-456.lcpl". The same document
            // and lending id reuse the name, and FileOutputStream truncates an existing file.
            final StringBuilder sb = new StringBuilder(getDocumentsDirectory());
            sb.append("/").append(entry.documentId)
                    .append("-").append(entry.status.lendingId);
            if (link.partNo != null) {
                sb.append("-").append(link.partNo);
            }
            sb.append(".lcpl");
            final String lcplPath = sb.toString();
            // A network failure and a failed write both surface to the caller as an IOException.
            new w.a_2().aeH().a(request).a(new a.f() {
                @Override
                public void a(a.e call, IOException e) {
                    deferred.bj(e);
                }

                @Override
                public void a(a.e call, ab response) {
                    try {
                        b.d sink = l.c(l.a(new FileOutputStream(lcplPath)));
                        sink.b(response.aeU().afa());
                        sink.close();
                        deferred.bi(lcplPath);
                    } catch (IOException e) {
                        deferred.bj(e);
                    }
                }
            });

        } else {
            deferred.bj(new NoDownloadLinkException());
        }
        return deferred;

    }

    /**
     * Returns "<storage>/lcpl". Internal files are used when the preference is set, otherwise the
     * external app directory. Once the fallback to internal storage happens, the preference keeps
     * every later call on internal storage.
     */
    private String getDocumentsDirectory() {
        final Context appContext = mContext.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(
                "Shared_Preferences", Context.MODE_PRIVATE);

        File storageDir = null;
        // check if internal storage should be used
        if (prefs.getBoolean("useInternalStorage", false) == true) {
            storageDir = appContext.getFilesDir();
        } else {
            // otherwise use external storage
            storageDir = appContext.getExternalFilesDir(null);
        }

        if (storageDir == null) {
            // getExternalFilesDir returned null, fall back to internal storage
            // and remember that for later calls
            prefs.edit().putBoolean("useInternalStorage", true).apply();

            storageDir = appContext.getFilesDir();
        }
        File rmsdkDir = new File(storageDir.getAbsolutePath() + "/lcpl");

        // create the directory, if necessary
        if (!rmsdkDir.exists()) {
            // A failed mkdirs is only logged. The path is still returned, so the later
            // FileOutputStream throws and the download fails with that IOException.
            if (!rmsdkDir.mkdirs()) {
                Log.d(TAG,
                        "RMSDK Documents storage directory could not be created.");
            }
        }
        return rmsdkDir.getAbsolutePath();
    }

    /**
     * This step needs a FragmentActivity and fails at once without one. The path is passed on only
     * from markOpened, not when openFile returns.
     */
    private n<String, Throwable, Float> openBook(final String path) {
        final d<String, Throwable, Float> deferred = new d<>();

        final android.support.v4.app.h activity = UiUtils.getFragmentActivity(mContext);
        if (activity == null) {
            deferred.bj(new Exception("No activity found."));
            return deferred;
        }

        // getBook reads this field, so any callback arriving before NewBook returns sees null.
        careBook =
                Care_Book_Factory.NewBook(path, activity, new BookEventHandler(deferred, bookHandler, new BookEventHandler.BookHost() {
                    @Override
                    public Care_Book getBook() {
                        return careBook;
                    }

                    @Override
                    public void markOpened() {
                        deferred.bi(path);
                    }

                    @Override
                    public void setDownloadProgress(float progress) {
                        // Progress of 1 or more is reported as -1, the same value ReturnEarlyTask
                        // sets before opening.
                        DownloadToDeviceTask.this.setProgress(progress < 1f ? progress : -1f);
                    }
                }));
        if (careBook != null) {
            // This call differs from the one in ReturnEarlyTask only in the third argument, true
            // here and false there.
            careBook.openFile(null, null, true, false);
        } else {
            deferred.bj(new OnleiheException("Initialising download of tea media failed."));
        }
        return deferred;
    }

    /**
     * Stores the format type id and file path under the library's cid and lid. The path goes on
     * only after the insert succeeds.
     */
    private n<String, Throwable, Void> insertOnDeviceItem(final String path) {
        final OnDeviceMetaData metaData = new OnDeviceMetaData();
        metaData.setDownloadFormatTypeId(downloadFormat.type.id);
        metaData.setFilePath(path);
        final d<String, Throwable, Void> deferred = new d<>();
        mOnDeviceStorage.insert(library.cid, library.lid, entry, metaData)
                .a((OnDeviceItem item) ->
                        finishDownload(deferred, path, item))
                .a((Throwable ex) -> deferred.bj(ex));
        return deferred;
    }

    /**
     * Topics are notified and the OnDevice topic invalidated before the path is passed on, so
     * anything reacting to the result sees the new item.
     */
    private void finishDownload(d<String, Throwable, Void> deferred, String path, final OnDeviceItem item) {
        topicRegistry.notifyUpdateOnDeviceTitle();
        topicRegistry.invalidate(SearchRequest.TopicEnum.OnDevice);
        deferred.bi(path);
    }


}
