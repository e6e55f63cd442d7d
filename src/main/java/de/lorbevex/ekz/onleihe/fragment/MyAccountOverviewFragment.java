/*
 * Shows the library accounts screen as a grid and turns callbacks from AccountOverviewViewModel
 * into Android UI. onCreate builds the presenter and registers handlers for Adobe ID activation,
 * website links, contact actions, the per-account popup menu, adding an account and tapping an
 * account cell. The fragment answers each event with a dialog, a Custom Tab, a popup or the login
 * activity. onBind attaches the presenter to the RecyclerView through ResultListAdapter. The
 * presenter starts and pauses with the lifecycle and the user-visible hint, and its state goes
 * through the instance-state bundle.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.adapter.ResultListAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.response.ContactMethodChoicesResponse;
import de.lorbevex.ekz.onleihe.binding2.RecyclerBinding;
import de.lorbevex.ekz.onleihe.dialog.LoginDialog;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.view.GridSpacingDecoration;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public class MyAccountOverviewFragment extends BaseBindingFragment<RecyclerBinding> {

    /**
     * Created in onCreate; apart from updatePresenterState, the lifecycle callbacks use it without
     * a null check, so they rely on onCreate having run.
     */
    private AccountOverviewViewModel presenter;

    private ThemeViewModel appSettings;

    /**
     * Non-null only while activation reports active through onStateChanged, which both creates and
     * clears it, so at most one progress dialog exists at a time.
     */
    ProgressDialog progressDialog;

    /**
     * Receives Adobe ID activation events; each callback that shows a dialog posts to the main
     * looper, so the presenter may call it from any thread.
     */
    private AccountOverviewViewModel.AdobeIdListener activationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets the reader from the application's reader provider, the preferences,
        // the account store and the user and book services, all looked up with the fragment's
        // context.
        presenter = new AccountOverviewViewModel(getContext(),
                OnleiheApplication.getReaderProvider(getContext())
                        .getReader(), PreferenceStore.create(getContext()), LibraryAccounts.getInstance(getContext()), ServiceLocator.getInstance(getContext()).getUserService(), ServiceLocator.getInstance(
                getContext()).getBookService());
        appSettings = ThemeViewModel.getInstance(getContext());
        activationListener = new AccountOverviewViewModel.AdobeIdListener() {

            @Override
            public void onLoginRequested() {
                // Posting to a main-looper Handler builds and shows the success dialog on the UI
                // thread, whatever thread the presenter calls from.
                new Handler(Looper.getMainLooper()).post(this::showActivationSuccess);
            }

            private void showActivationSuccess() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.success)
                        .setMessage(R.string.adobe_activation_success)
                        .setPositiveButton(R.string.ok, this::dismissSuccessDialog);
                UiUtils.showDialog(builder.create());
            }

            private void dismissSuccessDialog(
                    DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

            @Override
            public void onErrorMessage(final String errorMessage) {
                // The raw message is localized through ErrorHelper on the main thread before the
                // error dialog shows it.
                new Handler(Looper.getMainLooper()).post(() -> showErrorDialog(errorMessage));
            }

            private void showErrorDialog(String errorMessage) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error_general_title)
                        .setMessage(ErrorHelper.localizeMessage(getContext(), errorMessage))
                        .setPositiveButton(R.string.ok, this::dismissErrorDialog);
                UiUtils.showDialog(builder.create());
            }

            private void dismissErrorDialog(DialogInterface di, int i) {
                di.dismiss();
            }

            @Override
            public void onStateChanged(boolean active) {
                // Example: active=true with no dialog shows a cancelable, indeterminate progress
                // dialog; a later active=false dismisses it and clears the field; repeating the
                // same value does nothing.
                if (progressDialog != null && !active) {
                    progressDialog.dismiss();
                    progressDialog = null;
                } else if (progressDialog == null && active) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getContext().getText(R.string.adobe_activation_running));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                }
            }
        };
        presenter.setAdobeIdListener(activationListener);
        // Method references route each presenter event to a handler in this fragment; the saved
        // bundle is handed to the presenter only when the fragment is being recreated.
        presenter.setWebsiteListener(this::openUrl);
        presenter.setContactListener(this::handleContactMethod);
        presenter.setContextMenuListener(this::showAccountMenu);
        presenter.setAddAccountListener(this::openLogin);
        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState);
        }
        presenter.setAccountCellListener(this::switchAccount);
    }

    private void openUrl(String url) {
        // The Custom Tab is tinted with the theme's current primary colour and hides its URL bar
        // on scroll; if no activity can handle the intent, the exception is caught and nothing
        // opens.
        CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().setToolbarColor(appSettings.primaryColor.get()).enableUrlBarHiding().build();
        Intent intent = tabsIntent.intent;
        intent.setData(Uri.parse(url));
        try {
            ActivityCompat.startActivity(getActivity(), intent, tabsIntent.startAnimationBundle);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void handleContactMethod(ContactMethodChoicesResponse contactMethod, View v) {
        // A null contact method falls back to SHOW_IMPRINT, so the SHOW_EXTERNAL branch only runs
        // with a non-null contactMethod and can read its url.
        final ContactMethodChoicesResponse.MethodType methodType = contactMethod != null
                ? contactMethod.methodType
                : ContactMethodChoicesResponse.MethodType.SHOW_IMPRINT;
        switch (methodType) {
            case POST_MESSAGING_V1:
                showMessagingDialog();
                break;
            case SHOW_IMPRINT:
                // The imprint is the about screen of DrawerActivity; under any other host activity
                // this choice does nothing.
                if (getContext() instanceof DrawerActivity) {
                    ((DrawerActivity) getContext()).showAboutFragment();
                }
                break;
            case SHOW_EXTERNAL:
                CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder()
                        .setToolbarColor(appSettings.primaryColor.get()).enableUrlBarHiding().build();
                Intent intent = tabsIntent.intent;
                intent.setData(Uri.parse(contactMethod.url));
                try {
                    ActivityCompat.startActivity(getActivity(), intent, tabsIntent.startAnimationBundle);
                } catch (ActivityNotFoundException e) {
                }
                break;
            default:
                break;
        }
    }

    private void showAccountMenu(Account account, View v) {
        // Builds the popup anchored to the tapped view: Switch is disabled for the account that is
        // already active, and the logout item reads Logout or Login depending on whether a
        // password is stored.
        PopupMenu menu = new PopupMenu(getContext(), v);
        menu.getMenuInflater().inflate(R.menu.my_account_overview_account_context_menu, menu.getMenu());
        final LibraryAccounts libraryAccounts = LibraryAccounts.getInstance(getContext());
        final boolean isActiveAccount = libraryAccounts.isActiveAccount(account);
        menu.getMenu().findItem(R.id.my_account_switch).setEnabled(!isActiveAccount);
        final boolean loggedIn = libraryAccounts.hasPassword(account);
        menu.getMenu().findItem(R.id.my_account_logout).setTitle(getString(loggedIn
                ? R.string.my_account_overview_account_context_menu_logout
                : R.string.my_account_overview_account_context_menu_login));
        // loggedIn is captured when the menu opens, so the click handler acts on the login state
        // from that moment.
        menu.setOnMenuItemClickListener(
                item -> onAccountMenuItemClick(account, loggedIn, libraryAccounts, item));
        menu.show();
    }

    private boolean onAccountMenuItemClick(Account account, boolean loggedIn,
            LibraryAccounts libraryAccounts, MenuItem item) {
        // Every path returns true, so each click counts as handled; ids not listed here do
        // nothing.
        switch (item.getItemId()) {
            case R.id.my_account_edit:
                showEditAccount(account);
                break;
            case R.id.my_account_switch:
                switchAccount(account);
                break;
            case R.id.my_account_logout:
                // A logged-in account is removed through the presenter; an account without a
                // password is first made active and then opened in the login activity as the
                // relogin account.
                if (loggedIn) {
                    presenter.removeAccount(account);
                    Toast.makeText(getContext(), getString(R.string.my_account_logged_out),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    switchAccount(account);
                    openLoginDialog(account);
                }
                break;
            case R.id.my_account_delete:
                // Deletion waits for a yes/no confirmation; no only dismisses the dialog.
                UiUtils.showDialog(new AlertDialog.Builder(getContext()).setTitle(R.string.my_account_overview_account_context_menu_delete)
                        .setMessage(R.string.my_account_delete_account_question)
                        .setPositiveButton(android.R.string.yes, (di, i) -> deleteAccountOnConfirm(libraryAccounts, account, di, i))
                        .setNegativeButton(android.R.string.no, MyAccountOverviewFragment::dismissDialog)
                        .create());
                break;
        }
        return true;
    }

    private void deleteAccountOnConfirm(LibraryAccounts libraryAccounts, Account account,
            DialogInterface dialog, int i) {
        // The account is deleted only if the fragment is still attached when yes is tapped, but
        // the refresh and the dismiss run either way.
        if (getContext() != null) {
            deleteAccount(libraryAccounts, account);
        }
        presenter.refreshItems();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private void openLogin() {
        // Adds an account by opening the login activity without an account to re-login.
        openLoginDialog(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // Detaches the anonymous activation listener, whose callbacks use this fragment's
            // context, so later presenter events no longer reach it.
            presenter.setAdobeIdListener(null);
        }
        super.onDestroy();
    }

    private void showMessagingDialog() {
        final ContactFormDialog dialog = new ContactFormDialog();
        // The contact form gets target request code 1, while onActivityResult reacts only to code
        // 0.
        dialog.setTargetFragment(this, 1);
        dialog.show(getFragmentManager(), ContactFormDialog.class.getSimpleName());
    }

    private void deleteAccount(final LibraryAccounts libraryAccounts, final Account account) {
        Account[] accounts = libraryAccounts.getAccounts();
        // When the account being deleted is active and others exist, the first other account is
        // passed to removeFromLibrary, the same call switchAccount uses, before the delete.
        // Example: with A active and B present, deleting A switches to B first; with only A, A is
        // deleted without a switch.
        if (libraryAccounts.isActiveAccount(account) && accounts.length > 1) {
            for (Account a : accounts) {
                if (!libraryAccounts.isSameAccount(a, account)) {
                    libraryAccounts.removeFromLibrary(getContext(), a);
                    break;
                }
            }
        }
        libraryAccounts.deleteAccount(getContext(), account);
    }

    private void showEditAccount(Account account) {
        final EditReservationEmailDialog dialog = new EditReservationEmailDialog();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("account", account);
        dialog.setArguments(bundle);
        // Target request code 0 matches the code onActivityResult checks before it rebuilds the
        // items; the dialog reads the account from the "account" argument.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), EditReservationEmailDialog.class.getSimpleName());
    }

    private void switchAccount(Account account) {
        // Also serves as the account-cell tap handler: it hides the keyboard, passes the account
        // to removeFromLibrary and refreshes the presenter so the grid shows the change.
        UiUtils.hideKeyboard(getContext(), getView());
        LibraryAccounts.getInstance(getContext()).removeFromLibrary(getContext(), account);
        presenter.refreshItems();
    }

    private void openLoginDialog(Account account) {
        UiUtils.hideKeyboard(getContext(), getView());
        Intent intent = new Intent(getContext(), LoginDialog.class);
        // The login activity opens without a skip button; onActivityResult here does not react to
        // request code 101.
        intent.putExtra("hasSkipButton", false);
        intent.putExtra("reloginAccount", account);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onBind(RecyclerBinding binding, Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        binding.setListViewModel(presenter);
        RecyclerView.Adapter adapter = new ResultListAdapter(presenter, appSettings);
        binding.recyclerView.setAdapter(adapter);
        // Example: with 3 columns from the result_list_columns resource, an item of view type 6
        // takes span 3 and fills its row, while each other item takes span 1, so three of them
        // share a row.
        int columns = getResources().getInteger(R.integer.result_list_columns);
        GridLayoutManager lm = new GridLayoutManager(getContext(), columns);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items of view type 6 span the whole row
                return adapter.getItemViewType(position) == 6
                        ? columns
                        : 1;
            }
        });
        binding.recyclerView.setLayoutManager(lm);

        int sectionSpacing = (int) getResources().getDimension(R.dimen.margin_small);
        // Spacing is added only to a grid with more than one column; a single column gets no
        // decoration.
        if (columns > 1) {
            binding.recyclerView.addItemDecoration(new GridSpacingDecoration(sectionSpacing));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updatePresenterState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updatePresenterState();
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePresenterState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop always pauses, whereas onStart resumes only while the visible hint is true.
        presenter.pause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK triggers rebuildItems(false); any other result is
        // passed on to the superclass unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            presenter.rebuildItems(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its state after the superclass, and onCreate hands the same bundle
        // back to restoreState.
        presenter.saveState(outState);
    }

    /**
     * Called from onViewCreated, setUserVisibleHint and onStart. The null check covers a hint set
     * before onCreate. The presenter runs only while getUserVisibleHint() is true, and is paused
     * otherwise.
     */
    private void updatePresenterState() {
        if (presenter == null) {
            return;
        }
        if (getUserVisibleHint()) {
            presenter.start();
        } else {
            presenter.pause();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_account_overview;
    }
}
