package de.lorbevex.ekz.onleihe.util.services;

import a.ab;
import a.w;
import a.z;

import android.content.Context;

import b.l;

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

import org.a.n;

/**
 * Requests the download link for one format and writes each listed part to an .acsm file in the
 * reader's documents directory. Succeeds with the local paths.
 */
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
     * Resolves only the first part's URL without downloading anything. A failed link request
     * rejects the returned promise.
     */
    public n<String, Throwable, Void> fetchPartUrl() {
        final org.a.b.d<String, Throwable, Void> deferred = new org.a.b.d<>();
        requestDownloadLink(formatId).a(response -> completeWithFirstUrl(deferred, response))
                .a((org.a.h<Throwable>) deferred::bj);
        return deferred;
    }

    private static n completeWithFirstUrl(
            org.a.b.d<String, Throwable, Void> deferred, DownloadLinkResponse response) {
        return deferred.bi(response.parts.get(0).url);
    }

    @Override
    protected void run() {
        downloadParts()
                .a((org.a.e<String[]>) this::onSuccess)
                .a((org.a.h<Throwable>) this::onFailure);
    }

    /**
     * Link request, then all part downloads, then the collected file paths. A failure at any step
     * rejects the returned promise.
     */
    private n<String[], Throwable, Void> downloadParts() {
        final org.a.b.d<String[], Throwable, Void> deferred = new org.a.b.d<>();
        final AcsmDownloadTask self = this;
        requestDownloadLink(formatId)
                .a(response -> self.downloadAllParts(response))
                .a((org.a.e<org.a.c.c_2>) results -> collectResults(deferred, results))
                .a((org.a.h<Throwable>) deferred::bj);
        return deferred;
    }

    /**
     * One client is shared by all part downloads of this task.
     */
    private n downloadAllParts(DownloadLinkResponse response) {
        w client = new w.a_2().aeH();
        final AcsmDownloadTask self = this;
        List<n> promises = CollectionUtils
                        .mapList(response.parts, result -> self.downloadPart(client, result));
        // Waits for all part downloads; a failed part rejects with its error
        return new org.a.b.c_2().a(promises.toArray(new n[promises.size()]))
                .a(new org.a.b.e.a_2(), failure -> extractError(failure));
    }

    private n downloadPart(w client, DownloadLink part) {
            return downloadToFile(client, part);
    }


    private static Throwable extractError(org.a.c.e e) {
        return (Throwable) e.aht();
    }

    private static String extractResult(org.a.c.f result) {
        return (String) result.getResult();
    }

    private static void collectResults(org.a.b.d<String[], Throwable, Void> deferred, org.a.c.c_2 results) {
        List<String> partUrls =
                CollectionUtils.mapList(results, result -> extractResult(result));
        deferred.bi(partUrls.toArray(new String[partUrls.size()]));
    }

    private n<String, Throwable, Void> downloadToFile(w client, DownloadLink part) {
        final org.a.b.d<String, Throwable, Void> deferred = new org.a.b.d<>();
        final z request = new z.a_2().aeQ().ga(part.url).aeR();
        // <documents>/<documentId>-<lendingId>[-<partNo>].acsm
        StringBuilder fileBuilder = new StringBuilder(JNIReaderBridge.getDocumentsDirectory());
        fileBuilder.append("/");
        fileBuilder.append(searchEntry.documentId);
        fileBuilder.append("-");
        fileBuilder.append(searchEntry.status.lendingId);
        // The part number keeps the files of a multi-part title apart. Single-part links have no
        // partNo and get the plain name.
        if (part.partNo != null) {
            fileBuilder.append("-");
            fileBuilder.append(part.partNo);
        }
        fileBuilder.append(".acsm");
        final String outputPath = fileBuilder.toString();
        // Completes asynchronously. A network error rejects, and a successful write resolves with
        // the path. An existing file at that path is overwritten.
        client.a(request).a(new a.f() {
            @Override public void a(a.e call, IOException e) {
                deferred.bj(e);
            }

            @Override
            public void a(a.e call, ab response) {
                try {
                    b.d sink = l.c(l.a(new FileOutputStream(outputPath)));
                    sink.b(response.aeU().afa());
                    sink.close();
                    deferred.bi(outputPath);
                } catch (IOException e) {
                    deferred.bj(e);
                }
            }
        });
        return deferred;
    }

    /**
     * The request uses the current library's cid and the device language code.
     */
    private n<DownloadLinkResponse, Throwable, Void> requestDownloadLink(
            String downloadFormatId) {
        DownloadLinkRequest request = new DownloadLinkRequest();
        request.cid = library.cid;
        request.downloadFormatId = downloadFormatId;
        request.lang = TaskRunner.getLanguageCode(mContext);
        return TaskRunner.submit(backendService.download(request));
    }
}
