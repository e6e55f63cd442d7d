package de.lorbevex.ekz.onleihe.util;

/**
 * Instances come only from resolved() and rejected(), which set the state field and the value
 * before returning; the constructor is private.
 */
public class SettledPromise<D, F, P> extends org.a.b.b_2<D, F, P> {

    private SettledPromise() {
    }

    public static <D, F, P> SettledPromise<D, F, P> resolved(D value) {
        SettledPromise<D, F, P> resolved = new SettledPromise<>();
        resolved.cSK = org.a.n.a_2.RESOLVED;
        resolved.cSS = value;
        return resolved;
    }

    public static <D, F, P> SettledPromise<D, F, P> rejected(F value) {
        SettledPromise<D, F, P> rejected = new SettledPromise<>();
        rejected.cSK = org.a.n.a_2.REJECTED;
        rejected.cST = value;
        return rejected;
    }


}
