/*
 * Runs the library-account login as an `AccountAuthenticatorActivity`. On creation it decides
 * whether to start `LoginViewModel` at once or first open `LibrarySelectionDialog` (request 100),
 * whose `RESULT_OK` starts the login. When the presenter publishes `accountResult`, that bundle
 * becomes the authenticator result and the activity finishes with `RESULT_OK`. `onDestroy` clears
 * any pending library choice and detaches the result callback.
 */
package de.lorbevex.ekz.onleihe.dialog;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.databinding.ObservableParcelable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.LoginFragmentBinding;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.viewmodel.LoginViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.lang.ref.WeakReference;

/**
 * An {@link AccountAuthenticatorActivity} that lets the user log in to a library account.
 * <p>
 * Without a selected library the library selection is opened first.
 */
public class LoginDialog extends AccountAuthenticatorActivity implements LoginViewModel.OpenUriListener {

    private LoginFragmentBinding binding;
    private LoginViewModel loginPresenter;
    /**
     * Kept in a field so `onDestroy` can remove exactly this callback from `accountResult`.
     */
    private WeakPropertyChangedCallback<LoginDialog, ObservableParcelable<Bundle>> resultCallback;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Inflate layout
        binding = DataBindingUtil
                .setContentView(this, R.layout.dialog_login);
        Intent args = getIntent();
        // Defaults to false, which is what `AccountSelectionDialog` sends explicitly.
        final boolean hasSkipButton = args.getBooleanExtra("hasSkipButton", false);
        // Counted once here. The skip lambda captures this value, so later changes to the account
        // count do not affect it.
        final boolean hasAccounts = LibraryAccounts.getInstance(this).getAccountCount() > 0;
        // When set, this is a relogin for an existing account: its name is used as the user id,
        // and the library selection is skipped.
        Account existing = args.getParcelableExtra("reloginAccount");

        UserService userService = ServiceLocator.getInstance(this).getUserService();
        CurrentLibraryManager libraryManager = CurrentLibraryManager.getInstance(this);
        loginPresenter = new LoginViewModel(this,
                                                           userService,
                                                           libraryManager,
                                                           hasSkipButton,
                                                           new WeakReference<>(this));
        if (savedInstance != null)
            loginPresenter.saveState(savedInstance);
        if (existing != null)
            loginPresenter.setUserId(LibraryAccounts.stripAccountSuffix(existing.name));

        binding.setViewModel(loginPresenter);
        binding.setModel(ThemeViewModel.getInstance(this));
        binding.setPrimaryClickListener(this::onCancelClick);
        binding.setSecondaryClickListener(v -> onSkipClick(hasAccounts, v));

        // Applied after the relogin account's name, so a `username` extra wins if both are
        // present.
        String username = getIntent().getStringExtra("username");
        if (username != null)
            loginPresenter.setUserId(username);

        resultCallback = new WeakPropertyChangedCallback<>(this, LoginDialog::finishWithAccountResult);
        loginPresenter.accountResult.addOnPropertyChangedCallback(resultCallback);

        // scroll to the bottom once an error message is shown
        loginPresenter.errorMessage.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Casts without a check, which holds only while `errorMessage` is an
                // `ObservableField<String>`.
                String errorMessage = ((ObservableField<String>) sender).get();
                if (!TextUtils.isEmpty(errorMessage)) {
                    binding.scrollContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            binding.scrollContainer.smoothScrollTo(0, binding.scrollContainer.getBottom());
                            binding.scrollContainer.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        });

        // A pending library is preferred over the current one when choosing whether the login can
        // start directly.
        CurrentLibrary lib = libraryManager.getPendingLibrary();
        if (lib == null) {
            lib = libraryManager.getCurrentLibrary();
        }
        // `&&` binds tighter, so the login starts for a relogin, or when a library is known and no
        // accounts exist yet. For example, with one saved account and no relogin, the library
        // selection opens first and is told to save its choice temporarily.
        if (existing != null || lib != null && !hasAccounts) {
            loginPresenter.start();
        } else {
            openLibrarySelection(hasAccounts);
        }
    }

    private void onCancelClick(View v) {
        // `AccountSelectionDialog` treats this non-OK result by staying open.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onSkipClick(boolean hasAccounts, View v) {
        openLibrarySelection(hasAccounts);
    }

    /**
     * Passes the presenter's bundle to `setAccountAuthenticatorResult`, which
     * `AccountAuthenticatorActivity` reports to the account manager when the activity finishes.
     */
    private static void finishWithAccountResult(LoginDialog sender,
                                                ObservableParcelable<Bundle> observable,
                                                int propertyId) {
        sender.setAccountAuthenticatorResult(observable.get());
        sender.setResult(RESULT_OK);
        sender.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100: requestCode LibrarySelectionDialog
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loginPresenter.start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The cast selects the `CurrentLibrary` overload of `setPendingLibrary`. Clearing it here
        // means a later login does not pick up a stale pending library.
        CurrentLibraryManager.getInstance(this).setPendingLibrary((CurrentLibrary) null);
        loginPresenter.accountResult.removeOnPropertyChangedCallback(resultCallback);
        loginPresenter.pause();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes into `outState` before `super` stores the view state.
        loginPresenter.restoreState(outState);
        super.onSaveInstanceState(outState);
    }

    private void openLibrarySelection(boolean saveChoiceTemp) {
        Intent libSelect = new Intent(this, LibrarySelectionDialog.class);
        libSelect.putExtra("saveChoiceTemp", saveChoiceTemp);
        startActivityForResult(libSelect, 100);
    }

    @Override
    public void openUri(Uri uri) {
        // Opens the URI with whatever app handles `ACTION_VIEW` for it.
        this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
