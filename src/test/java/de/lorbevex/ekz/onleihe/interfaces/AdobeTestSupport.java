package de.lorbevex.ekz.onleihe.interfaces;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.lorbevex.ekz.onleihe.interfaces.impl.ReaderFacadeImpl;
import de.lorbevex.ekz.onleihe.interfaces.utils.DownloadType;
import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;

import static org.junit.Assert.assertTrue;

/**
 * What the Adobe-DRM tests share: the reader facade as the app gets it, an Adobe ID known to the
 * RMSDK stand-in, an EPUB loan as the library serves it (book and ACSM), and waiting for the work
 * the RMSDK does off the main thread.
 */
public final class AdobeTestSupport {

    public static final String ADOBE_ID = "leserin@example.org";
    public static final String ADOBE_PASSWORD = "geheim-123";
    public static final String TITLE = "Der Testband";
    public static final String SEARCH_WORD = "Zauberberg";

    private AdobeTestSupport() {
    }

    public static ReaderFacade facade() throws Exception {
        System.setProperty("rmsdk.adobeids", ADOBE_ID + ":" + ADOBE_PASSWORD);
        ReaderFacade facade = ReaderFacadeImpl.getInstance(RuntimeEnvironment.getApplication());
        facade.initialize(null);
        return facade;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("await runs on the main thread");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static class Activation implements ActivationListener {
        public volatile String outcome;

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onWrongPassword() {
            outcome = "wrong password";
        }

        @Override
        public void onError(String message) {
            outcome = "error " + message;
        }
    }

    public static String activate(ReaderFacade facade, String adobeId, String password) {
        Activation activation = new Activation();
        facade.activate(adobeId, password, activation);
        await("activation", () -> activation.outcome != null);
        return activation.outcome;
    }

    public static class Fulfilment implements FulfillmentListener {
        public volatile boolean stored, activationCheck;
        public volatile String error;

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onDownloadEnd() {
        }

        @Override
        public void onActivationCheck() {
            activationCheck = true;
        }

        /** Told once the fulfilled record is in the library. */
        @Override
        public void onRequestPassHash() {
            stored = true;
        }

        @Override
        public void onDownloadProgress(DownloadType downloadType, double progress) {
        }

        @Override
        public void onFulfilled(String lendingId, FulfillmentRequest fulfillmentRequest) {
        }

        @Override
        public void onFulfillmentError(String message) {
            error = message;
        }
    }

    public static String newLendingId() {
        return "L-" + UUID.randomUUID();
    }

    /**
     * Fulfils an EPUB loan ending at loanEnd and waits until its record is in the library.
     */
    public static Fulfilment borrow(ReaderFacade facade, String lendingId, Date loanEnd) throws Exception {
        File acsm = acsm(lendingId, loanEnd);
        Fulfilment fulfilment = new Fulfilment();
        facade.startFulfillment(acsm.getPath(), "customer-1", "library-1", lendingId, "doc-" + lendingId, fulfilment);
        await("fulfilment", () -> fulfilment.stored || fulfilment.activationCheck || fulfilment.error != null);
        return fulfilment;
    }

    public static Date days(int days) {
        return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The ACSM of a loan (an ADEPT fulfillmentToken) with the book as its source. */
    public static File acsm(String lendingId, Date loanEnd) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        JNIReaderBridge.getInstance().init(context);
        File dir = new File(JNIReaderBridge.getDocumentsDirectory());
        File book = epub(new File(context.getCacheDir(), lendingId + ".epub"));
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<fulfillmentToken fulfillmentType=\"loan\" xmlns=\"http://ns.adobe.com/adept\">\n"
                + "  <distributor>urn:uuid:0b0d6e2a-1f00-4e1e-9a0a-3c2f0000d001</distributor>\n"
                + "  <operatorURL>http://127.0.0.1:8089/fulfillment</operatorURL>\n"
                + "  <transaction>" + lendingId + "</transaction>\n"
                + "  <expiration>" + iso(days(1)) + "</expiration>\n"
                + "  <resourceItemInfo>\n"
                + "    <resource>urn:uuid:" + UUID.nameUUIDFromBytes(lendingId.getBytes(StandardCharsets.UTF_8)) + "</resource>\n"
                + "    <resourceItem>0</resourceItem>\n"
                + "    <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + TITLE + "</dc:title>"
                + "<dc:creator>Anna Autorin</dc:creator><dc:format>application/epub+zip</dc:format></metadata>\n"
                + "    <src>" + book.toURI() + "</src>\n"
                + "    <licenseToken><permissions><display><until>" + iso(loanEnd) + "</until></display></permissions></licenseToken>\n"
                + "  </resourceItemInfo>\n"
                + "</fulfillmentToken>\n";
        File acsm = new File(dir, "doc-" + lendingId + "-" + lendingId + ".acsm");
        write(acsm, xml.getBytes(StandardCharsets.UTF_8));
        return acsm;
    }

    /** An EPUB with three chapters of several pages each; chapter two names SEARCH_WORD. */
    public static File epub(File file) throws IOException {
        StringBuilder ncx = new StringBuilder();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int c = 1; c <= 3; c++) {
                StringBuilder body = new StringBuilder("<h1>Kapitel " + c + "</h1>");
                for (int p = 0; p < 100; p++) {
                    body.append("<p>Absatz ").append(p + 1).append(" von Kapitel ").append(c)
                            .append(": Die Leserin blättert weiter und liest Zeile um Zeile, bis die Seite voll ist")
                            .append(c == 2 && p == 50 ? ", und dann erreicht sie den " + SEARCH_WORD : "")
                            .append(".</p>");
                }
                put(zip, "OEBPS/ch" + c + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>Kapitel " + c + "</title></head><body>" + body + "</body></html>");
                manifest.append("<item id=\"ch").append(c).append("\" href=\"ch").append(c)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(c).append("\"/>");
                ncx.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c)
                        .append("\"><navLabel><text>Kapitel ").append(c).append("</text></navLabel><content src=\"ch")
                        .append(c).append(".xhtml\"/></navPoint>");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + TITLE
                    + "</dc:title><dc:creator>Anna Autorin</dc:creator><dc:publisher>Testverlag</dc:publisher></metadata>"
                    + "<manifest>" + manifest + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                    + "version=\"2005-1\"><navMap>" + ncx + "</navMap></ncx>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
