/*
 * Lets the user set the email address used for reservations. It starts from the address stored in
 * the account and sends a changed address through UserService only while the account is active.
 * After the backend accepts it, the address is saved back to the account. The request field
 * doubles as the busy flag. The status field is set to 0 when a request starts and to 1, 2 or 3 as
 * described below, for the UI to observe.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.Context;
import android.databinding.ObservableInt;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.UserEmailRequest;
import de.lorbevex.ekz.onleihe.util.EmailValidator;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;

public class ReservationEmailViewModel extends StateViewModel implements Loadable {
    public final ObservableInt status = new ObservableInt();
    private final UserService backendService;
    private final LibraryAccounts authService;
    private final Account account;
    private String reservationEmail;
    private String pendingEmail;
    private Cancelable request;
    /**
     * Set by each setReservationEmail call; sendReservationEmail skips the backend when it is
     * false.
     */
    private boolean emailChanged;
    private boolean userEdited;
    /**
     * Set when the backend rejects the address with error 322 and cleared by every new address.
     */
    private boolean backendEmailError;

    public ReservationEmailViewModel(Context ctx, UserService backendService, LibraryAccounts authService, Account account) {
        super(ctx);
        this.backendService = backendService;
        this.authService = authService;
        this.account = account;
        // This call also sets emailChanged, which is reset below so the stored address does not
        // count as a change.
        setReservationEmail(this.authService.getReservationEmail(this.account));
        status.set(0);
        pendingEmail = this.authService.getIndividualUsername(this.account);
        emailChanged = false;
        userEdited = false;
    }

    @Override
    public boolean isBusy() {
        return request != null;
    }

    public String getReservationEmail() {
        return reservationEmail;
    }

    public void setReservationEmail(String reservationEmail) {
        // True from null to a non-empty value, or from a non-null value to any different one.
        // "a@x" to "b@x" gives true, and null to "" gives false.
        this.emailChanged = (this.reservationEmail == null && !TextUtils.isEmpty(reservationEmail))
                || (this.reservationEmail != null && !this.reservationEmail.equals(reservationEmail));
        this.reservationEmail = reservationEmail;
        backendEmailError = false;
        notifyPropertyChanged(BR.reservationEmail);
        notifyPropertyChanged(BR.emailValid);
        notifyPropertyChanged(BR.emailErrorInvisible);
    }

    public String getPendingEmail() {
        return pendingEmail;
    }

    public boolean isAuthenticated() {
        return authService.isMarkedActive(account);
    }

    public void setPendingEmail(String pendingEmail) {
        // An empty value is stored as null, and any call marks the screen as edited by the user.
        if (TextUtils.isEmpty(pendingEmail)) {
            pendingEmail = null;
        }
        this.userEdited = true;
        this.pendingEmail = pendingEmail;
    }

    public String getAccountName() {
        return LibraryAccounts.stripAccountSuffix(account.name);
    }

    public boolean isEmailInvalid() {
        // True for an empty address, or for one that passes EmailValidator and has not been
        // rejected by the backend; false otherwise.
        return TextUtils.isEmpty(getReservationEmail()) || (EmailValidator.isValidEmailAddress(getReservationEmail()) && !backendEmailError);
    }

    public boolean needsEmailInput() {
        return isAuthenticated() && (TextUtils.isEmpty(getReservationEmail()) || isEmailInvalid());
    }

    @Override
    public void restoreState(Bundle outState) {
        // Writes the address, the backend rejection flag and the status into the given bundle.
        outState.putString("reservationEmail", getReservationEmail());
        outState.putBoolean("backendEmailError", backendEmailError);
        outState.putInt("status", status.get());
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        setReservationEmail(savedInstanceState.getString("reservationEmail"));
        // Restored after setReservationEmail, which clears the flag.
        backendEmailError = savedInstanceState.getBoolean("backendEmailError");
        status.set(savedInstanceState.getInt("status"));
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        request = null;
        // Sets status 3 even when no request was running.
        status.set(3);
    }

    public void sendReservationEmail() {
        if (isBusy()) {
            return;
        }
        if (!isAuthenticated() || emailChanged == false) {
            // Without an active account or a changed address, nothing is sent; status becomes 1
            // after user edits, else 3.
            this.status.set(userEdited ? 1 : 3);
            return;
        }
        request = CancelToken.createCancelable();
        resetState();
        this.status.set(0);
        UserEmailRequest emailRequest = new UserEmailRequest();
        emailRequest.cid = authService.getCid(account);
        emailRequest.lang = TaskRunner.getLanguageCode(mContext);
        emailRequest.email = this.getReservationEmail();
        TaskRunner.submitOn(backendService.updateUserEmail(emailRequest), request.getToken())
                .done(this::onEmailSent)
                .fail(this::onEmailError)
                .always(this::onEmailRequestDone);

        // isBusy now returns true, so bindings on loading need a refresh.
        notifyPropertyChanged(BR.loading);
    }

    private void onEmailSent(Void s) {
        // The address is saved in the account only after the backend has accepted it.
        authService.setReservationEmail(account, getReservationEmail());
        status.set(1);
    }

    private void onEmailError(Throwable ex) {
        // Service errors are handled in onEmailRequestDone instead.
        if (ErrorHelper.isServiceError(ex)) {
            return;
        }
        if (ErrorHelper.isBackendNetworkError(ex)) {
            status.set(3);
        } else if (ErrorHelper.hasErrorCode(ex, 322)) {
            backendEmailError = true;
            notifyPropertyChanged(BR.emailValid);
            notifyPropertyChanged(BR.emailErrorInvisible);
        } else {
            setState(new ErrorPlaceholder(mContext, ex, this::onRetryClicked));
            status.set(2);
        }
    }

    private void onRetryClicked(View v) {
        sendReservationEmail();
    }

    private void onEmailRequestDone(org.jdeferred.Promise.State state, Void v, Throwable ex) {
        // After a service error, a user edit gives status 1; otherwise cancel gives status 3.
        if (ErrorHelper.isServiceError(ex)) {
            if (userEdited) {
                this.request = null;
                status.set(1);
            } else {
                cancel();
            }
        } else {
            this.request = null;
            notifyPropertyChanged(BR.loading);
            // Keeps status 2 or 3 from onEmailError and otherwise reports 1 after user edits.
            // After a 322 error with edits, 0 becomes 1.
            if (userEdited && status.get() != 2 && status.get() != 3) {
                status.set(1);
            }
        }

    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_CHANGE_RESERVATION_MAIL);
    }
}
