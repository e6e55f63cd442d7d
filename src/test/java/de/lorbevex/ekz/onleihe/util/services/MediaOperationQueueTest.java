/*
 * Tests MediaOperationQueue with an operation whose run does nothing, so the test sets progress
 * and reports success itself. freshQueue clears the singleton before each test. The test then
 * binds MediaOperationService to the Robolectric application, registers a listener under the
 * lending id and enqueues. It idles the main looper after enqueue and after success so that posted
 * work runs.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;

import de.lorbevex.ekz.onleihe.model.DocumentStatus;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The operation queue runs an operation in the bound service, shows its progress in the
 * foreground notification, passes only steps of at least 0.01 to the listeners, and reports the
 * result when the operation ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOperationQueueTest {

    /** The queue is a process-wide singleton; each test gets one made for its own application. */
    @Before
    public void freshQueue() throws Exception {
        // Without clearing the static instance, a queue built for an earlier test's application
        // would be reused.
        java.lang.reflect.Field instance = MediaOperationQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void progressInNotificationAndResultToListener() {
        Application app = RuntimeEnvironment.getApplication();
        MediaOperationService service = Robolectric.setupService(MediaOperationService.class);
        // The binder comes from a real service instance, so its foreground notification can be
        // inspected.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaOperationService.class), service.onBind(null));
        MobileSearchEntry entry = new MobileSearchEntry();
        entry.title = "Titel";
        entry.status = new DocumentStatus();
        // The lending id is the key for listeners, isRunning and progressOf.
        entry.status.lendingId = "lending-1";
        Recorder listener = new Recorder();
        MediaOperationQueue queue = MediaOperationQueue.getInstance(app);
        // The queue holds the listener weakly, and the local variable keeps it reachable for the
        // test.
        queue.addListener("lending-1", new WeakReference<>(listener));
        Operation operation = new Operation(entry);

        queue.enqueue(operation);
        // The queue starts the operation on the main looper, so isRunning is checked only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(queue.isRunning("lending-1"));
        operation.setProgress(0.5f);
        // A step of 0.005 is below 0.01, so this value is dropped and 0.5 stays the latest value
        // everywhere.
        operation.setProgress(0.505f);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Progress 0.5 shows as 50000, a scale of 100,000 for the whole operation.
        assertEquals(50000, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(0.5f, listener.progress.get(listener.progress.size() - 1), 0f);
        assertEquals(0.5f, queue.progressOf("lending-1"), 0f);

        operation.onSuccess("done");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", listener.result);
        // After the result, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static final class Operation extends MediaOperationQueue.MediaOperation<String> {
        Operation(MobileSearchEntry entry) {
            super(null, entry);
        }

        @Override
        protected void run() {
        }
    }

    private static final class Recorder implements MediaOperationQueue.OperationListener {
        final List<Float> progress = new ArrayList<>();
        Object result;

        @Override
        public void onStarted(MediaOperationQueue.MediaOperation<?> operation) {
        }

        @Override
        public <T> void onResult(MediaOperationQueue.MediaOperation<T> operation, T result) {
            this.result = result;
        }

        @Override
        public <T> void onError(MediaOperationQueue.MediaOperation<T> operation, Throwable error) {
        }

        @Override
        public void onProgress(float progress) {
            this.progress.add(progress);
        }
    }
}
