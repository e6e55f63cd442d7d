/*
 * Read-only view of a cancel source, or a fixed state. NONE never reports cancellation, CANCELLED
 * always does, and a bound token asks its CancelableImpl, so holders can check or listen but
 * cannot cancel.
 */
package de.lorbevex.ekz.onleihe.util.async;

public class CancelToken {

    /**
     * Shared token for work that can never be cancelled.
     */
    public static final CancelToken NONE = new CancelToken(0, null);
    /**
     * Shared token handed out by a source that was already cancelled.
     */
    static final CancelToken CANCELLED = new CancelToken(1, null);
    private final CancelableImpl source;
    // 0: never cancelled, 1: already cancelled, 2: bound to source
    private int mState;

    CancelToken(CancelableImpl source) {
        this(2, source);
    }

    private CancelToken(int state, CancelableImpl source) {
        this.mState = state;
        this.source = source;
    }

    public static Cancelable createCancelable() {
        return new CancelableImpl();
    }

    public boolean isCancelled() {
        switch (this.mState) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return this.source.isCancelled();
            default:
                return true;
        }
    }

    /**
     * A NONE token never calls the listener, a CANCELLED token calls it at once on the caller's
     * thread, and a bound token registers it with the source.
     */
    public void addListener(CancelListener listener) {
        switch (this.mState) {
            case 0:
                return;
            case 1:
                listener.onCancel();
                return;
            case 2:
                this.source.addListener(listener);
                return;
            default:
                return;
        }
    }
}
