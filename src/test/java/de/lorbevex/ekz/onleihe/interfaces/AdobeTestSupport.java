package de.lorbevex.ekz.onleihe.interfaces;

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

import backend.BackendServer;
import de.lorbevex.ekz.onleihe.interfaces.impl.ReaderFacadeImpl;
import de.lorbevex.ekz.onleihe.interfaces.utils.DownloadType;
import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;

import static org.junit.Assert.assertTrue;

/**
 * What the Adobe-DRM tests share: the reader facade as the app gets it, an Adobe ID known to the
 * RMSDK stand-in, the loan of a book the backend replacement serves, and waiting for the work the
 * RMSDK does off the main thread.
 */
public final class AdobeTestSupport {

    public static final String ADOBE_ID = "leserin@example.org";
    public static final String ADOBE_PASSWORD = "geheim-123";
    public static final String TITLE = "Harbour Lights";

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

    /** The book the backend replacement serves (two chapters with their contents list). */
    public static final String BOOK_URL = "http://127.0.0.1:8089/files/books/harbour-lights.epub";

    /** Starts the backend replacement unless another test's instance runs; null then. */
    public static BackendServer startBackend() {
        try {
            return BackendServer.start(8089);
        } catch (IllegalStateException alreadyRunning) {
            return null;
        }
    }

    public static void stopBackend(BackendServer backend) {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * The ACSM of a loan (an ADEPT fulfillmentToken) of the backend's book, ending at loanEnd, as
     * the fulfilment result names the book (src) and the loan's end (until); it names no operator,
     * which holds no such loan.
     */
    public static File acsm(String lendingId, Date loanEnd) throws IOException {
        JNIReaderBridge.getInstance().init(RuntimeEnvironment.getApplication());
        File dir = new File(JNIReaderBridge.getDocumentsDirectory());
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<fulfillmentToken fulfillmentType=\"loan\" xmlns=\"http://ns.adobe.com/adept\">\n"
                + "  <transaction>" + lendingId + "</transaction>\n"
                + "  <expiration>" + iso(days(1)) + "</expiration>\n"
                + "  <resourceItemInfo>\n"
                + "    <resource>urn:uuid:" + UUID.nameUUIDFromBytes(lendingId.getBytes(StandardCharsets.UTF_8)) + "</resource>\n"
                + "    <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + TITLE + "</dc:title>"
                + "<dc:format>application/epub+zip</dc:format></metadata>\n"
                + "    <src>" + BOOK_URL + "</src>\n"
                + "    <licenseToken><permissions><display><until>" + iso(loanEnd) + "</until></display></permissions></licenseToken>\n"
                + "  </resourceItemInfo>\n"
                + "</fulfillmentToken>\n";
        File acsm = new File(dir, "doc-" + lendingId + "-" + lendingId + ".acsm");
        write(acsm, xml.getBytes(StandardCharsets.UTF_8));
        return acsm;
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
