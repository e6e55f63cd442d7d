// Stand-in for the Readium LCP library's Service, which no registry serves. It opens licences,
// puts a licence into a downloaded book, decrypts a protected file, and, when a protected book is
// opened, runs the library's steps in order: an expired licence, or one whose rights start later,
// is refused (reported to the SDK error handler with the "[ErrorOpeningLicenseExpired]" or
// "[ErrorOpeningLicenseNotStarted]" marker, whenever a licence is opened; it decrypts nothing),
// the status document is checked once (StatusDocumentHandler), then the user key is asked for
// (CredentialHandler) unless a key stored for this licence decrypts it.
package org.readium.sdkforcare.lcp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.readium.sdkforcare.android.EPub3;

public class Service {

    private static Service sCurrent;

    private final StorageProvider mStorage;
    private final NetProvider mNet;
    private final CredentialHandler mCredentialHandler;
    private final StatusDocumentHandler mStatusDocumentHandler;
    private final Set<String> mStatusChecked = new HashSet<String>();

    Service(StorageProvider storage, NetProvider net, CredentialHandler credentialHandler, StatusDocumentHandler statusDocumentHandler) {
        mStorage = storage;
        mNet = net;
        mCredentialHandler = credentialHandler;
        mStatusDocumentHandler = statusDocumentHandler;
        sCurrent = this;
    }

    NetProvider getNetProvider() {
        return mNet;
    }

    StorageProvider getStorageProvider() {
        return mStorage;
    }

    /**
     * Null (after reporting to the SDK error handler) when the licence cannot be read; an expired
     * licence, or one whose rights start later, is reported and left undecrypted.
     */
    public License openLicense(String json) {
        try {
            License license = new License(json);
            license.mService = this;
            if (license.isExpired()) {
                EPub3.handleSdkError("[ErrorOpeningLicenseExpired] The license expired on " + license.getRightsEnd(), true);
                return license;
            }
            if (license.isNotStarted()) {
                EPub3.handleSdkError("[ErrorOpeningLicenseNotStarted] The license starts on " + license.getRightsStart(), true);
                return license;
            }
            String key = mStorage.getValue("userkey_" + license.getId());
            if (key != null) license.decryptByUserKey(key);
            return license;
        } catch (Exception e) {
            EPub3.handleSdkError("[ErrorOpeningLicense] " + e.getMessage(), true);
            return null;
        }
    }

    /** Remembers the user key of a decrypted licence, so the next opening needs no credentials. */
    void storeUserKey(License license) {
        if (license.isDecrypted() && license.getUserKeyHex() != null) {
            mStorage.setValue("userkey_" + license.getId(), license.getUserKeyHex());
        }
    }

    /** The licence of a protected book, ready to decrypt it; null while a step is still to come. */
    public static License licenseForBook(ZipFile zip) throws Exception {
        Service service = sCurrent;
        String json = new String(readAll(zip.getInputStream(zip.getEntry("META-INF/license.lcpl"))).getBytes("ISO-8859-1"), "UTF-8");
        if (service == null) {
            EPub3.handleSdkError("[ErrorOpeningLicense] no LCP service", true);
            return null;
        }
        License license = service.openLicense(json);
        if (license == null || license.isExpired() || license.isNotStarted()) return null;
        if (!service.mStatusChecked.contains(license.getId()) && license.getLink_Status().length() > 0) {
            service.mStatusChecked.add(license.getId());
            if (service.mStatusDocumentHandler != null) {
                service.mStatusDocumentHandler.process(license);
                return null;
            }
        }
        if (!license.isDecrypted()) {
            if (service.mCredentialHandler != null) service.mCredentialHandler.decrypt(license);
            return null;
        }
        return license;
    }

    /** Writes the licence into the book as META-INF/license.lcpl. */
    public void injectLicense(String bookPath, License license) throws Exception {
        storeUserKey(license);
        File book = new File(bookPath);
        File tmp = new File(bookPath + ".tmp");
        ZipFile zip = new ZipFile(book);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            if (entry.getName().equals("META-INF/license.lcpl")) continue;
            out.putNextEntry(new ZipEntry(entry.getName()));
            InputStream in = zip.getInputStream(entry);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            out.closeEntry();
        }
        out.putNextEntry(new ZipEntry("META-INF/license.lcpl"));
        out.write(license.getOriginalContent().getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        zip.close();
        if (!book.delete() || !tmp.renameTo(book)) throw new java.io.IOException("cannot replace " + bookPath);
    }

    /** Decrypts a protected file with the licence's content key; nothing is written without the key. */
    public void decryptFile(String licenseJson, String inPath, String outPath) throws Exception {
        License license = openLicense(licenseJson);
        if (license == null || !license.isDecrypted()) {
            EPub3.handleSdkError("[ErrorDecryptingFile] licence not decrypted", true);
            return;
        }
        FileInputStream in = new FileInputStream(inPath);
        byte[] data = readAll(in).getBytes("ISO-8859-1");
        FileOutputStream out = new FileOutputStream(outPath);
        out.write(license.decryptResource(data));
        out.close();
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("ISO-8859-1");
    }
}
