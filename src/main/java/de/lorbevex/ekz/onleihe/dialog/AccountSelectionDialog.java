/*
 * Lets the user pick, remove or add a library account, in two forms: as a full activity, or as a
 * static `show` dialog that hands the chosen account to the caller. In the activity, an
 * `AccountOverviewViewModel` fills a vertical `RecyclerView` and reports cell presses and add
 * requests back here. Each way out of the activity goes through `finishWithResult`, which returns
 * `RESULT_OK` with two boolean extras. `show` builds the same list in compact mode inside an
 * `AlertDialog` and sets no activity result.
 */
package de.lorbevex.ekz.onleihe.dialog;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.ResultListAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.binding2.RecyclerBinding;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

/**
 * class to switch the current library account.
 * <p>
 * The result extras "resultUserRelogin" and "resultMyAccounts" tell the
 * caller how to continue after the dialog has been closed.
 */
public class AccountSelectionDialog extends Activity {

    /**
     * Static, so every instance shares it; a Runnable posted here keeps its activity reachable
     * until it runs.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used by `switchAccount` to remove an account and by `startLogin` to check whether one more
     * can be added.
     */
    private LibraryAccounts accountManager;
    /**
     * Kept in a field so `onSaveInstanceState` can pass its state into the outgoing bundle.
     */
    private AccountOverviewViewModel accountPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This same layout is inflated by `show`, so both forms share one `recyclerView` binding.
        RecyclerBinding binding = DataBindingUtil
                .setContentView(this, R.layout.fragment_my_account_overview);

        Context context = this.getApplicationContext();

        accountManager = LibraryAccounts.getInstance(context);
        ThemeViewModel themeViewModel = ThemeViewModel.getInstance(context);
        // Built with the same five arguments as in `show`; the two service getters come from the
        // same `ServiceLocator` instance.
        accountPresenter = new AccountOverviewViewModel(context,
                                                        PreferenceStore
                                                                .create(context),
                                                        LibraryAccounts
                                                                .getInstance(
                                                                        context),
                                                        ServiceLocator
                                                                .getInstance(
                                                                        context)
                                                                .getUserService(),
                                                        ServiceLocator
                                                                .getInstance(
                                                                        context)
                                                                .getBookService());
        ResultListAdapter adapter = new ResultListAdapter(accountPresenter,
                                                          themeViewModel);
        binding.recyclerView.setAdapter(adapter);
        LinearLayoutManager lim = new LinearLayoutManager(this,
                                                          LinearLayoutManager.VERTICAL,
                                                          false);
        binding.recyclerView.setLayoutManager(lim);

        // A pressed account cell goes to `switchAccount`, and the add entry goes to `startLogin`;
        // nothing else closes the activity apart from a login result.
        accountPresenter.setAccountCellListener(account -> switchAccount(account));
        accountPresenter.setAddAccountListener(this::startLogin);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        accountPresenter.saveState(outState);
    }

    /**
     * Removes the pressed account, refreshes the list and, 300 ms later on the main looper,
     * finishes with relogin true and myAccounts false.
     */
    private void switchAccount(Account account) {
        accountManager.removeFromLibrary(this, account);
        accountPresenter.refreshItems();
        // The activity closes only when this delayed post runs, not during this call.
        mainHandler.postDelayed(this::finishWithRelogin, 300);
    }

    private void finishWithRelogin() {
        finishWithResult(/* relogin */true, /* myAccounts */ false);
    }

    private void startLogin() {
        // When no further account may be added, no login is started and the caller gets relogin
        // false, myAccounts true.
        if (accountManager.canAddAccount()) {
            Intent login = new Intent(this, LoginDialog.class);
            login.putExtra("hasSkipButton", false);
            // Request code 101 is what `onActivityResult` checks to recognise this login.
            startActivityForResult(login, 101);
        } else {
            finishWithResult(/* relogin */false, /* myAccounts */ true);
        }
    }

    /**
     * The result code is always `RESULT_OK`; the caller reads the two extras instead. The pairs
     * sent are (true, false) after removing an account or after a successful login, and (false,
     * true) when `canAddAccount` is false.
     */
    private void finishWithResult(boolean relogin, boolean myAccounts) {
        Intent result = new Intent();
        result.putExtra("resultUserRelogin", relogin);
        result.putExtra("resultMyAccounts", myAccounts);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case 101:
                // A login that ends with anything other than `RESULT_OK` leaves this activity open
                // on the account list.
                if (resultCode == Activity.RESULT_OK)
                    finishWithResult(/* relogin */true, /* myAccounts */ false);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Needs no running instance of this activity. It shows `accounts` in compact mode; a tap
     * closes the dialog and forwards the account to `cellListener`, and Cancel only closes it.
     */
    public static void show(Context context,
                            Account[] accounts,
                            AccountOverviewViewModel.AccountCellListener cellListener) {

        RecyclerBinding accountOverview = DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.fragment_my_account_overview,
                null,
                false);

        // Adds `margin_normal` as top padding only, so the list does not touch the dialog title.
        accountOverview.getRoot().setPadding(0,
                                       context.getResources().getDimensionPixelSize(R.dimen.margin_normal),
                                       0,
                                       0);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(accountOverview.getRoot())
                                   .setTitle(R.string.action_other_account_change)
                                   .setNegativeButton(R.string.cancel,
                                      AccountSelectionDialog::onCancelClicked)
                                   .create();


        ThemeViewModel themeViewModel = ThemeViewModel.getInstance(context);
        AccountOverviewViewModel accountOverviewViewModel = new AccountOverviewViewModel(context,
                                                                                         PreferenceStore.create(
                                                                                                 context),
                                                                                         LibraryAccounts.getInstance(
                                                                                                 context),
                                                                                         ServiceLocator.getInstance(
                                                                                                 context).getUserService(),
                                                                                         ServiceLocator.getInstance(
                                                                                                 context).getBookService());
        // The list comes from the `accounts` argument here, while the activity form never calls
        // `setAccounts`.
        accountOverviewViewModel.setAccounts(accounts);
        accountOverviewViewModel.setAccountCellListener(account -> onAccountPicked(dialog,
                                                                                   cellListener,
                                                                                   account));
        accountOverviewViewModel.setCompactMode(true);

        ResultListAdapter adapter = new ResultListAdapter(accountOverviewViewModel,
                                                          themeViewModel);
        accountOverview.recyclerView.setAdapter(adapter);

        LinearLayoutManager lim = new LinearLayoutManager(context,
                                                          LinearLayoutManager.VERTICAL,
                                                          false);
        accountOverview.recyclerView.setLayoutManager(lim);

        UiUtils.showDialog(dialog);
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onAccountPicked(AlertDialog dialog,
                                        AccountOverviewViewModel.AccountCellListener cellListener,
                                        Account account) {
        // The dialog is dismissed before the listener runs. A null `cellListener` still closes it
        // and does nothing more.
        dialog.dismiss();
        if (cellListener != null)
            cellListener.onPressAccountCell(account);
    }

}
