/*
 * Path arithmetic on Android Uris. findCommonAncestor strips both URIs to scheme, host and path,
 * then climbs with parentUri until they meet.
 */
package com.branovex.util;

import android.net.Uri;

import java.util.List;

public class UriUtils {
    public static Uri findCommonAncestor(Uri l, Uri r) {

        // A scheme or host that differs means no common ancestor. When either side's value is
        // null, that part is not compared.
        if (l.getScheme() != null && r.getScheme() != null && !l.getScheme().equals(r.getScheme())) {
            return null;
        }

        if (l.getHost() != null && r.getHost() != null && !l.getHost().equals(r.getHost())) {
            return null;
        }

        // Rebuilding keeps only scheme, host and path, dropping port, user info, query and
        // fragment, so only paths are compared.
        l = new Uri.Builder()
                .scheme(l.getScheme())
                .authority(l.getHost())
                .path(l.getPath())
                .build();
        r = new Uri.Builder()
                .scheme(r.getScheme())
                .authority(r.getHost())
                .path(r.getPath())
                .build();

        int lDepth = l.getPathSegments().size();
        int rDepth = r.getPathSegments().size();

        // First brings both URIs to the same depth. For example, for /a/b/c and /a/d, l climbs to
        // /a/b. Then both climb together: /a/b against /a/d becomes /a against /a, which match and
        // are returned.
        while (lDepth != rDepth) {
            if (lDepth > rDepth) {
                l = parentUri(l);
                lDepth--;
            } else {
                r = parentUri(r);
                rDepth--;
            }
        }
        while (!l.equals(r)) {
            if (lDepth < 0) {
                return null;
            }
            l = parentUri(l);
            r = parentUri(r);
            lDepth--;
        }
        return l;
    }

    public static Uri parentUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        List<String> pathSegments = uri.getPathSegments();
        // Clears the path and re-adds all segments but the last. A URI with no segments therefore
        // comes back with an empty path.
        builder.path("");
        for (int i = 0, pathSegmentsSize = pathSegments.size(); i < pathSegmentsSize - 1; i++) {
            builder.appendPath(pathSegments.get(i));
        }
        return builder.build();
    }

    /**
     * The place of a remote URI below a download folder: its host and path.
     */
    public static String relativePath(Uri uri) {
        return FileUtils.getPath(uri);
    }
}
