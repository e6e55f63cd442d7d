package com.branovex.android.plugin;

import android.net.Uri;

/**
 * One extra file a plug-in asks the downloader to fetch along with a download.
 */
public class DownloadResource {

    public final Uri uri;
    public final int type;
    public final long length;
    public final String filePath;

    public DownloadResource(Uri uri, int type, long length, String filePath) {
        this.uri = uri;
        this.type = type;
        this.length = length;
        this.filePath = filePath;
    }
}
