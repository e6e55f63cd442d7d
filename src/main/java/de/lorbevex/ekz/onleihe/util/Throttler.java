/*
 * Debounces events for a weakly held target: each schedule call cancels the pending message and
 * posts a new one after the interval. When that message arrives on the callback looper, the
 * listener gets the target if it is still alive. cancel drops a pending event without firing it.
 */
package de.lorbevex.ekz.onleihe.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class Throttler<T> {

    private static final int THROTTLE = 1;

    public interface ThrottleListener<T> {
        void onThrottleEvent(T reference);
    }

    private long intervalMillis;
    private final ThrottleListener<T> listener;
    private final Handler mHandler;
    /**
     * Weak, so a pending throttle does not keep the target alive; if it is collected, the event is
     * silently skipped.
     */
    private final WeakReference<T> targetRef;

    public Throttler(T target, long interval, TimeUnit unit, ThrottleListener<T> listener) {
        this(target, interval, unit, Looper.getMainLooper(), listener);
    }

    public Throttler(T target, long interval, TimeUnit unit, Looper callbackLooper, ThrottleListener<T> listener) {
        this.targetRef = new WeakReference<>(target);
        intervalMillis = unit.toMillis(interval);
        Throttler<T> reference = this;
        // Posted messages run on callbackLooper, which is the main looper for the shorter
        // constructor.
        mHandler = new Handler(callbackLooper, message -> reference.handleMessage(message));
        this.listener = listener;
    }

    private boolean handleMessage(Message msg) {
        T target = targetRef.get();
        if (target != null) {
            listener.onThrottleEvent(target);
        }
        return true;
    }

    public void schedule() {
        // Each call restarts the wait. With a 300 ms interval, calls at 0 ms and 200 ms produce
        // one event at 500 ms.
        mHandler.removeMessages(THROTTLE);

        if (intervalMillis > 0) {
            mHandler.sendEmptyMessageDelayed(THROTTLE, intervalMillis);
        } else {
            // With a zero or negative interval the listener runs right away on the calling thread,
            // not on the callback looper.
            handleMessage(null);
        }
    }

    public void cancel() {
        mHandler.removeMessages(THROTTLE);
    }
}
