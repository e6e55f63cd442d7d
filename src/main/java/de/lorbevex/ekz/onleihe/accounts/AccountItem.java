/*
 * Backs one account row in the account overview. The subtitle shows a stored or fetched
 * reservation email, and the status shows the library name. Both values are loaded in the
 * background through one shared Cancelable: start() requests the email when the account is active
 * and has a password, and getStatus() submits a library-list request the first time it finds no
 * stored name. Each callback decides whether to clear the shared Cancelable from the emailFetching
 * and libraryFetched flags, and pause() cancels it. Results are written back to LibraryAccounts
 * and announced through property-change notifications so bound views re-read them.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.response.LibraryResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserEmailResponse;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

/**
 * View item for a single account.
 */
public class AccountItem extends BaseViewModel implements AccountOverviewViewModel.AccountRowItem {
    private final UserService userApi;
    private final LibraryAccounts accountManager;
    private final Account account;
    private final AccountOverviewViewModel.ContextMenuListener menuCallback;
    /**
     * Shared by the email and library requests. A non-null value means a request was started and
     * not yet cleared, which getSubtitle uses to show the fetching text.
     */
    private Cancelable disposable;
    private final AccountOverviewViewModel.AccountCellListener cellCallback;
    private String email;
    /**
     * emailResolved stops start() from requesting the email. libraryFetched becomes true once a
     * stored name is found or a request is submitted, so getStatus never submits twice.
     */
    private boolean emailResolved = false, libraryFetched = false;
    private final boolean editable;
    private final boolean highlighted;
    private int position;
    /**
     * True from submitting the email request until its callback runs. It blocks a second
     * submission in start() and keeps applyLibrary from dropping the Cancelable whose token the
     * email request still uses.
     */
    private boolean emailFetching = false;

    AccountItem(final Context context, final UserService userApi, final LibraryAccounts accountManager,
                final Account account, final AccountOverviewViewModel.ContextMenuListener menuCallback, final AccountOverviewViewModel.AccountCellListener callback,
                final boolean editable, final boolean highlighted) {
        super(context);
        this.accountManager = accountManager;
        this.userApi = userApi;
        this.account = account;
        // Seeds the subtitle with the cached email so it shows at once; start() still fetches
        // unless emailResolved is set.
        this.email = accountManager.getReservationEmail(account);
        this.menuCallback = menuCallback;
        this.cellCallback = callback;
        this.editable = editable;
        this.highlighted = highlighted;
    }

    AccountItem(final Context context, final UserService userApi, final LibraryAccounts accountManager,
                final Account account, final AccountOverviewViewModel.ContextMenuListener menuCallback, final AccountOverviewViewModel.AccountCellListener cellCallback,
                final boolean editable, final boolean highlighted, final boolean manageEmail, final int position) {
        this(context, userApi, accountManager, account, menuCallback, cellCallback, editable, highlighted);
        // When the email is not managed, marking it resolved makes start() skip the request
        // entirely.
        this.emailResolved = !manageEmail;
        this.position = position;
    }

    @Override
    public CharSequence getSubtitle() {
        // Order is known email, then the fetching text while any request holds the Cancelable,
        // else an empty string; with no email and only the library request pending, the fetching
        // text still shows.
        if (this.email != null) {
            return this.email;
        }
        if (this.disposable != null) {
            return this.mContext.getText(R.string.my_account_overview_account_reservation_email_fetching);
        }
        return "";
    }

    @Override
    public String getNumber() {
        return LibraryAccounts.stripAccountSuffix(this.account.name);
    }

    @Override
    public boolean isActive() {
        return accountManager.isMarkedActive(account);
    }

    @Override
    public String getLabel() {
        return accountManager.getIndividualUsername(account);
    }

