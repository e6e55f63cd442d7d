/*
 * Hands a lent title to the reader library for fulfillment and then records it as stored on the
 * device. The constructor looks up local file paths for the document in MediaStore; run() uses
 * them if the first path exists, otherwise it downloads an ACSM file with AcsmDownloadTask, using
 * the given format's id or first resolving a fulfillable format with DownloadFormatResolver.
 * fulfillLocally passes the first path to the ReaderFacade, whose listener maps download and
 * licence progress onto this operation; when the pass hash is requested the local files are
 * deleted and an OnDeviceStorage record is inserted. onStored then updates the topic registry and
 * resolves the operation with the path.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.content.Context;
import android.util.Log;

import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.interfaces.FulfillmentListener;
import de.lorbevex.ekz.onleihe.interfaces.FulfillmentRequest;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.utils.DownloadType;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.MediaStore;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.SettledPromise;

import java.io.File;

import org.jdeferred.Promise;

public class LocalFulfillOperation extends MediaOperationQueue.MediaOperation<String> {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.services.d";
    private final Context mContext;
    private final ReaderFacade downloadClient;
    private final OnDeviceStorage mOnDeviceStorage;
    private final TopicRegistry topicRegistry;
    private final DownloadService2 apiClient;
    private final DownloadFormat format;
    private final boolean offline;
    /**
     * Looked up once at construction; may be null or empty when nothing is stored for the
     * document.
     */
    private String[] localFiles;

    public LocalFulfillOperation(final Context context, final CurrentLibrary currentLibrary, final MobileSearchEntry searchEntry,
                                 final ReaderFacade downloadClient, final DownloadService2 apiClient,
                                 final OnDeviceStorage localDataStore, final TopicRegistry topicRegistry, DownloadFormat format, boolean offline) {
        super(currentLibrary, searchEntry);
        this.mContext = context;
        this.downloadClient = downloadClient;
        this.mOnDeviceStorage = localDataStore;
        this.topicRegistry = topicRegistry;
        this.apiClient = apiClient;
        this.format = format;
        this.offline = offline;

        MediaStore mediaStore = MediaStore.getInstance(PreferenceStore.create(mContext));
        localFiles = mediaStore.getFilePaths(searchEntry.documentId);
    }

    public boolean isOffline() {
        return offline;
    }

    @Override
    protected void run() {
        // Only the first path is checked for existence; the other paths are passed on unchecked.
        final String possibleLocalPath = localFiles != null && localFiles.length > 0 ? localFiles[0] : null;
        Promise<String[], Throwable, Float> chain = null;
        if (localFiles != null && fileExists(possibleLocalPath)) {
            chain = SettledPromise.resolved(localFiles);
        } else {
            // Without a usable local file the download path runs, and it resolves with the
            // downloaded paths.
            chain = fetchDownloadFormat();
        }
        // Failures of the lookup or download end the operation before fulfillLocally is reached.
        chain
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure)
                .done((org.jdeferred.DoneCallback<String[]>) this::fulfillLocally);
    }

    private void fulfillLocally(String[] paths) {
        // A download that resolves with no paths is reported as NoLocalFileException instead of
        // being passed to the reader.
        if (paths == null || paths.length == 0) {
            Log.e(TAG, "No local file to fulfill.");
            onFailure(new NoLocalFileException());
            return;
        }

        try {
            // Fulfillment always works on the first path, together with the library ids, the
            // lending id and the document id.
            downloadClient.startFulfillment(paths[0], library.cid, library.lid, entry.status.lendingId, entry.documentId, new FulfillmentListener() {
                @Override
                public void onActivationCheck() {
                }

                @Override
                public void onRequestPassHash() {
                    // remove the local files, then record the title as stored on the device
                    for (String p : paths) {
                        // Deletion failures are ignored, and storeOnDevice still records paths[0]
                        // as the file path.
                        File file = new File(p);
                        if (file.exists()) {
                            if (file.delete()) {
                                Log.i(TAG, "File '" + file + "' deleted successfully.");
                            }
                        }
                    }
                    storeOnDevice(paths);
                }

                @Override
                public void onFulfillmentError(String s) {
                    LocalFulfillOperation.this.onFailure(new FulfillException(s));
                }

                @Override
                public void onDownloadStart() {

                }

                @Override
                public void onDownloadProgress(DownloadType downloadType, double v) {
                    // Download and WriteLicence are both non-zero stages, so both map into the
                    // 0.125 to 1 band of reportFulfillProgress; any other download type reports
                    // nothing.
                    switch (downloadType) {
                        case Download:
                            reportFulfillProgress(1, (float) v);
                            break;
                        case WriteLicence:
                            reportFulfillProgress(2, (float) v);
                            break;
                    }

                }

                @Override
                public void onDownloadEnd() {

                }

                @Override
                public void onFulfilled(String filename, FulfillmentRequest fulfillmentRequest) {
                }
            });

        } catch (LibraryException e) {
            onFailure(e);
        }
    }

    /**
     * Expects a non-empty array, which fulfillLocally guarantees. Metadata is only built when a
     * format was given; otherwise insert gets null.
     */
    void storeOnDevice(String[] paths) {
        final String file = paths[0];
        OnDeviceStorage.OnDeviceMetaData metaData = null;
        if (format != null) {
            metaData = new OnDeviceStorage.OnDeviceMetaData();
            metaData.setDownloadFormatTypeId(this.format.type.id);
            metaData.setFilePath(file);
        }
        // The insert is asynchronous; the operation only succeeds after the item is stored, and an
        // insert failure fails the operation.
        mOnDeviceStorage.insert(library.cid, library.lid, entry, metaData)
                .done((org.jdeferred.DoneCallback<OnDeviceStorage.OnDeviceItem>) item -> onStored(file, item))
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);
    }

    private void onStored(String path, OnDeviceStorage.OnDeviceItem item) {
        // Notifies observers of on-device titles and invalidates the OnDevice topic so its list
        // reloads with the new item.
        topicRegistry.notifyUpdateOnDeviceTitle();
        topicRegistry.invalidate(SearchRequest.TopicEnum.OnDevice);
        onSuccess(path);
    }

    private Promise<String[], Throwable, Float> fetchDownloadFormat() {
        if (format != null) {
            // asFuture with execute true runs the download task inline, outside the queue, and its
            // progress and result come back through the returned promise.
            return asFuture(new AcsmDownloadTask(mContext, apiClient, library, entry, format.id), true);
        } else {
            // Without a known format, a fulfillable one is resolved first and its id is piped into
            // the download.
            return asFuture(new DownloadFormatResolver(mContext, apiClient, library, entry, DownloadFormatResolver.selectFulfillable), true)
                    .then((org.jdeferred.DonePipe<DownloadFormat, String[], Throwable, Float>) this::startDownload);
        }
    }

    private Promise startDownload(DownloadFormat format) {
        return asFuture(new AcsmDownloadTask(mContext, apiClient, library, entry, format.id), true);
    }

    void reportFulfillProgress(int stage, float progress) {
        // stage 0 fills the first eighth of the progress, every later stage the rest
        if (stage != 0) {
            // For stage 1 at progress 0.5 this gives 0.5 * 0.875 + 0.125 = 0.5625; stage 0 at 0.5
            // gives 0.0625.
            setProgress(progress * 0.875f + 0.125f);
        } else {
            setProgress(progress * 0.125f);
        }

    }

    private boolean fileExists(String localFile) {
        // A null path counts as missing.
        return localFile != null && new File(localFile).exists();
    }


    /**
     * Carries the error text the reader library reports through onFulfillmentError.
     */
    public static class FulfillException extends Exception {
        FulfillException(String message) {
            super(message);
        }
    }

    /**
     * Raised when a download resolves without any file path.
     */
    public static class NoLocalFileException extends Exception {
        NoLocalFileException() {
        }
    }
}
