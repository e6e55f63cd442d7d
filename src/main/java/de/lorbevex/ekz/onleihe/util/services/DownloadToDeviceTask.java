/*
 * Downloads a lent title to the device in four chained asynchronous steps. First it asks the
 * download service for a link in the chosen format, then saves the first link's response to a
 * .lcpl file in app storage with OkHttp, then opens that file through Care_Book so the book SDK
 * fetches the content while reporting progress, and finally stores the file path in on-device
 * storage. Each step resolves with the value the next step needs, and a rejection at any step
 * skips the rest and reaches onFailure. The careBook field is shared with the event host created
 * in openBook, which reads it back through getBook.
 */
package de.lorbevex.ekz.onleihe.util.services;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okio.Okio;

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

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Promise;

public class DownloadToDeviceTask extends MediaOperationQueue.MediaOperation<String> {

    public static final String TAG = DownloadToDeviceTask.class.getName();
    final Context mContext;
    private final OnDeviceStorage mOnDeviceStorage;
    private final DownloadService2 downloadService;
    private final TopicRegistry topicRegistry;
    private final DownloadFormat downloadFormat;
    private final DummyService bookHandler;
    /**
     * Assigned from Care_Book_Factory.NewBook in openBook; the host's getBook reads this field at
     * call time, so it sees the book only once NewBook has returned.
     */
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

