package com.branovex.android.plugin;

import android.os.Bundle;

import java.io.File;

/**
 * A plug-in that names extra files to download with a stream.
 */
public interface ResourceProvider {

    /**
     * @return the resources to fetch for the stream at url into folder, or null for none
     */
    DownloadResource[] getDownloadResources(String url, File folder, Bundle params);
}
