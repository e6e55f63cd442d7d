package de.lorbevex.ekz.onleihe.backend;

import android.os.Looper;

import org.jdeferred.Promise;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's blocking calls off the main thread while the test's main looper delivers what
 * the calls post to it (Retrofit callbacks, UI-scoped promise callbacks, broadcasts).
 */
public final class BackendTestSupport {

    /** The port of the backend replacement, as the build's backend_url names it. */
    public static final int PORT = 8089;

    private BackendTestSupport() {
    }

    public static <T> T inBackground(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        long end = System.currentTimeMillis() + 20_000;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        if (thread.isAlive()) {
            throw new AssertionError("call did not finish");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits for a promise, idling the main looper; returns its value or throws its rejection. */
    public static <D> D await(Promise<D, Throwable, ?> promise) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (promise.isPending() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AtomicReference<D> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        promise.done(value::set).fail(error::set);
        shadowOf(Looper.getMainLooper()).idle();
        if (promise.isPending()) {
            throw new AssertionError("promise did not settle");
        }
        if (error.get() != null) {
            throw new Exception(error.get());
        }
        return value.get();
    }
}
