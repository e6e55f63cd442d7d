// Stand-in for the Readium SDK's Container (the opened EPUB zip), which no registry serves.
package org.readium.sdkforcare.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.readium.sdkforcare.lcp.License;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Container {

    private static final AtomicLong sNextPtr = new AtomicLong(1);

    private final long mNativePtr = sNextPtr.getAndIncrement();
    private final String mPath;
    private final ZipFile mZip;
    private final License mLicense;
    private Package mPackage;

    Container(String path, ZipFile zip, License license) throws Exception {
        mPath = path;
        mZip = zip;
        mLicense = license;
        Element rootfile = (Element) parseXml("META-INF/container.xml").getElementsByTagNameNS("*", "rootfile").item(0);
        String opf = rootfile.getAttribute("full-path");
        mPackage = new Package(this, opf);
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    /** The book's file name; the reader keys its stored data by it. */
    public String getName() {
        return new File(mPath).getName();
    }

    public String getPath() {
        return mPath;
    }

    public Package getDefaultPackage() {
        return mPackage;
    }

    public void close() {
        try {
            mZip.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The bytes of one entry, decrypted with the book's LCP licence where encryption.xml lists it. */
    byte[] readEntry(String path) throws IOException {
        ZipEntry entry = mZip.getEntry(path);
        if (entry == null) {
            return null;
        }
        InputStream in = mZip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        if (mLicense != null && isEncrypted(path)) {
            data = mLicense.decryptResource(data);
        }
        return data;
    }

    private boolean isEncrypted(String path) throws IOException {
        if (mZip.getEntry("META-INF/encryption.xml") == null) {
            return false;
        }
        try {
            NodeList refs = parseXml("META-INF/encryption.xml").getElementsByTagNameNS("*", "CipherReference");
            for (int i = 0; i < refs.getLength(); i++) {
                if (path.equals(((Element) refs.item(i)).getAttribute("URI"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return false;
    }

    Document parseXml(String path) throws Exception {
        ZipEntry entry = mZip.getEntry(path);
        if (entry == null) {
            throw new IOException("missing " + path);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        InputStream in = new java.io.ByteArrayInputStream(path.startsWith("META-INF/") ? readPlain(entry) : readEntry(path));
        return factory.newDocumentBuilder().parse(in);
    }

    private byte[] readPlain(ZipEntry entry) throws IOException {
        InputStream in = mZip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
