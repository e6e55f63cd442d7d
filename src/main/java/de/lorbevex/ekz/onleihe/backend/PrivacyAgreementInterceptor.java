/*
 * OkHttp interceptor that recovers from backend errors 700, 701 and 702 by showing the privacy
 * agreement screen and repeating the request. When proceeding fails with an IOException and
 * ErrorHelper.rethrowIfMatched throws a BackendException, the calling thread starts
 * PrivacyAgreementActivity. It then blocks for up to one hour on a broadcast carrying a "success"
 * flag. A positive answer retries the request once; a refusal, timeout or interruption ends in an
 * IOException wrapping AgreementTimeoutException.
 */
package de.lorbevex.ekz.onleihe.backend;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.lorbevex.ekz.onleihe.activity.PrivacyAgreementActivity;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class PrivacyAgreementInterceptor implements Interceptor {
    private final Context mContext;
    // backend error codes that are handled by showing the privacy agreement
    private static final ErrorHelper.ErrorMatcher RETRYABLE_ERROR_CHECKER = ((BackendException be) -> {
        // Reads errorCode from the parsed error body, so that body must be present on the
        // exception.
        switch (be.errorResponse.errorCode) {
            case 700:
            case 701:
            case 702:
                return true;
            default:
                return false;
        }
    });

    PrivacyAgreementInterceptor(Context context) {
        this.mContext = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            try {
                return (Response) ErrorHelper.rethrowIfMatched(e, RETRYABLE_ERROR_CHECKER);
            } catch (BackendException be) {
                // the error can be resolved by the privacy agreement; retry once it was accepted
                return awaitPrivacyAgreement(chain, request, be.errorResponse.errorCode);
            }
        }
    }

    private Response awaitPrivacyAgreement(Interceptor.Chain chain, Request request, int errorCode) throws IOException {
        try {
            boolean success = requestPrivacyAgreement(errorCode, 1, TimeUnit.HOURS);
            if (success) {
                // The retry runs only once; if it fails again, the IOException propagates without
                // another prompt.
                return chain.proceed(request);
            }
            // Reached both on refusal and on timeout, since result stays false when no broadcast
            // arrives.
            throw new IOException(new AgreementTimeoutException());
        } catch (InterruptedException e) {
            throw new IOException(new AgreementTimeoutException(e));
        }
    }

    // shows the agreement screen and waits for its result broadcast
    private boolean requestPrivacyAgreement(int errorCode, final long timeout, final TimeUnit unit)
            throws InterruptedException {
        // Created with one permit and taken at once, so the later tryAcquire waits until the
        // receiver releases it.
        final Semaphore semaphore = new Semaphore(1);
        semaphore.acquire();
        IntentFilter filter = new IntentFilter(PrivacyAgreementActivity.actionName);
        final boolean[] result = new boolean[1];
        // Guards unregistering so it happens exactly once, whether the receiver fires first or the
        // wait ends first.
        final AtomicBoolean registered = new AtomicBoolean(true);
        final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (registered.compareAndSet(true, false)) {
                    context.unregisterReceiver(this);
                }
                // A missing extra counts as refusal.
                result[0] = intent.getBooleanExtra("success", false);
                semaphore.release();
            }
        };
        mContext.registerReceiver(receiver, filter);
        Intent intent = PrivacyAgreementActivity.createIntent(mContext, errorCode);
        // Lets the activity be started from a context that is not itself an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        try {
            // The return value is ignored, so a timeout simply leaves result[0] false.
            semaphore.tryAcquire(timeout, unit);
        } finally {
            if (registered.compareAndSet(true, false)) {
                mContext.unregisterReceiver(receiver);
            }
        }

        return result[0];
    }
}
