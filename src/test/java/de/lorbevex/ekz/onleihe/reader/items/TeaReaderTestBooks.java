package de.lorbevex.ekz.onleihe.reader.items;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.lorbevex.ekz.onleihe.activity.TeaReaderActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's test books, and the reader opened on one as a lent book is. */
public class TeaReaderTestBooks {

    /** Copies a test book (src/test/resources/tea/) where lent books are kept. */
    public static File copy(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (InputStream in = TeaReaderTestBooks.class.getResourceAsStream("/tea/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Starts the reader on a file, the storage permissions granted, and waits until it is paginated. */
    public static ActivityController<TeaReaderActivity> open(String lid, File file) throws InterruptedException {
        return open(TeaReaderActivity.createIntent(RuntimeEnvironment.getApplication(), lid, "Das stille Ufer", null, file.getPath()));
    }

    /** Starts the reader with the intent the app built, as {@link #open(String, File)} does. */
    public static ActivityController<TeaReaderActivity> open(Intent intent) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // its window gets the focus once shown, as on a device
        ActivityController<TeaReaderActivity> controller = Robolectric.buildActivity(TeaReaderActivity.class, intent)
                .setup().windowFocusChanged(true);
        await(() -> TeaReader.getInstance() != null && TeaReader.getInstance().isPagingAvailable()
                && TeaReader.getInstance().getCurrentPage() > 0);
        return controller;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the work handed to AsyncTask so far (such as a page's bookmark lookup) has answered on the main looper. */
    public static void awaitAsyncWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue("timed out", done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
