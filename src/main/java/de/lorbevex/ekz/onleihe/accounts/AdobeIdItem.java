/*
 * Holds the email and password form for Adobe ID activation through a ReaderFacade. Setting either
 * field re-checks validity, which drives the activate button. While activated, the form is always
 * valid and shows the facade's user name. onLoginClick hides the keyboard, flags loading and calls
 * activate, and the listener callbacks clear loading and report success or errors to the
 * AdobeIdListener. onForgotClick logs out and rebuilds the form from the resulting login state,
 * and saveState and restoreState carry the field values through a Bundle.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.interfaces.ActivationListener;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.util.EmailValidator;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

/**
 * View item for a single adobe account.
 */
public class AdobeIdItem extends BaseViewModel implements AccountOverviewViewModel.LoginItem {
    private ReaderFacade account;
    private final AccountOverviewViewModel.WebsiteListener websiteCallback;
    private String mEmail;
    private final AccountOverviewViewModel.AdobeIdListener callback;
    private String password;
    private boolean loading;
    private boolean valid;
    private boolean activated;


    public AdobeIdItem(final Context context, final ReaderFacade account, final AccountOverviewViewModel.AdobeIdListener callback, final AccountOverviewViewModel.WebsiteListener websiteCallback) {
        super(context);
        this.loading = false;
        this.valid = false;
        this.callback = callback;
        this.websiteCallback = websiteCallback;
        this.account = account;
        // The initial activated state comes from the facade, which fills or clears the fields and
        // sets validity before start() runs.
        this.setActivated(this.account.isLoggedIn());
        this.start();
    }

    @Override
    public String getUsername() {
        return mEmail;
    }

    @Override
    public void setUsername(String email) {
        this.mEmail = email;
        notifyPropertyChanged(BR.activationEmail);
        updateValidity();
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
        notifyPropertyChanged(BR.password);
        updateValidity();
    }

    private void updateValidity() {
        if (!this.activated) {
            setValid(EmailValidator.isValidEmailAddress(this.mEmail) && !TextUtils.isEmpty(this.password));
        } else {
            setValid(true);
        }
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    private void setActivated(boolean activated) {
        this.activated = activated;
        if (this.activated) {
            // activated is assigned first, so the validity check inside setUsername yields true.
            setUsername(this.account.getUserName());
        } else {
            // Clearing both fields leaves validity false, because an empty email fails the email
            // check.
            setUsername("");
            setPassword("");
        }
        notifyPropertyChanged(BR.activated);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
        // The callback is used without a null check, so this item needs a non-null
        // AdobeIdListener.
        callback.onStateChanged(this.loading);
        this.notifyPropertyChanged(BR.loading);
    }

    @Override
    public boolean isBusy() {
        return loading;
    }

    private void setValid(boolean valid) {
        this.valid = valid;
        notifyPropertyChanged(BR.activateEnabled);
    }

    @Override
    public boolean isRemembered() {
        // Reports the validity flag whose changes are announced as activateEnabled.
        return this.valid;
    }

    @Override
    public void onLoginClick(View view) {
        // Only emptiness is checked here; email format is enforced through the validity flag that
        // enables the button.
        if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(password)) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard is skipped when there is no input service, no view or no window
            // token.
            if (imm != null && view != null) {
                IBinder token = view.getWindowToken();
                if (token != null) {
                    imm.hideSoftInputFromWindow(token, 0);
                }
            }
            setLoading(true);
            this.account.activate(mEmail, password, new ActivationListener() {
                @Override
                public void onSuccess() {
                    setLoading(false);
                    // Re-reads the facade instead of assuming activation succeeded.
                    setActivated(account.isLoggedIn());
                    callback.onLoginRequested();
                }

                @Override
                public void onWrongPassword() {
                    setLoading(false);
                    callback.onErrorMessage(mContext.getString(R.string.adobe_activation_passworderror));
                }

                @Override
                public void onError(final String message) {
                    setLoading(false);
                    callback.onErrorMessage(message);
                }
            });
        }
    }

    @Override
    public void onForgotClick(View view) {
        this.account.logout();
        boolean loggedIn = this.account.isLoggedIn();
        this.setActivated(loggedIn);
        // setActivated already recomputed validity; this then forces it to match the login state
        // after logout.
        this.setValid(loggedIn);
    }

    @Override
    public void onHelpClick(View view) {
        if (this.websiteCallback != null) {
            this.websiteCallback.onOpenWebsite(mContext.getString(R.string.adobe_link));
        }
    }

    @Override
    public void saveState(Bundle state) {
        // These keys must match the ones read in restoreState.
        state.putString("adobeIdEmail", this.mEmail);
        state.putString("adobeIdPassword", this.password);
    }

    @Override
    public void restoreState(Bundle state) {
        // A missing key yields null, which both setters accept; validity then follows the normal
        // rule.
        setUsername(state.getString("adobeIdEmail"));
        setPassword(state.getString("adobeIdPassword"));
    }
}
