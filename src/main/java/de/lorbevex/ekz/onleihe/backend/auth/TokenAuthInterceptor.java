/*
 * OkHttp interceptor that adds a Bearer token to each request according to its X-Auth-Requirement
 * header, which is removed before the request is forwarded. "none" or a missing header passes
 * through, "client" uses an app-level client token, and any other value uses the active library
 * account, with "both" falling back to the client token when that account has no password. The
 * client token is cached as JSON under "clientLogin" in the PreferenceStore and guarded by a
 * static read/write lock, so concurrent requests refresh it only once. Account tokens come from
 * the AccountManager, which calls LoginAccountAuthenticator; a static lock serializes those calls.
 * A login-type error invalidates or refreshes the token and retries the request once.
 */
package de.lorbevex.ekz.onleihe.backend.auth;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;


import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.BackendException;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.api.ClientService;
import de.lorbevex.ekz.onleihe.backend.request.ClientLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.ClientLoginResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.model.local.ClientToken;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.provider.ActivityProvider;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TokenAuthInterceptor implements Interceptor {

    /**
     * Static, so every interceptor instance shares it: readers load the cached client token, and
     * the writer re-checks and refreshes it.
     */
    private static final ReentrantReadWriteLock TOKEN_LOCK = new ReentrantReadWriteLock();
    /**
     * Serializes addAccount and getAuthToken calls across all instances, so at most one login UI
     * or token request is in progress at a time.
     */
    private static final Lock ACCOUNT_LOCK = new ReentrantLock();
    private final Context mContext;
    private final AccountManager accountManager;
    private final String accountType;
    private final PreferenceStore mStorageUtil;
    private final String clientId;
    private final String clientPassword;
    private final ActivityProvider frontmostActivityProvider;
    private final SupportedMediaVersionTypesStorage mediaVersionTypesStorage;
    private ClientService clientService;

    public TokenAuthInterceptor(Context context, PreferenceStore storageUtil,
                                ActivityProvider frontmostActivityProvider, String clientId,
                                String clientPassword) {
        this.mContext = context;
        this.accountManager = AccountManager.get(context);
        this.accountType = context.getString(R.string.login_account_type);
        this.mStorageUtil = storageUtil;
        this.clientId = clientId;
        this.clientPassword = clientPassword;
        this.frontmostActivityProvider = frontmostActivityProvider;
        this.mediaVersionTypesStorage = new SupportedMediaVersionTypesStorage(storageUtil);
    }

    /**
     * Looked up on first use and cached; it is only called from fetchClientToken while the write
     * lock is held.
     */
    private ClientService getClientApi() {
        if (clientService == null) {
            clientService = ServiceLocator.getInstance(mContext).getCatalogService();
        }
        return clientService;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        String authRequirement = chain.request().header("X-Auth-Requirement");
        if (authRequirement == null) {
            authRequirement = "none";
        }
        if (authRequirement.equals("none")) {
            return chain.proceed(chain.request().newBuilder().removeHeader("X-Auth-Requirement").build());
        }
        if (authRequirement.equals("client")) {
            return interceptWithClientToken(chain);
        } else {
            LibraryAccounts accounts = LibraryAccounts.getInstance(mContext);
            Account account = accounts.getActiveAccount();
            if (accounts.hasPassword(account)) {
                return interceptWithAccount(chain, account, "fullAccess", true);
            } else {
                if (authRequirement.equals("both")) {
                    return interceptWithClientToken(chain);
                } else {
                    return interceptWithAccount(chain, account, "fullAccess", true);
                }
            }
        }
    }

    /**
     * The cached token is read under the read lock only; the network call runs outside it, so
     * requests holding a valid token proceed in parallel.
     */
    private Response interceptWithClientToken(Interceptor.Chain chain) throws IOException {
        // first step: read login token from the store
        ClientToken clientToken;
        TOKEN_LOCK.readLock().lock();
        try {
            clientToken = mStorageUtil.getObject("clientLogin", ClientToken.class);
        } finally {
            TOKEN_LOCK.readLock().unlock();
        }
        try {
            Response response;
            // check, if token is present and not expired
            if ((clientToken != null) && clientToken.isValidAt(new Date())) {
                response = interceptWithToken(chain, clientToken.token, true);
            } else {
                String currentToken = null;
                // The stale token is passed on so fetchClientToken can tell whether another thread
                // has already replaced it.
                if (clientToken != null) {
                    currentToken = clientToken.token;
                }
                // try to login
                response = interceptWithToken(chain, fetchClientToken(currentToken).token, false);
            }
            return response;
        } catch (TokenAuthInterceptor.ClientLoginFailure clientLoginFailure) {
            // A failed client login is returned as the raw HTTP response of the login call, not as
            // an exception.
            return clientLoginFailure.response;
        }
    }

    /**
     * retryOnError permits a single recursive retry after a login or account error.
     */
    private Response interceptWithAccount(Interceptor.Chain chain, Account account, String authTokenType, boolean retryOnError) throws IOException {
        FragmentActivity frontmostActivity;
        try {
            if (frontmostActivityProvider != null) {
                frontmostActivity = frontmostActivityProvider.getFrontmostActivity();
            } else {
                frontmostActivity = null;
            }
            // With no active account and no visible activity, the request goes out without
            // authorization; with an activity, addAccount shows the login UI and getResult blocks
            // until it finishes.
            if (account == null) {
                if (frontmostActivity == null) {
                    return chain.proceed(chain.request().newBuilder().removeHeader("X-Auth-Requirement").build());
                } else {
                    ACCOUNT_LOCK.lock();
                    try {
                        Bundle addAccountResult = accountManager.addAccount(accountType, authTokenType, null, null, frontmostActivity, null, null).getResult();
                        // These keys are the values of AccountManager.KEY_ACCOUNT_NAME and
                        // KEY_ACCOUNT_TYPE.
                        String accountName = addAccountResult.getString("authAccount");
                        String accountTypeName = addAccountResult.getString("accountType");
                        // If the add-account result lacks a name or type, no account can be used.
                        if ((accountName != null) && (accountTypeName != null)) {
                            account = new Account(accountName, accountTypeName);
                        } else {
                            throw new IOException("Unable to add account");
                        }
                    } finally {
                        ACCOUNT_LOCK.unlock();
                    }
                }
            }
            // Expiry is checked ahead of time: once the stored expireDate (epoch ms written by
            // LoginAccountAuthenticator) has passed, the cached token is invalidated, so
            // getAuthToken asks the authenticator instead of returning the stale token.
            String previousToken = accountManager.peekAuthToken(account, authTokenType);
            // test, if token is expired
            String expireDateString = accountManager.getUserData(account, "expireDate");
            if ((previousToken != null) && (expireDateString != null)) {
                long expireDate = Long.valueOf(expireDateString);
                if (System.currentTimeMillis() > expireDate) {
                    accountManager.invalidateAuthToken(accountType, previousToken);
                }
            }
            String token = null;
            ACCOUNT_LOCK.lock();
            try {
                // With an activity, the AccountManager can launch the login Intent itself; without
                // one, blockingGetAuthToken with notifyAuthFailure true posts a notification and
                // returns null, which leads to the IOException below.
                if (frontmostActivity != null) {
                    Bundle accountManagerResult = accountManager.getAuthToken(account, authTokenType, null, frontmostActivity, null, null).getResult();
                    token = accountManagerResult.getString(AccountManager.KEY_AUTHTOKEN);
                } else {
                    token = accountManager.blockingGetAuthToken(account, authTokenType, true);
                }
            } finally {
                ACCOUNT_LOCK.unlock();
            }
            if (token == null) {
                throw new IOException("Unable to get user token");
            }

            if ("loginTrigger".equals(chain.request().header("X-Auth-Interceptor"))) {
                // an interceptor triggers that the login via account must be performed. So we return the accessToken immediately
                // without calling on the backend.
                Response.Builder builder = new Response.Builder();
                // Synthetic 200 response whose JSON body carries only accessToken, serialized with
                // the app's Gson so it parses as a UserLoginResponse.
                builder.request(chain.request());
                builder.protocol(Protocol.HTTP_1_0);
                builder.code(200);
                // OkHttp 3.12 builds no response without a status message.
                builder.message("OK");
                UserLoginResponse responseBody = new UserLoginResponse();
                responseBody.accessToken = token;
                builder.body(ResponseBody.create(MediaType.parse("json"), Serialization.getGson().toJson(responseBody)));
                return builder.build();
            }
            //we got a token, now proceed with it.
            try {
                return chain.proceed(withAuthHeader(chain.request(), token));
            } catch (IOException e) {
                try {
                    // A login or account error found in e surfaces as a BackendException and is
                    // handled in the catch below.
                    return (Response) ErrorHelper.rethrowIfMatched(e, BackendException::isLoginOrAccountError);
                } catch (BackendException e1) {
                    // Invalidate the token and try again.
                    accountManager.invalidateAuthToken(accountType, token);
                    // The second attempt runs with retryOnError false, so a repeated failure
                    // rethrows the original IOException instead of looping.
                    if (retryOnError) {
                        return interceptWithAccount(chain, account, authTokenType, false);
                    } else {
                        throw e;
                    }
                }
            }
        } catch (OperationCanceledException e) {
            // Cancellation is wrapped as AuthCanceledException inside an IOException, because
            // intercept may only throw IOException as a checked exception.
            throw new IOException(new AuthCanceledException());
        } catch (AuthenticatorException e) {
            throw new IOException(e);
        }
    }

    /**
     * On a login error with retry enabled, a new client token is fetched (passing the rejected
     * one) and the request is resent once; that second proceed is not retried.
     */
    private Response interceptWithToken(Interceptor.Chain chain, String token, boolean retryOnError) throws IOException, ClientLoginFailure {
        Request request = chain.request();
        Request reqWithAuth = withAuthHeader(request, token);
        try {
            return chain.proceed(reqWithAuth);
        } catch (IOException e) {
            if (retryOnError) {
                try {
                    return (Response) ErrorHelper.rethrowIfMatched(e, BackendException::isLoginError);
                } catch (BackendException e1) {
                    return chain.proceed(withAuthHeader(request, fetchClientToken(token).token));
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * header() replaces any existing Authorization value, and the routing header is dropped before
     * the request leaves.
     */
    private Request withAuthHeader(Request request, String token) {
        return request.newBuilder()
                .removeHeader("X-Auth-Requirement")
                .header("Authorization", "Bearer " + token)
                .build();
    }

    /**
     * Double-checked under the write lock: a login is made only if the stored token still equals
     * expiredToken. For example, two threads both see token A expire; the first logs in and stores
     * B, and the second finds B differs from A and reuses B. With expiredToken null and nothing
     * stored, TextUtils.equals(null, null) is true, so the first login runs.
     */
    private ClientToken fetchClientToken(String expiredToken) throws IOException, ClientLoginFailure {
        ClientToken clientToken;
        TOKEN_LOCK.writeLock().lock();
        try {
            // perform, only if no token was already retrieved:
            clientToken = mStorageUtil.getObject("clientLogin", ClientToken.class);
            if (TextUtils.equals((clientToken != null) ? clientToken.token : null, expiredToken)) {
                ClientLoginRequest loginRequest = new ClientLoginRequest();
                loginRequest.clientId = clientId;
                loginRequest.clientPass = clientPassword;
                loginRequest.lang = TaskRunner.getLanguageCode(mContext);
                loginRequest.version = "5.4.0";
                // Start time is taken before the call, so expiresInSecs 600 gives startLogin +
                // 600,000 ms, slightly before the server's real expiry.
                long startLogin = System.currentTimeMillis();
                retrofit2.Response<ClientLoginResponse> loginResponse = getClientApi().clientLogin(loginRequest).execute();
                if (!loginResponse.isSuccessful()) {
                    // A non-successful login becomes ClientLoginFailure carrying the raw response,
                    // which interceptWithClientToken returns to the caller.
                    throw new ClientLoginFailure(loginResponse.raw());
                }
                ClientLoginResponse response = loginResponse.body();
                clientToken = new ClientToken();
                clientToken.token = response.accessToken;
                // expiresInSecs may be null, in which case expireDate is stored as null.
                clientToken.expireDate = (response.expiresInSecs != null) ? startLogin + response.expiresInSecs * 1000L : null;

                // Supported media version types are saved only when the response includes them, so
                // an absent list keeps the previously stored one.
                if (response.mediaVersionTypeIds != null) {
                    mediaVersionTypesStorage.set(response.mediaVersionTypeIds);
                }
                // update token in the store
                mStorageUtil.putJsonable("clientLogin", clientToken);
            }
        } finally {
            TOKEN_LOCK.writeLock().unlock();
        }
        return clientToken;
    }

    /**
     * Checked exception that only carries a failed client-login HTTP response out of nested calls;
     * interceptWithClientToken catches it, so it never leaves this class.
     */
    private static class ClientLoginFailure extends Exception {

        final Response response;

        ClientLoginFailure(Response response) {
            this.response = response;
        }
    }
}
