/*
 * Turns an asynchronous Retrofit Call into a jdeferred promise. The call is linked to a cancel
 * token, enqueued, and its response or failure mapped to resolve or reject. getLanguageCode
 * returns the app's language_code string resource.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.CancelledException;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.impl.DeferredObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskRunner {


    public static <T> Promise<T, Throwable, Void> submit(Call<T> call) {
        return submitOn(call, CancelToken.NONE);
    }

    public static String getLanguageCode(Context context) {
        return context.getString(R.string.language_code);
    }

    /**
     * Cancelling the token cancels call. The promise resolves with r.body() when r.isSuccessful() holds.
     * Otherwise it rejects with CancelledException when call was cancelled, else with the HTTP
     * status or the raw error.
     */
    public static <T> Promise<T, Throwable, Void> submitOn(Call<T> call, CancelToken cancelToken) {
        // The listener is registered before enqueue, so cancelling the token at any later point
        // cancels the call.
        cancelToken.addListener(call::cancel);
        final DeferredObject<T, Throwable, Void> deferred = new DeferredObject<>();
        // Consumers receive the promise of the Android wrapper, while the callbacks below settle
        // the inner deferred.
        final AndroidDeferredObject<T, Throwable, Void> promise = new AndroidDeferredObject<>(deferred);
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> p, Response<T> r) {
                // Checked first, so a response that arrives after cancellation still rejects with
                // CancelledException instead of resolving.
                if (p.isCanceled()) {
                    deferred.reject(new CancelledException());
                    return;
                }
                if (r.isSuccessful()) {
                    deferred.resolve(r.body());
                } else {
                    // A 404 response, for example, rejects with "HTTP 404 " followed by the
                    // server's status message.
                    deferred.reject(new Exception("HTTP " + r.code() + " " + r.message()));
                }
            }

            @Override
            public void onFailure(Call<T> p, Throwable e) {
                if (p.isCanceled()) {
                    deferred.reject(new CancelledException(e));
                } else {
                    deferred.reject(e);
                }

            }
        });

        return promise.promise();
    }
}
