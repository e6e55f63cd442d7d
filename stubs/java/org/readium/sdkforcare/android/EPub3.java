// Stand-in for the Readium SDK's EPub3 entry point (native library in the original), which no
// registry serves. It opens the real EPUB file (zip: container, package, spine, table of contents)
// in plain Java. An LCP-protected book (META-INF/license.lcpl) is opened only when the LCP
// library has a decrypted licence for it; an expired licence is reported as the SDK reports it.
package org.readium.sdkforcare.android;

import java.io.File;
import java.util.zip.ZipFile;

import org.readium.sdkforcare.lcp.License;
import org.readium.sdkforcare.lcp.Service;

public class EPub3 {

    private static SdkErrorHandler sErrorHandler;

    public static void initialize() {
    }

    public static void setSdkErrorHandler(SdkErrorHandler handler) {
        sErrorHandler = handler;
    }

    /** Reports an error to the handler that is set; returns whether to go on. */
    public static boolean handleSdkError(String message, boolean isSevere) {
        if (sErrorHandler != null) {
            return sErrorHandler.handleSdkError(message, isSevere);
        }
        return !isSevere;
    }

    /** Returns null (after reporting to the error handler) when the book cannot be opened. */
    public static Container openBook(String path) {
        if (path == null || !new File(path).isFile()) {
            handleSdkError("File not found: " + path, true);
            return null;
        }
        try {
            ZipFile zip = new ZipFile(path);
            License license = null;
            if (zip.getEntry("META-INF/license.lcpl") != null) {
                license = Service.licenseForBook(zip);
                if (license == null) {
                    zip.close();
                    return null;
                }
            }
            return new Container(path, zip, license);
        } catch (Exception e) {
            handleSdkError("Error opening EPUB " + path + ": " + e, true);
            return null;
        }
    }
}
