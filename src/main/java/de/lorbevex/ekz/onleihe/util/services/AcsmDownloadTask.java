/*
 * Fetches the ACSM files for a borrowed title and stores them in the reader's documents directory.
 * requestDownloadLink asks the backend for the download links of one format. run then goes through
 * downloadParts and downloadAllParts, which start one HTTP download per listed part, each written
 * to its own file by downloadToFile. When every part has finished, the base class gets the array
 * of local file paths; the first part failure rejects instead. fetchPartUrl uses the same backend
 * request but only returns the URL of the first part, without downloading anything.
 */
package de.lorbevex.ekz.onleihe.util.services;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.Context;

import okio.Okio;

import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.response.DownloadLinkResponse;
import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.model.DownloadLink;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.TaskRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jdeferred.Promise;

public class AcsmDownloadTask extends MediaOperationQueue.MediaOperation<String[]> {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.services.a";

    final Context mContext;
    private final DownloadService2 backendService;
    private final String formatId;

    public AcsmDownloadTask(Context context, DownloadService2 backendService,
                            CurrentLibrary currentLibrary, MobileSearchEntry searchEntry, String formatId) {
        super(currentLibrary, searchEntry);
        this.mContext = context;
        this.backendService = backendService;
        this.formatId = formatId;
    }

    /**
     * Resolves with the URL of the first listed part and rejects with the backend call's error;
     * the response is assumed to hold at least one part.
     */
    public Promise<String, Throwable, Void> fetchPartUrl() {
        final org.jdeferred.impl.DeferredObject<String, Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<>();
        requestDownloadLink(formatId).then((org.jdeferred.DonePipe<DownloadLinkResponse, String, Throwable, Void>) response -> completeWithFirstUrl(deferred, response))
                .fail((org.jdeferred.FailCallback<Throwable>) deferred::reject);
        return deferred;
    }

    private static Promise completeWithFirstUrl(
            org.jdeferred.impl.DeferredObject<String, Throwable, Void> deferred, DownloadLinkResponse response) {
        return deferred.resolve(response.parts.get(0).url);
    }

    /**
     * Hands the final path array to the base class's onSuccess, or the first error to onFailure.
     */
    @Override
    protected void run() {
        downloadParts()
                .done((org.jdeferred.DoneCallback<String[]>) this::onSuccess)
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);
    }

    /**
     * Chains three steps: the link request, the parallel part downloads, then collectResults,
     * which turns the combined results into a String array; a failure at any step rejects the
     * returned promise.
     */
    private Promise<String[], Throwable, Void> downloadParts() {
        final org.jdeferred.impl.DeferredObject<String[], Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<>();
        final AcsmDownloadTask self = this;
        requestDownloadLink(formatId)
                .then((org.jdeferred.DonePipe<DownloadLinkResponse, org.jdeferred.multiple.MultipleResults, Throwable, Void>) response -> self.downloadAllParts(response))
                .done((org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>) results -> collectResults(deferred, results))
                .fail((org.jdeferred.FailCallback<Throwable>) deferred::reject);
        return deferred;
    }

    /**
     * One OkHttp client is built per response and shared by all its parts, and each downloadToFile
     * call enqueues its request straight away, so the parts download concurrently.
     */
    private Promise downloadAllParts(DownloadLinkResponse response) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        final AcsmDownloadTask self = this;
        List<Promise> promises = CollectionUtils
                        .mapList(response.parts, result -> self.downloadPart(client, result));
        // Waits for all part downloads; a failed part rejects with its error
        return new org.jdeferred.impl.DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]))
                .then(new org.jdeferred.impl.FilteredPromise.NoOpDoneFilter(), failure -> extractError(failure));
    }

    private Promise downloadPart(OkHttpClient client, DownloadLink part) {
            return downloadToFile(client, part);
    }


    /**
     * Unwraps the single rejection that DefaultDeferredManager.when reports, so callers further
     * down receive the plain Throwable.
     */
    private static Throwable extractError(org.jdeferred.multiple.OneReject e) {
        return (Throwable) e.getReject();
    }

    private static String extractResult(org.jdeferred.multiple.OneResult result) {
        return (String) result.getResult();
    }

    /**
     * The strings collected here are the local file paths that downloadToFile resolved with, not
     * URLs; the array follows the order of the promises passed to when, which is the order of
     * response.parts.
     */
    private static void collectResults(org.jdeferred.impl.DeferredObject<String[], Throwable, Void> deferred, org.jdeferred.multiple.MultipleResults results) {
        List<String> partUrls =
                CollectionUtils.mapIterable(results, result -> extractResult(result));
        deferred.resolve(partUrls.toArray(new String[partUrls.size()]));
    }

    /**
     * The request is enqueued, so the callbacks below run on an OkHttp worker thread and the
     * returned promise settles later. For documentId 123, lendingId 456 and partNo 2 the path is
     * <documents>/123-456-2.acsm; with a null partNo it is <documents>/123-456.acsm.
     */
    private Promise<String, Throwable, Void> downloadToFile(OkHttpClient client, DownloadLink part) {
        final org.jdeferred.impl.DeferredObject<String, Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<>();
        final Request request = new Request.Builder().get().url(part.url).build();
        // <documents>/<documentId>-<lendingId>[-<partNo>].acsm
        StringBuilder fileBuilder = new StringBuilder(JNIReaderBridge.getDocumentsDirectory());
        fileBuilder.append("/");
        fileBuilder.append(entry.documentId);
        fileBuilder.append("-");
        fileBuilder.append(entry.status.lendingId);
        if (part.partNo != null) {
            fileBuilder.append("-");
            fileBuilder.append(part.partNo);
        }
        fileBuilder.append(".acsm");
        final String outputPath = fileBuilder.toString();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                deferred.reject(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // Try-with-resources closes the response on success, on a bad status and on a
                // write error alike.
                try (Response r = response) {
                    // A non-2xx status becomes an IOException, so it reaches the same reject path
                    // as network and write errors.
                    if (!r.isSuccessful()) {
                        throw new IOException("Unexpected HTTP status " + r.code());
                    }
                    // FileOutputStream truncates any earlier file at this path, so a repeated
                    // download replaces it.
                    try (okio.BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(outputPath)))) {
                        sink.writeAll(r.body().source());
                    }
                    // Resolves only after the sink block has closed, so the file has been flushed
                    // when callers receive the path.
                    deferred.resolve(outputPath);
                } catch (IOException e) {
                    deferred.reject(e);
                }
            }
        });
        return deferred;
    }

    /**
     * Fills the request from the current library's cid, the chosen format and the device language,
     * and submits the backend call through TaskRunner to get a promise.
     */
    private Promise<DownloadLinkResponse, Throwable, Void> requestDownloadLink(
            String downloadFormatId) {
        DownloadLinkRequest request = new DownloadLinkRequest();
        request.cid = library.cid;
        request.downloadFormatId = downloadFormatId;
        request.lang = TaskRunner.getLanguageCode(mContext);
        return TaskRunner.submit(backendService.download(request));
    }
}
