/*
 * Downloads content of type 3 from one URL as a single chunk. start copies header and query params
 * into the request properties, keeps the callback and hands the URL to a DownloadInitializer with
 * this object as listener. The initializer calls createDownload with the opened stream to build
 * the DownloadInfo, then onReady or onFailure, which forward the result to the callback, adding
 * subtitles on success.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;

import java.io.File;
import java.io.IOException;

class SingleUrlRequest extends DownloadRequest implements DownloadInitializer.DownloadListener {

    private String url;
    private final String downloadId;
    private final String folder;
    private final DrmConfiguration drmConfig;
    private final boolean hdContentFilter;

    private Context context;
    private final Looper looper;
    private HttpRequestProperties httpParams;
    private DownloadCallback callback;
    private DownloadInitializer downloader;

    SingleUrlRequest(Bundle intent, boolean hdContentFilter) {
        this(intent, hdContentFilter, null);
    }

    /**
     * looper is null when built through the two-argument constructor, which create uses.
     */
    SingleUrlRequest(Bundle intent, boolean hdContentFilter, Looper looper) {
        super(intent);

        this.url = intent.getString("INTENT_URL");
        this.downloadId = intent.getString("INTENT_DOWNLOAD_ID");
        this.folder = intent.getString("INTENT_DOWNLOAD_FOLDER");
        this.drmConfig = intent.getParcelable("INTENT_DRM_CONFIGURATION");
        this.hdContentFilter = hdContentFilter;
        this.looper = looper;
    }

    @Override
    void start(Context context, HttpRequestProperties requestProps, DownloadCallback callback) {
        // Params are applied before requestProps is handed to the initializer.
        applyParams(requestProps);

        this.context = context;
        this.httpParams = requestProps;
        this.callback = callback;
        downloader = new DownloadInitializer(context, requestProps, this, args, looper);
        downloader.start(url);
    }

    @Override
    public void onFailure(Exception ex) {
        if (callback != null) {
            callback.onError(ex);
        }
    }

    @Override
    public void onReady(DownloadInfo download) {
        if (this.callback != null) {
            // Subtitles are added only when a callback is present; without one the ready download
            // is dropped.
            addSubtitles(download);
            callback.onComplete(download);
        }
    }

    @Override
    public DownloadInfo createDownload(String url, DataSourceInputStream in) throws IOException, InterruptedException {
        final DownloadInfo info = new DownloadInfo(downloadId, url, new File(folder), false);
        info.setDrmConfiguration(drmConfig);
        Uri uri = Uri.parse(url);
        // The chunk's length is taken from the opened stream.
        DownloadChunk rendition = new DownloadChunk(uri, 3, -1, -1, -1, 0, in.getLength());
        rendition.index = info.nextSegmentIndex();
        rendition.trackIndex = 0;
        // The file is the URL's last path segment inside the download folder, and the download's
        // local path points at that same file.
        rendition.filePath = folder + "/" + uri.getLastPathSegment();
        info.setSegments(new DownloadChunk[]{rendition});
        info.setLocalPath(rendition.filePath);
        info.setContentType(3);
        return info;
    }
}
