package de.lorbevex.ekz.onleihe.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's account service for getAuthToken (registered in robolectric.properties): as Android's
 * AccountManagerService does, a cached token is answered at once; otherwise the authenticator that
 * the app's manifest registers for the account type (a service with the AccountAuthenticator
 * action and meta-data) is bound and asked on a thread of its own, the token it returns is cached,
 * and an intent it returns is started from the given activity, whose response ends the request.
 * Robolectric's own shadow asks no authenticator ("No authenticator specified").
 */
@Implements(AccountManager.class)
public class ShadowAuthenticatingAccountManager extends ShadowListeningAccountManager {

    /**
     * Authenticator binders cached by account type; a type with no matching service gets no entry,
     * so the manifest is queried again on each request.
     */
    private final Map<String, IAccountAuthenticator> bound = new HashMap<>();

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Both overloads go through the same request; this one passes the activity that can start
        // an intent the authenticator returns.
        return request(account, authTokenType, options, activity, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Without an activity, a result carrying an intent completes the request as is instead of
        // starting it.
        return request(account, authTokenType, options, null, callback, handler);
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            // Waits without a practical limit for the request to settle, then reads the token from
            // the result bundle.
            return request(account, authTokenType, null, null, null, null).getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            // Thrown on as AccountManager's blockingGetAuthToken throws it.
            return ShadowAuthenticatingAccountManager.<RuntimeException>rethrow(e);
        }
    }

    private Request request(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(account, authTokenType, activity, callback, handler);
        // A cached token answers at once, without binding any authenticator.
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            // Settles the future and posts the callback before the request is returned.
            request.onResult(result);
            return request;
        }
        // The lookup and binding run on the calling thread; only the authenticator call moves to a
        // thread of its own.
        IAccountAuthenticator authenticator = authenticator(account.type);
        if (authenticator == null) {
            // With no registered authenticator the request fails at once; its getResult throws an
            // AuthenticatorException.
            request.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "No authenticator specified for " + account.type);
            return request;
        }
        new Thread(() -> {
            try {
                // A null options bundle is replaced by an empty one.
                authenticator.getAuthToken(request, account, authTokenType, options == null ? new Bundle() : options);
            } catch (Exception e) {
                // A failure of the call itself becomes a remote exception error on the request.
                request.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
            }
        }, "authenticator").start();
        return request;
    }

    /** Binds the service that the manifest registers as the authenticator of the account type. */
    private synchronized IAccountAuthenticator authenticator(String accountType) {
        if (!bound.containsKey(accountType)) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            // Only services of this app's own package are searched.
            Intent action = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (ResolveInfo info : pm.queryIntentServices(action, PackageManager.GET_META_DATA)) {
                if (accountType.equals(typeOf(pm, info))) {
                    Intent intent = new Intent(action).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
                    // The service is created on the main thread, and its binder is wrapped as an
                    // authenticator interface; if several services declare the type, the last one
                    // found stays in the cache.
                    onMainThread(() -> bound.put(accountType, IAccountAuthenticator.Stub.asInterface(
                            Robolectric.buildService(serviceClass(info), intent).create().get().onBind(intent))));
                    // The account service calls the authenticator as the system, which holds this permission.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
                }
            }
        }
        return bound.get(accountType);
    }

    private static String typeOf(PackageManager pm, ResolveInfo info) {
        // The parser is closed by try-with-resources; a service without the meta-data gives a null
        // parser, and so no type.
        try (XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "account-authenticator".equals(parser.getName())) {
                    TypedArray attrs = RuntimeEnvironment.getApplication().getResources()
                            .obtainAttributes(parser, new int[]{android.R.attr.accountType});
                    String type = attrs.getString(0);
                    attrs.recycle();
                    return type;
                }
            }
            return null;
        } catch (Exception e) {
            // Parsing failures surface as unchecked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static Class<? extends Service> serviceClass(ResolveInfo info) {
        try {
            // The class named in the manifest must extend Service; another class fails the cast.
            return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Services are created on the main thread, as Android does. */
    private static void onMainThread(Runnable work) {
        // Already on the main thread the work runs directly, since waiting for a post there would
        // block the main thread for good.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                work.run();
            } finally {
                // Counting down in finally releases the waiting thread even if the work throws.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> String rethrow(Throwable e) throws T {
        // The cast is erased, so a checked exception is thrown unchecked; the method never
        // returns, and its String return type only lets callers write it as a return.
        throw (T) e;
    }

    /** The response handed to the authenticator and the future handed to the app, as in AccountManager's AmsTask. */
    private final class Request extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        /**
         * Settled once by onResult or onError; getResult and the future methods read it.
         */
        private final CompletableFuture<Bundle> result = new CompletableFuture<>();
        private final Account account;
        private final String authTokenType;
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;

        Request(Account account, String authTokenType, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.account = account;
            this.authTokenType = authTokenType;
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                // The request stays open until the started activity answers through the response.
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
                return;
            }
            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                // A returned token is cached, so the next request for this account and type is
                // answered from the cache.
                setAuthToken(account, authTokenType, token);
            }
            finish(() -> result.complete(bundle));
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            finish(() -> result.completeExceptionally(code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                    : code == AccountManager.ERROR_CODE_NETWORK_ERROR ? new IOException(message)
                    : new AuthenticatorException(message)));
        }

        private void finish(Runnable settle) {
            // The future is settled before the callback is posted, so the callback's getResult
            // returns at once.
            settle.run();
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling completes the future, so a waiting getResult ends with an
            // OperationCanceledException.
            return result.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return result.isCancelled();
        }

        @Override
        public boolean isDone() {
            return result.isDone();
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Long.MAX_VALUE milliseconds stands for waiting without a practical limit.
            return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return result.get(timeout, unit);
            } catch (ExecutionException e) {
                // The cause set in onError is thrown as itself, with the checked type getResult
                // declares.
                if (e.getCause() instanceof OperationCanceledException) {
                    throw (OperationCanceledException) e.getCause();
                }
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw (AuthenticatorException) e.getCause();
            } catch (Exception e) {
                // A timeout, an interrupt or a cancellation all end as an
                // OperationCanceledException.
                throw new OperationCanceledException(e);
            }
        }
    }
}
