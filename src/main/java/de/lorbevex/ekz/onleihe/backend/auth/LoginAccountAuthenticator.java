/*
 * Account authenticator for the library login account type. Adding an account, and any token
 * request that cannot be met without the user, both return an Intent for LoginDialog. getAuthToken
 * tries three steps in order: a re-login with the refresh token kept in the account's password
 * slot, then a full login with the cid, lid and encrypted password kept in user data, then the
 * login form. Each successful login stores the new refresh token, access token and an absolute
 * expiry time in the AccountManager; TokenAuthInterceptor reads that expiry to decide when to
 * invalidate a cached token. confirmCredentials, updateCredentials and editProperties return null,
 * and hasFeatures reports false for every feature.
 */
package de.lorbevex.ekz.onleihe.backend.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import retrofit2.Response;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.BackendException;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.request.UserReLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.dialog.LoginDialog;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.KeysetCipher;
import de.lorbevex.ekz.onleihe.util.TaskRunner;

import java.io.IOException;
import java.util.Date;

public class LoginAccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "c";
    /**
     * Resolved once through ServiceLocator in the constructor; both login calls in getAuthToken go
     * through it.
     */
    public UserService loginApi;
    private final Context mContext;
    /**
     * Account type read from resources; it, not the type of the passed account, is written into
     * successful token results.
     */
    private final String accountType;

    public LoginAccountAuthenticator(Context context) {
        super(context);
        this.accountType = context.getString(R.string.login_account_type);
        mContext = context;
        loginApi = ServiceLocator.getInstance(mContext).getUserService();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.v(TAG, "addAccount()");
        final Intent intent = new Intent(mContext, LoginDialog.class);
        intent.putExtra("accountType", accountType);
        intent.putExtra("authTokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, final String authTokenType, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "getAuthToken() account=" + account.name + " type="
                + account.type);
        final Bundle result = new Bundle();
        // Only the "fullAccess" token type is served; any other type yields an error bundle rather
        // than an exception.
        if (!authTokenType.equals("fullAccess")) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // Tokens are issued only for the account that LibraryAccounts reports as active; other
        // accounts get an error bundle.
        if (!LibraryAccounts.getInstance(mContext).isActiveAccount(account)) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "wrong user");
            return result;
        }
        AccountManager accountManager = AccountManager.get(mContext);

        // The password slot holds the refresh token, not the user's password; every successful
        // login below overwrites it.
        String refreshToken = accountManager.getPassword(account);

        if (refreshToken != null) {
            // we can try to get a re-login
            Log.i(TAG, "Trying to refresh access token");
            try {
                UserReLoginRequest reLoginRequest = new UserReLoginRequest();
                reLoginRequest.refreshToken = refreshToken;
                // Time is taken before the call, so the stored expiry errs early: a start at
                // 1,000,000 ms with expiresInSecs 3600 gives expireDate 4,600,000.
                Date startDate = new Date();
                Response<UserLoginResponse> loginResponse = loginApi.reLogin(reLoginRequest).execute();
                // A non-successful response is not an error here; control falls through to the
                // stored-credentials attempt.
                if (loginResponse.isSuccessful()) {
                    UserLoginResponse user = loginResponse.body();
                    String expireDate = String.valueOf(startDate.getTime() + (user.expiresInSecs * 1000));
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    result.putString(AccountManager.KEY_AUTHTOKEN, user.accessToken);
                    accountManager.setPassword(account, user.refreshToken);
                    accountManager.setAuthToken(account, authTokenType, user.accessToken);
                    accountManager.setUserData(account, "expireDate", expireDate);
                    return result;
                }
            } catch (IOException e) {
                BackendException bex = ErrorHelper.findBackendException(e);
                // Access denied means the refresh token is no longer accepted, so the stored
                // password is tried next; any other IO failure aborts with NetworkErrorException.
                if ((bex != null) && bex.isAccessDenied()) {
                    // user access denied. Go on with the stored credentials...
                } else {
                    throw new NetworkErrorException(e);
                }
            }
        }

        // try to re-login with stored credentials
        String cid = accountManager.getUserData(account, "cid");
        String lid = accountManager.getUserData(account, "lid");
        String enPassword = accountManager.getUserData(account, "password");
        // All three stored values must be present; if any is missing, the login form is returned
        // instead.
        if ((cid != null) && (lid != null) && (enPassword != null)) {
            Log.i(TAG, "Trying to relogin with stored password.");
            try {
                UserLoginRequest loginRequest = new UserLoginRequest();
                loginRequest.lang = TaskRunner.getLanguageCode(mContext);
                loginRequest.cid = cid;
                loginRequest.lid = lid;
                loginRequest.libraryAuthType = "divibib";
                // The backend user id is the account name with its suffix stripped by
                // LibraryAccounts.
                loginRequest.userId = LibraryAccounts.stripAccountSuffix(account.name);
                // The stored password is decrypted with KeysetCipher just before the request.
                loginRequest.userPass = KeysetCipher.getInstance(mContext).decrypt(enPassword);

                Date startDate = new Date();
                Response<UserLoginResponse> loginResponse = loginApi.login(loginRequest).execute();
                if (loginResponse.isSuccessful()) {
                    UserLoginResponse user = loginResponse.body();
                    String expireDate = String.valueOf(startDate.getTime() + (user.expiresInSecs * 1000));
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    result.putString(AccountManager.KEY_AUTHTOKEN, user.accessToken);
                    accountManager.setPassword(account, user.refreshToken);
                    accountManager.setAuthToken(account, authTokenType, user.accessToken);
                    accountManager.setUserData(account, "expireDate", expireDate);
                    return result;
                }
            } catch (Exception e) {
                BackendException bex = ErrorHelper.findBackendException(e);
                if ((bex != null) && bex.isAccessDenied()) {
                    // user access denied. Go on with the login form...
                } else {
                    throw new NetworkErrorException(e);
                }
            }
        }
        // return login form
        Log.i(TAG, "Starting login activity");
        // Last resort: the login form, pre-filled with the stripped user name, carrying the
        // existing account as "reloginAccount" and the response for reporting back.
        Intent intent = new Intent(mContext, LoginDialog.class);
        intent.putExtra("username", LibraryAccounts.stripAccountSuffix(account.name));
        intent.putExtra("authTokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                response);
        intent.putExtra("reloginAccount", account);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Only "fullAccess" has a label, and that label is the type name itself.
        if (authTokenType.equals("fullAccess")) {
            return authTokenType;
        } else {
            return null;
        }
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        // No feature is supported, whatever is asked for.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }
}
