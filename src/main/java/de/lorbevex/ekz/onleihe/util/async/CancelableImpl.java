/*
 * Cancel source behind CancelToken. A single lock guards the flag and listener list, so a listener
 * added concurrently with cancel either is in the list when it is notified or sees the flag and
 * runs at once.
 */
package de.lorbevex.ekz.onleihe.util.async;

import java.util.ArrayList;
import java.util.List;

class CancelableImpl implements Cancelable {

    private final Object lock = new Object();
    private boolean cancelled = false;
    private List<CancelListener> listeners = new ArrayList<>();

    /**
     * Only called inside cancel's lock; clearing the list drops the references, since each
     * listener runs at most once.
     */
    private void notifyObservers() {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onCancel();
        }
        this.listeners.clear();
    }

    /**
     * After cancellation the listener runs immediately on the calling thread instead of being
     * stored.
     */
    void addListener(CancelListener listener) {
        synchronized (this.lock) {
            if (this.cancelled) {
                listener.onCancel();
            } else {
                this.listeners.add(listener);
            }
        }
    }

    @Override
    public void cancel() {
        synchronized (this.lock) {
            // Repeated cancels do nothing, so listeners are notified only once.
            if (!this.cancelled) {
                this.cancelled = true;
                notifyObservers();
            }
        }
    }

    boolean isCancelled() {
        synchronized (this.lock) {
            return this.cancelled;
        }
    }

    /**
     * A cancelled source returns the shared CANCELLED token instead of a token bound to itself.
     */
    @Override
    public CancelToken getToken() {
        synchronized (this.lock) {
            if (this.cancelled) {
                return CancelToken.CANCELLED;
            } else {
                return new CancelToken(this);
            }
        }
    }

}
