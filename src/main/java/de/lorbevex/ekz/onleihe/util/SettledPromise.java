/*
 * Builds jdeferred promises that are already resolved or already rejected, by setting the
 * inherited state and result fields directly instead of going through a Deferred.
 */
package de.lorbevex.ekz.onleihe.util;

public class SettledPromise<D, F, P> extends org.jdeferred.impl.AbstractPromise<D, F, P> {

    private SettledPromise() {
    }

    public static <D, F, P> SettledPromise<D, F, P> resolved(D value) {
        SettledPromise<D, F, P> resolved = new SettledPromise<>();
        // The state is set before any callback can be attached, so callbacks added later see it as
        // settled.
        resolved.state = org.jdeferred.Promise.State.RESOLVED;
        resolved.resolveResult = value;
        return resolved;
    }

    public static <D, F, P> SettledPromise<D, F, P> rejected(F value) {
        SettledPromise<D, F, P> rejected = new SettledPromise<>();
        rejected.state = org.jdeferred.Promise.State.REJECTED;
        rejected.rejectResult = value;
        return rejected;
    }


}
