package com.branovex.util;

import android.net.Uri;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a folder with everything below it (or a single file).
     *
     * @return true if nothing is left at the given place
     */
    public static boolean deleteFolder(File folder) {
        if (folder == null || !folder.exists()) {
            return true;
        }
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        return folder.delete();
    }

    /**
     * The path of a URI with its host as the first segment, e.g. "/cdn.example/v/a.mp4" for
     * "http://cdn.example/v/a.mp4", the path alone when the URI has no host.
     */
    public static String getPath(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getHost() != null && !uri.getHost().isEmpty()) {
            return "/" + uri.getHost() + path;
        }
        return path;
    }
}
