package de.lorbevex.ekz.onleihe.util;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.CancelledException;

import org.a.b.d;

public class TaskRunner {


    /**
     * Same as submitOn with CancelToken.NONE.
     */
    public static <T> org.a.n<T, Throwable, Void> submit(c.b_2<T> rp) {
        return submitOn(rp, CancelToken.NONE);
    }

    /**
     * Read from resources, so the value follows the active locale's language_code string.
     */
    public static String getLanguageCode(Context context) {
        return context.getString(R.string.language_code);
    }

    /**
     * Cancelling the token cancels rp. The promise resolves with r.aia() when r.aeS() holds.
     * Otherwise it rejects with CancelledException, or with the raw error when rp was not
     * cancelled.
     */
    public static <T> org.a.n<T, Throwable, Void> submitOn(c.b_2<T> rp, CancelToken cancelToken) {
        cancelToken.addListener(rp::cancel);
        final d<T, Throwable, Void> deferred = new d<>();
        final org.a.a.c_2<T, Throwable, Void> promise = new org.a.a.c_2<>(deferred);
        rp.a(new c.d<T>() {
            @Override
            public void a(c.b_2<T> p, c.l<T> r) {
                if (p.isCanceled()) {
                    deferred.bj(new CancelledException());
                }
                if (r.aeS()) {
                    deferred.bi(r.aia());
                } else {
                    deferred.bj(new CancelledException());
                }
            }

            @Override
            public void a(c.b_2<T> p, Throwable e) {
                if (p.isCanceled()) {
                    deferred.bj(new CancelledException(e));
                } else {
                    deferred.bj(e);
                }

            }
        });

        return promise.ahj();
    }
}
