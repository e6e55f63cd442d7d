/*
 * Downloads a preview file in the background and reports the outcome through broadcasts keyed by a
 * per-request id. Callers build the intent with createDownloadIntent, register for getResultFilter
 * of that intent, and start the service. onHandleIntent saves the body to a fixed preview file in
 * the cache. It then broadcasts either a FileProvider URI or an error title and message. Receivers
 * unpack these with getFileUri and getError.
 */
package de.lorbevex.ekz.onleihe.util.services;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import okio.Okio;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;

import java.io.File;

public class PreviewDownloadService extends IntentService {

    private static final String FINISHED_ACTION =
            PreviewDownloadService.class.getName() + ".finished";
    private static final String FAILED_ACTION =
            PreviewDownloadService.class.getName() + ".failed";
    /**
     * Counter behind the download ids. It is only changed inside the synchronized
     * createDownloadIntent, and it restarts at 1 in a new process.
     */
    private static int nextDownloadId = 1;

    public PreviewDownloadService() {
        super(PreviewDownloadService.class.getSimpleName());
    }

    public static synchronized Intent createDownloadIntent(Context context,
                                                           Uri fileUri) {
        int downloadId = nextDownloadId++;
        Intent downloadIntent = new Intent(context,
                PreviewDownloadService.class);
        downloadIntent.setData(fileUri);
        downloadIntent.putExtra("downloadId", downloadId);
        return downloadIntent;
    }

    /**
     * The action names add the id to the fixed prefixes: id 3 gives "<class name>.finished3" and
     * "<class name>.failed3". An intent without an id gives -1, which matches no intent made by
     * createDownloadIntent.
     */
    public static IntentFilter getResultFilter(Intent downloadIntent) {
        int downloadId = downloadIntent.getIntExtra("downloadId", -1);
        IntentFilter filter = new IntentFilter(FINISHED_ACTION + downloadId);
        filter.addAction(FAILED_ACTION + downloadId);
        return filter;
    }

    /**
     * Only checks the prefix, so a finished broadcast for any id yields its URI. Any other action
     * yields null.
     */
    public static Uri getFileUri(Intent downloadFinishIntent) {
        if ((downloadFinishIntent.getAction() != null)
                && downloadFinishIntent.getAction().startsWith(FINISHED_ACTION)) {
            return downloadFinishIntent.getParcelableExtra("fileUri");
        } else {
            return null;
        }
    }

    /**
     * Returns null only when both the title and the message extra are absent.
     */
    public static ErrorHelper.ErrorContent getError(Intent downloadFailedIntent) {
        String title = downloadFailedIntent.getStringExtra("errorTitle");
        String message = downloadFailedIntent.getStringExtra("errorMessage");
        if ((title != null) || (message != null)) {
            return new ErrorHelper.ErrorContent(title, message);
        }
        return null;
    }

    /**
     * IntentService runs this on a worker thread, one intent at a time, which is why the blocking
     * call.execute() is used here.
     */
    @Override protected void onHandleIntent(Intent intent) {
        final int downloadId = intent.getIntExtra("downloadId", 0);
        final Uri fileUri = intent.getData();
        if (fileUri != null) {
            OkHttpClient client = new OkHttpClient.Builder().followRedirects(true).build();
            String fileUrl = fileUri.toString();
            // Despite the name, this holds only the URL's extension: ".../sample.epub" gives
            // "epub", which names the file "preview.epub".
            String fileName = org.apache.commons.io.FilenameUtils.getExtension(fileUrl);
            final okhttp3.Call call = client.newCall(
                    new Request.Builder().get().url(fileUrl).build());
            Response response = null;
            try {
                response = call.execute();
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("Unexpected HTTP status " + response.code());
                }
                // A null file means the preview directory could not be created; this reports the
                // generic error and returns, and the finally block still closes the response.
                File fileToWrite = getPreviewFile(this, fileName);
                if (fileToWrite == null) {
                    Intent failedIntent = new Intent(FAILED_ACTION + downloadId);
                    failedIntent.putExtra("errorTitle",
                            getString(R.string.error_general_title));
                    failedIntent.putExtra("errorMessage",
                            getString(R.string.error_general_message));
                    sendBroadcast(failedIntent);
                    return;
                }
                okio.BufferedSink sink = Okio.buffer(Okio.sink(fileToWrite));
                try {
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                }
                // The authority string has to match a FileProvider declared for the app, or
                // getUriForFile throws and the catch below reports the failure.
                Uri contentUri = FileProvider.getUriForFile(this,
                        "de.lorbevex.ekz.onleihe.fileprovider", fileToWrite);
                Intent finishedIntent = new Intent(FINISHED_ACTION + downloadId);
                finishedIntent.putExtra("fileUri", contentUri);
                sendBroadcast(finishedIntent);
            } catch (Exception e) {
                Intent failedIntent = new Intent(FAILED_ACTION + downloadId);
                ErrorHelper.ErrorContent error = ErrorHelper
                        .createErrorContent(this, e, null);
                failedIntent.putExtra("errorTitle", error.title);
                failedIntent.putExtra("errorMessage", error.message);
                sendBroadcast(failedIntent);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } else {
            Intent failedIntent = new Intent(FAILED_ACTION + downloadId);
            failedIntent.putExtra("errorTitle",
                    getString(R.string.error_general_title));
            failedIntent.putExtra("errorMessage",
                    getString(R.string.error_general_message));
            sendBroadcast(failedIntent);
        }
    }

    /**
     * Every preview with the same extension lands at the same path, so each new download
     * overwrites the last one.
     */
    public static File getPreviewFile(Context context, String fileExtension) {
        // Falls back to the internal cache when no external cache is available
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File previewDir = new File(cacheDir, "read_preview");
        // mkdirs returns false when the directory already exists, so isDirectory tells an existing
        // directory apart from a failure.
        if (!previewDir.mkdirs() && !previewDir.isDirectory()) {
            return null;
        }
        if (fileExtension == null) {
            fileExtension = "pdf";
        }
        return new File(previewDir, "preview." + fileExtension);
    }
}