        // Each then runs only after the previous promise resolves, so the link is fetched, the
        // file written, the book opened and the item stored strictly in that order; the same path
        // string flows from downloadLcplFile to onSuccess.
        requestDownloadLink()
                .then((org.jdeferred.DonePipe<DownloadLinkResponse, String, Throwable, Void>) response -> { return downloadLcplFile(response); })
                .then((org.jdeferred.DonePipe<String, String, Throwable, Float>) path -> { return openBook(path); })
                .then((org.jdeferred.DonePipe<String, String, Throwable, Void>) path -> { return insertOnDeviceItem(path); })
                .done((org.jdeferred.DoneCallback<String>) this::onSuccess)
                .fail((Throwable throwable) -> onFailure(throwable));
    }

    /**
     * Builds the link request from the library's cid, the format id and the device language code,
     * and hands the service call to TaskRunner.submit, whose promise feeds downloadLcplFile.
     */
    private Promise<DownloadLinkResponse, Throwable, Void> requestDownloadLink() {
        DownloadLinkRequest request = new DownloadLinkRequest();
        request.cid = library.cid;
        request.downloadFormatId = downloadFormat.id;

        request.lang = TaskRunner.getLanguageCode(mContext);
        return TaskRunner.submit(downloadService.download(request));
    }

    private Promise<String, Throwable, Void> downloadLcplFile(DownloadLinkResponse response) {
        final DeferredObject<String, Throwable, Void> deferred = new DeferredObject<>();
        // Only the first entry of parts is downloaded; a response with count 0 or less rejects
        // straight away with NoDownloadLinkException.
        if (response.count > 0) {
            DownloadLink link = response.parts.get(0);
            final Request request =
                    new Request.Builder()
                            .get()
                            .url(link.url)
                            .header("Accept", "application/json")
                            .build();
            // File name is documentId-lendingId[-partNo].lcpl in the lcpl directory, e.g.
            // documentId 123, lendingId 45 and partNo 2 give ".../lcpl/123-45-2.lcpl", and without
            // a part number ".../lcpl/123-45.lcpl"; a repeat download for the same lending writes
            // over the same file.
            final StringBuilder sb = new StringBuilder(getDocumentsDirectory());
            sb.append("/").append(entry.documentId)
                    .append("-").append(entry.status.lendingId);
            if (link.partNo != null) {
                sb.append("-").append(link.partNo);
            }
            sb.append(".lcpl");
            final String lcplPath = sb.toString();
            // enqueue returns at once and runs the callbacks on OkHttp's own threads, so the
            // deferred is settled off the calling thread, after this method has returned.
            new OkHttpClient.Builder().build().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    deferred.reject(e);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    try {
                        // Non-2xx status codes go through the same catch as network and file
                        // errors, so every failure ends as a rejection with an IOException.
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected HTTP status " + response.code());
                        }
                        // try-with-resources closes the file sink even when writeAll throws.
                        try (okio.BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(lcplPath)))) {
                            sink.writeAll(response.body().source());
                        }
                        deferred.resolve(lcplPath);
                    } catch (IOException e) {
                        deferred.reject(e);
                    } finally {
                        // The response is closed on every path, success or failure, which releases
                        // its connection.
                        response.close();
                    }
                }
            });

        } else {
            deferred.reject(new NoDownloadLinkException());
        }
        return deferred;

    }

    /**
     * Picks internal files storage when the "useInternalStorage" preference is set, otherwise the
     * app's external files directory. If the external directory is null, it falls back to internal
     * storage and saves the preference, so later calls take the internal path straight away. It
     * returns the absolute path of an "lcpl" subdirectory there. A failed mkdirs is only logged,
     * so the path is still returned and the later FileOutputStream fails, which rejects the
     * download.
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
            if (!rmsdkDir.mkdirs()) {
                Log.d(TAG,
                        "RMSDK Documents storage directory could not be created.");
            }
        }
        return rmsdkDir.getAbsolutePath();
    }

    /**
     * Needs a FragmentActivity from the context, otherwise it rejects at once. The
     * BookEventHandler gets this deferred, and the host resolves it with the file path when the
     * book reports it has been opened. Progress below 1 is passed on as is, and 1 or more is
     * reported as -1.
     */
    private Promise<String, Throwable, Float> openBook(final String path) {
        final DeferredObject<String, Throwable, Float> deferred = new DeferredObject<>();

        final android.support.v4.app.FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
        if (activity == null) {
            deferred.reject(new Exception("No activity found."));
            return deferred;
        }

        careBook =
                Care_Book_Factory.NewBook(path, activity, new BookEventHandler(deferred, bookHandler, new BookEventHandler.BookHost() {
                    @Override
                    public Care_Book getBook() {
                        return careBook;
                    }

                    @Override
                    public void markOpened() {
                        deferred.resolve(path);
                    }

                    @Override
                    public void setDownloadProgress(float progress) {
                        DownloadToDeviceTask.this.setProgress(progress < 1f ? progress : -1f);
                    }
                }));
        if (careBook != null) {
            // Opening starts only after NewBook has returned and careBook is set; here the third
            // argument is true, while ReturnEarlyTask passes false.
            careBook.openFile(null, null, true, false);
        } else {
            deferred.reject(new OnleiheException("Initialising download of tea media failed."));
        }
        return deferred;
    }

    /**
     * Saves the format type id and file path as metadata for this library's cid and lid and the
     * entry; a storage failure rejects with that storage error.
     */
    private Promise<String, Throwable, Void> insertOnDeviceItem(final String path) {
        final OnDeviceMetaData metaData = new OnDeviceMetaData();
        metaData.setDownloadFormatTypeId(downloadFormat.type.id);
        metaData.setFilePath(path);
        final DeferredObject<String, Throwable, Void> deferred = new DeferredObject<>();
        mOnDeviceStorage.insert(library.cid, library.lid, entry, metaData)
                .done((OnDeviceItem item) ->
                        finishDownload(deferred, path, item))
                .fail((Throwable ex) -> deferred.reject(ex));
        return deferred;
    }

    /**
     * The on-device title update is announced and the OnDevice topic invalidated before the
     * deferred resolves, so this happens before onSuccess runs.
     */
    private void finishDownload(DeferredObject<String, Throwable, Void> deferred, String path, final OnDeviceItem item) {
        topicRegistry.notifyUpdateOnDeviceTitle();
        topicRegistry.invalidate(SearchRequest.TopicEnum.OnDevice);
        deferred.resolve(path);
    }


}