    @Override
    public String getStatus() {
        final String savedLibraryName = accountManager.getLibraryName(account);
        // A stored name wins and also marks the library as fetched, so no request is made.
        if (!TextUtils.isEmpty(savedLibraryName)) {
            libraryFetched = true;
            return savedLibraryName;
        }
        if (!libraryFetched) {
            final String cid = accountManager.getCid(account);
            final String lid = accountManager.getLid(account);
            // An existing Cancelable from the email request is reused, so pause() cancels both
            // requests through one token.
            if (this.disposable == null && !TextUtils.isEmpty(cid) && !TextUtils.isEmpty(lid)) {
                this.disposable = CancelToken.createCancelable();
            }
            if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(lid)) {
                TaskRunner.submitOn(ServiceLocator.getInstance(mContext).getAccountService()
                                .getLibraries(TaskRunner.getLanguageCode(mContext), null)
                        , this.disposable.getToken())
                        .done((org.jdeferred.DoneCallback<LibraryResponse>) response -> applyLibrary(cid, lid, response))
                        .fail((org.jdeferred.FailCallback<Throwable>) e -> onLibraryError(e));
                // Set right after submission so repeated binding reads do not resubmit; if no
                // library matches, later calls return an empty string.
                libraryFetched = true;
                return mContext.getString(R.string.my_account_overview_account_reservation_email_fetching);
            }
        }
        // Also reached when cid or lid is missing; libraryFetched then stays false, so every call
        // checks the ids again.
        return "";
    }

    private void applyLibrary(final String cid, final String lid, final LibraryResponse libraries) {
        // While the email request is in flight the Cancelable is kept, since both requests share
        // its token.
        if (!this.emailFetching) {
            this.disposable = null;
        }
        if (libraries != null) {
            if (libraries.libs != null && !libraries.libs.isEmpty()) {
                for (final Library library : libraries.libs) {
                    // The first library matching both ids has its title stored; with no match
                    // nothing is stored and the status stays empty.
                    if (cid.equals(library.cid) && lid.equals(library.lid)) {
                        accountManager.setLibraryName(account, library.title);
                        break;
                    }
                }
                // Notified in every outcome so the view re-reads getStatus and the fetching text
                // is replaced.
                notifyPropertyChanged(BR.libraryName);
                return;
            }
        }
        notifyPropertyChanged(BR.libraryName);
    }

    private void onLibraryError(final Throwable e) {
        if (!this.emailFetching) {
            this.disposable = null;
        }
        notifyPropertyChanged(BR.libraryName);
    }

    @Override
    public void onOpenClick(final View view) {
        if (this.menuCallback != null) {
            this.menuCallback.onPressContextMenu(this.account, view);
        }
    }

    @Override
    public void onRemoveClick(final View view) {
        if (this.cellCallback != null) {
            this.cellCallback.onPressAccountCell(this.account);
        }
    }

    @Override
    public boolean isSelected() {
        return this.editable;
    }

    @Override
    public boolean isLocked() {
        return this.highlighted;
    }

    private void cancel() {
        if (this.disposable != null) {
            this.disposable.cancel();
        }
        // Cleared after cancelling so the next start() or getStatus() creates a fresh Cancelable.
        this.disposable = null;
    }

    @Override
    public void start() {
        super.start();
        // At most one email request runs at a time, and none once the email is resolved.
        if (!this.emailResolved && !this.emailFetching) {
            // Inactive or passwordless accounts are resolved without a request, so the subtitle
            // keeps the cached email or stays empty.
            if (isActive() && accountManager.hasPassword(account)) {
                final String cid = accountManager.getCid(this.account);
                if (this.disposable == null) {
                    this.disposable = CancelToken.createCancelable();
                }
                // Notified before submitting so the subtitle switches to the fetching text,
                // because the Cancelable is now non-null.
                notifyPropertyChanged(BR.reservationEMail);
                this.emailFetching = true;
                TaskRunner.submitOn(this.userApi.getUserEmail(cid, TaskRunner.getLanguageCode(mContext)),
                        this.disposable.getToken()).done((org.jdeferred.DoneCallback<UserEmailResponse>) response -> onEmailLoaded(response))
                        .fail((org.jdeferred.FailCallback<Throwable>) error -> onEmailError(error));

            } else {
                this.emailResolved = true;
            }
        }
    }

    private void onEmailLoaded(final UserEmailResponse emailResponse) {
        this.emailFetching = false;
        // A null response stores a null email but still marks it resolved, so start() will not
        // retry.
        setEmail(emailResponse != null ? emailResponse.email : null);
        if (this.libraryFetched) {
            this.disposable = null;
        }
    }

    private void onEmailError(final Throwable e) {
        this.emailFetching = false;
        // Service and other errors are handled alike; emailResolved stays false, so the next
        // start() requests the email again.
        if (ErrorHelper.isServiceError(e)) {
            if (this.libraryFetched) {
                this.disposable = null;
            }
            notifyPropertyChanged(BR.reservationEMail);
        } else {
            if (this.libraryFetched) {
                this.disposable = null;
            }
            notifyPropertyChanged(BR.reservationEMail);
        }
    }

    private void setEmail(final String email) {
        this.emailResolved = true;
        this.email = email;
        // Persisted so a later AccountItem for this account is seeded with the value in its
        // constructor.
        accountManager.setReservationEmail(account, email);
        notifyPropertyChanged(BR.reservationEMail);
    }

    @Override
    public void pause() {
        super.pause();
        cancel();
    }
}
