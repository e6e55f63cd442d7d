/*
 * Drives a library login screen. start resolves the library, fetches its login information, and
 * then either shows a user-id and password form or hands an OpenID authorize URI to an
 * OpenUriListener and waits for the redirect broadcast. Form logins go through login. Both paths
 * end in storeAccount, which creates an account through LibraryAccounts and publishes a result
 * bundle in accountResult, or shows a switch dialog when no account comes back. All three requests
 * are submitted on the token of the one shared Cancelable, and loading, errorMessage and
 * loginFormVisible carry the screen state throughout.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.activity.RedirectUriReceiverActivity;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.LoginInformationResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.fragment.AccountFragment;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;

import java.lang.ref.WeakReference;
import java.util.Date;

public class LoginViewModel extends BaseViewModel {

    public final android.databinding.ObservableField<CharSequence> hint = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableField<String> title = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableField<String> userIdLabel = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableField<String> userPassLabel = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableBoolean loading = new android.databinding.ObservableBoolean();
    public final android.databinding.ObservableBoolean loginFormVisible = new android.databinding.ObservableBoolean();
    public final android.databinding.ObservableField<String> errorMessage = new android.databinding.ObservableField<>();
    /**
     * Set to a bundle with account name, type and auth token after a stored login, to the active
     * account with no token after a switch, and to null when the switch dialog is cancelled.
     */
    public final android.databinding.ObservableParcelable<Bundle> accountResult = new android.databinding.ObservableParcelable<>();
    public final android.databinding.ObservableField<String> cancelText = new android.databinding.ObservableField<>();
    /**
     * Read only when a form login succeeds; when false, no password is passed to createAccount.
     */
    public final android.databinding.ObservableBoolean rememberPassword = new android.databinding.ObservableBoolean();

    private CurrentLibrary currentLibrary;
    private LibraryAccounts accountManager;
    private CurrentLibraryManager libraryRepository;
    private UserService apiService;
    /**
     * Every request made here is submitted with this Cancelable's token.
     */
    private final Cancelable subscriptions = CancelToken.createCancelable();
    private String userId;
    private String userPass;
    /**
     * Non-null only while an OpenID redirect is awaited; it is cleared on receipt, on a repeated
     * OpenID start and in pause.
     */
    private BroadcastReceiver redirectReceiver;
    /**
     * Held weakly; if the listener is gone by the time OpenID is needed, an error message is shown
     * instead.
     */
    private WeakReference<OpenUriListener> listenerRef;

    public LoginViewModel(Context context,
            UserService apiService,
            CurrentLibraryManager libraryRepository,
            boolean resumable,
            WeakReference<OpenUriListener> listenerRef) {
        super(context);
        this.accountManager = LibraryAccounts.getInstance(context);
        this.apiService = apiService;
        this.libraryRepository = libraryRepository;
        this.listenerRef = listenerRef;
        // resumable only chooses the text of the cancel button.
        if (resumable) {
            cancelText.set(mContext.getString(R.string.login_resume_without));
        } else {
            cancelText.set(mContext.getString(R.string.cancel));
        }
    }

    @Override
    public void restoreState(Bundle state) {
        state.putString("userId", getUserId());
        state.putString("userPass", getUserPass());
    }

    @Override
    public void saveState(Bundle state) {
        setUserId(state.getString("userId"));
        setUserPass(state.getString("userPass"));
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Notifies BR.userId for this field and also BR.submitEnabled, which setUserPass raises as
     * well.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        notifyPropertyChanged(BR.userId);
        notifyPropertyChanged(BR.submitEnabled);
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
        notifyPropertyChanged(BR.userPass);
        notifyPropertyChanged(BR.submitEnabled);
    }

    public boolean hasCredentials() {
        // TextUtils.isEmpty treats null and "" alike, so both fields must hold at least one
        // character.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userPass);
    }

    public boolean hasLibrary() {
        return currentLibrary != null;
    }

    public boolean handleEditorAction(int action, KeyEvent keyEvent) {
        // A login starts only for the IME Done action with both fields filled; returning true
        // tells the editor the action was consumed.
        if (action == EditorInfo.IME_ACTION_DONE && hasCredentials()) {
            login();
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        super.start();
        // A pending library wins; the current library is read only when there is no pending one.
        currentLibrary = libraryRepository.getPendingLibrary();
        if (currentLibrary == null) {
            currentLibrary = libraryRepository.getCurrentLibrary();
        }
        // With no library at all, nothing is loaded and librarySelected is not raised; login then
        // returns early as well.
        if (currentLibrary == null) {
            return;
        }
        notifyPropertyChanged(BR.librarySelected);
        loading.set(true);
        errorMessage.set(null);
        // Composed as scheme "://" host from two string resources and sent with the language and
        // library id.
        final String redirectUri =
                mContext.getString(R.string.openid_redirect_scheme) + "://" + mContext.getString(
                        R.string.openid_redirect_host);
        // Captured so the response is applied to the library it was requested for, even if
        // currentLibrary changes before it arrives.
        final CurrentLibrary library = currentLibrary;
        final LoginViewModel viewModel = this;
        TaskRunner.submitOn(
                apiService.getLoginInformation(TaskRunner.getLanguageCode(mContext),
                        currentLibrary
                                .lid,
                        redirectUri),
                subscriptions.getToken()).done(r -> viewModel.applyLoginInfo(library, r))
                .fail((org.jdeferred.FailCallback<Throwable>) e -> viewModel.onLoginInfoError(e));

    }

    private void applyLoginInfo(CurrentLibrary library,
            LoginInformationResponse loginInformationResponse) {
        final String authType = loginInformationResponse.libraryAuthType;
        // The match ignores case; any other value, null included, shows the form instead.
        if ("openId".equalsIgnoreCase(authType)) {
            openIdLogin(library, loginInformationResponse.openIdAuthorizeUri);
        } else {
            title.set(loginInformationResponse.title);
            hint.set(loginInformationResponse.hint != null ? StringUtils.trim(
                    AppUtils.fromHtmlCompat(loginInformationResponse.hint)) : null);
            userIdLabel.set(loginInformationResponse.userIdField);
            userPassLabel.set(loginInformationResponse.userPasswordField);

            // On the OpenID path loading stays true until the redirect is handled or fails.
            loading.set(false);
            loginFormVisible.set(true);
        }
    }

    private void onLoginInfoError(Throwable error) {
        // On failure the form is shown with whatever labels and hint it already holds, and loading
        // ends.
        loginFormVisible.set(true);
        loading.set(false);
    }

    /**
     * The receiver is registered before the listener opens the URI, so a redirect that arrives at
     * once is still caught.
     */
    private void openIdLogin(CurrentLibrary library, String authorizeUri) {
        OpenUriListener listener = listenerRef.get();
        if (listener == null) {
            errorMessage.set(mContext.getString(R.string.login_error_no_open_id_login));
            loading.set(false);
        } else {
            // A receiver left by an earlier start is dropped, so a redirect is handled only once.
            if (redirectReceiver != null) {
                mContext.unregisterReceiver(redirectReceiver);
            }
            redirectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver unregisters itself on the first broadcast, so one redirect
                    // leads to exactly one code exchange.
                    mContext.unregisterReceiver(this);
                    redirectReceiver = null;
                    UserLoginRequest loginRequest = new UserLoginRequest();
                    loginRequest.lang = TaskRunner.getLanguageCode(mContext);
                    loginRequest.cid = library.cid;
                    loginRequest.lid = library.lid;
                    loginRequest.libraryAuthType = "openId";
                    // code and state are taken from the redirect intent's extras and sent on for
                    // the token exchange.
                    loginRequest.code = intent.getStringExtra("code");
                    loginRequest.state = intent.getStringExtra("state");
                    // Taken before the request, so the expiry is counted from before the server
                    // answered and never lands later than the server allows.
                    final Date issued = new Date();
                    final CurrentLibrary l = library;
                    TaskRunner
                            .submitOn(apiService.login(loginRequest), subscriptions.getToken())
                            .done(r -> this.handleLogin(l, issued, r))
                            .fail((org.jdeferred.FailCallback<Throwable>) e -> this.handleLoginError(e));
                }

                private void handleLogin(CurrentLibrary library, Date issued,
                        UserLoginResponse loginResponse) {
                    // OpenID accounts are stored without a password.
                    storeAccount(loginResponse,
                            null,
                            library.cid,
                            library.lid,
                            library.title,
                            issued);
                    errorMessage.set(null);
                    loading.set(false);
                }

                private void handleLoginError(Throwable t) {
                    errorMessage.set(
                            mContext.getString(R.string.login_error_no_open_id_login));
                    loading.set(false);
                }
            };
            mContext.registerReceiver(redirectReceiver,
                    RedirectUriReceiverActivity.createIntentFilter());
            listener.openUri(Uri.parse(authorizeUri));
        }
    }

    /**
     * Unregisters a receiver still waiting for a redirect. LoginDialog calls this when it is
     * destroyed, as the receiver must keep waiting while the external page is open.
     */
    @Override
    public void pause() {
        super.pause();
        if (redirectReceiver != null) {
            mContext.unregisterReceiver(redirectReceiver);
            redirectReceiver = null;
        }
    }

    /**
     * Sends the form credentials as a divibib login. The fields are copied into locals first, so
     * the success handler stores exactly what was sent even if the form is edited meanwhile.
     */
    public void login() {
        // With no library this is a no-op, and loading is not touched.
        if (currentLibrary == null) {
            return;
        }
        loading.set(true);
        final String userId = this.userId;
        final String userPass = this.userPass;
        final String cid = currentLibrary.cid;
        final String lid = currentLibrary.lid;
        final UserLoginRequest loginRequest = new UserLoginRequest();
        loginRequest.cid = cid;
        loginRequest.lang = TaskRunner.getLanguageCode(mContext);
        loginRequest.lid = lid;
        loginRequest.libraryAuthType = "divibib";
        loginRequest.userId = userId;
        loginRequest.userPass = userPass;
        final Date issued = new Date();
        final LoginViewModel viewModel = this;
        TaskRunner.submitOn(
                apiService.login(loginRequest),
                subscriptions.getToken()).done(r -> viewModel.onLoginSuccess(userId,
                userPass,
                cid,
                lid,
                issued,
                r)).fail((org.jdeferred.FailCallback<Throwable>) e -> viewModel.onLoginError(e));
    }

    private void onLoginSuccess(String userId,
            String userPass,
            String cid,
            String lid,
            Date issued,
            UserLoginResponse loginResponse) {
        // Falls back to the typed user id when the response carries none, because this value is
        // the first argument to createAccount.
        if (loginResponse.userId == null) {
            loginResponse.userId = userId;
        }
        // The password is kept only when rememberPassword is checked.
        storeAccount(loginResponse,
                rememberPassword.get() ? userPass : null,
                cid,
                lid,
                currentLibrary.title,
                issued);
        errorMessage.set(null);
        loading.set(false);
    }

    private void onLoginError(Throwable error) {
        // The ErrorHelper message for the failure is shown, with the login_error_no_login text as
        // the fallback.
        errorMessage.set(ErrorHelper.getErrorMessage(mContext,
                error,
                mContext.getString(R.string.login_error_no_login)));
        loading.set(false);
    }

    private void storeAccount(UserLoginResponse loginResponse,
            String userPass,
            String cid,
            String lid,
            String title,
            Date issued) {
        final String accessToken = loginResponse.accessToken;
        // The token lifetime in seconds is added to the issue time in milliseconds. For example,
        // expiresInSecs 3600 gives issued + 3,600,000 ms, and the 1000L keeps the product in long
        // arithmetic.
        final long expiresMillis = issued.getTime() + loginResponse.expiresInSecs * 1000L;
        final Account account =
                accountManager.createAccount(loginResponse.userId,
                        userPass,
                        cid,
                        lid,
                        title,
                        loginResponse.accessToken,
                        loginResponse.refreshToken,
                        expiresMillis);
        // When createAccount returns null, the switch dialog is shown and accountResult is left
        // untouched.
        if (account == null) {
            showMaxAccountsDialog();
        } else {
            // Runs before accountResult is set, so its effects are in place before any observer of
            // the result reacts.
            accountManager.resetLibrary(account, libraryRepository);
            Bundle result = createAccountBundle(account, accessToken);
            accountResult.set(result);
        }
    }

    private Bundle createAccountBundle(Account account, String accessToken) {
        Bundle result = new Bundle();
        // A null account still yields the name and type keys, both mapped to null; the token may
        // also be null, as it is when called from onSwitchAccount.
        if (account != null) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        } else {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, null);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, null);
        }
        result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
        return result;
    }

    private void showMaxAccountsDialog() {
        final LoginViewModel viewModel = this;
        // The positive button leads to onSwitchAccount and the negative one to onCancelSwitch;
        // both dismiss the dialog.
        UiUtils.showDialog(new android.support.v7.app.AlertDialog.Builder(mContext)
                .setTitle(R.string.my_account_overview_account_context_menu_switch)
                .setMessage(R.string.my_account_login_reached_max_accounts_hint)
                .setPositiveButton(mContext.getResources()
                                .getQuantityString(R.plurals.navigation_account,
                                        5,
                                        5),
                        (d, w) -> viewModel.onSwitchAccount(d, w))
                .setNegativeButton(android.R.string.cancel, (d, w) -> viewModel.onCancelSwitch(d, w)).create());
    }

    private void onSwitchAccount(DialogInterface dialog, int which) {
        // Publishes the active account without a token, then opens DrawerActivity on
        // AccountFragment.
        Account account = accountManager.getActiveAccount();
        accountResult.set(createAccountBundle(account, null));
        Intent intent = new Intent(mContext, DrawerActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing DrawerActivity forward instead of
        // stacking a new one.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("fragmentClassName", AccountFragment.class.getName());
        mContext.startActivity(intent);
        dialog.dismiss();
    }

    private void onCancelSwitch(DialogInterface dialog, int which) {
        // Clearing accountResult marks the declined switch for its observers.
        accountResult.set(null);
        dialog.dismiss();
    }

    /**
     * Receives the OpenID authorize URI that this view model cannot open by itself.
     */
    public interface OpenUriListener {

        void openUri(Uri uri);
    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_LOGIN);
    }
}
