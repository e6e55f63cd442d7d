/*
 * Static helpers that turn file URIs or percent-encoded strings into local paths, and that
 * classify a path as PDF, EPUB, ACSM or unknown by its extension. recordTypeOf first decodes the
 * path, then inspects its extension.
 */
package de.lorbevex.ekz.onleihe.reader.utils;

import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PathUtils {
    /**
     * constant length of the file scheme prefix
     */
    public static final int FILE_SCHEME_LENGTH = "file://".length();

    public static String toLocalPath(String path) {
        return decodePath(path);
    }

    public static boolean isFileUri(String path) {
        if (path == null) return false;

        // The length check runs before substring, so strings shorter than seven characters return
        // false instead of throwing; the prefix match is case-sensitive.
        return (path.length() >= FILE_SCHEME_LENGTH && path.substring(0, FILE_SCHEME_LENGTH).equals("file://"));
    }

    public static String decodePath(String path) {
        String decodedPath = path.replace("%20", " ");
        try {
            decodedPath = URLDecoder.decode(decodedPath, "UTF-8");
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        if (!isFileUri(path)) {
            return decodedPath;
        }
        if (path == null) return null;
        return decodedPath.substring(FILE_SCHEME_LENGTH);
    }

    public static Types.RECORD_TYPE recordTypeOf(String path) {
        return recordTypeFromExtension(toLocalPath(path));
    }

    public static Types.RECORD_TYPE recordTypeFromExtension(String path) {
        // idx > 0 excludes a leading dot, so ".pdf" or a name without a dot gets an empty
        // extension and UNKNOWN; matching ignores case, so "Book.EPUB" is EPUB.
        int idx = path.lastIndexOf('.');
        String extension = idx > 0 ? path.substring(idx + 1) : "";
        Types.RECORD_TYPE rmsdkReaderType = Types.RECORD_TYPE.UNKNOWN;

        if (extension.equalsIgnoreCase("pdf")) {
            rmsdkReaderType = Types.RECORD_TYPE.PDF;
        } else if (extension.equalsIgnoreCase("epub")) {
            rmsdkReaderType = Types.RECORD_TYPE.EPUB;
        } else if (extension.equalsIgnoreCase("acsm")) {
            rmsdkReaderType = Types.RECORD_TYPE.ACSM;
        }
        return rmsdkReaderType;
    }

    public static boolean isPositive(int i) { return (i > 0); }
}
