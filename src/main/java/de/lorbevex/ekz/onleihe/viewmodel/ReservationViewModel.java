/*
 * Runs the reserve-or-edit dialog for one document: start() first calls the dummy service, then
 * either loads the notification email (create mode) or the existing reservation (edit mode), and
 * save() or delete() then sends the user's choices to the reservation API. Every request stores a
 * cancelable in pendingTask before it is submitted, and its always-callback clears it again, so
 * isBusy() is true exactly while a request is in flight. Results come back through the
 * done/fail/always callbacks. Service and network errors end the dialog through cancel(). Other
 * errors show an ErrorPlaceholder whose retry re-runs start() or save(). Outcomes reach the UI
 * through data binding notifications and the weakly held ReservationListener.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.Context;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.api.ReservationService;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.ReservationRequest;
import de.lorbevex.ekz.onleihe.backend.response.ReservationResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserEmailResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.util.DateUtils;
import de.lorbevex.ekz.onleihe.util.EmailValidator;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class ReservationViewModel extends StateViewModel implements Loadable {

    /**
     * Pause lengths in days, indexed by pauseIndex; getPauseDayLabels builds its labels in the
     * same order, so a chosen label index can be stored directly. Index 0 (2 days) is the default
     * pause when one is switched on.
     */
    public static final int[] PAUSE_DAYS = {2, 4, 7, 14, 21, 28, 60};
    public final ObservableField<String> title = new ObservableField<>();
    public final ObservableBoolean pauseVisible = new ObservableBoolean();
    public final ObservableBoolean automaticLendingVisible = new ObservableBoolean();
    /**
     * Filled from a loaded reservation in edit mode and read by save() when building the request.
     */
    public final ObservableBoolean automaticLending = new ObservableBoolean();
    /**
     * Its dummy() call is the first request start() makes, and its success triggers the email or
     * reservation load.
     */
    private final DummyService reservationService;
    private final UserService documentService;
    private final ReservationService reservationApi;
    private final LibraryAccounts accountManager;
    private final String documentId;
    private final String mTitle;
    private final boolean create;
    /**
     * Held weakly so this view model does not keep the listener alive; every use checks both the
     * reference and its target for null.
     */
    private WeakReference<ReservationListener> listener;
    private boolean ready = false;
    /**
     * May be null at construction; onUserLoaded then fills it with the active account before any
     * cid is looked up.
     */
    private Account account;
    private String notificationEmail;
    /**
     * Set only by onSaveError for error code 322. It keeps the email invalid even when the address
     * passes EmailValidator, until setNotificationEmail clears it.
     */
    private boolean emailRejected;
    /**
     * -1 means no pause chosen; 0 to PAUSE_DAYS.length - 1 selects a pause length.
     */
    private int pauseIndex = -1;
    /**
     * Only shown to the user; save() derives the sent pause date from pauseIndex alone, so a
     * loaded date with pauseIndex -1 sends no pause date.
     */
    private Date pausedUntil;
    private boolean automaticLendingChosen;
    /**
     * Non-null while a request runs; its token is passed to TaskRunner so cancel() can abort the
     * call.
     */
    private Cancelable pendingTask;

    public ReservationViewModel(Context context, DummyService reservationService,
                                UserService documentService, ReservationService reservationApi,
                                LibraryAccounts accountManager, Account account, String documentId,
                                String title, boolean create, boolean pauseEnabled, boolean cancelEnabled) {
        super(context);
        this.reservationService = reservationService;
        this.documentService = documentService;
        this.reservationApi = reservationApi;
        this.accountManager = accountManager;
        this.account = account;
        this.documentId = documentId;
        this.mTitle = title;
        this.create = create;
        this.title.set(this.create ? mContext.getString(R.string.reservation_title_create)
                : mContext.getString(R.string.reservation_title_edit));
        this.pauseVisible.set(pauseEnabled);
        // The automatic-lending controls are shown according to the cancelEnabled argument.
        this.automaticLendingVisible.set(cancelEnabled);
        // Puts the pause state at a known start: index -1 and no date, so isPauseEnabled() is
        // false.
        this.setPauseEnabled(false);
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // the numbers are the generated data binding property ids
        this.notifyPropertyChanged(BR.ready);
    }

    public void setListener(WeakReference<ReservationListener> listener) {
        this.listener = listener;
    }

    public boolean isCreateMode() {
        return create;
    }

    @Override
    public boolean isBusy() {
        // Also guards save() and delete() against starting a second request while one is pending.
        return pendingTask != null;
    }

    public String getNotificationEmail() {
        return this.notificationEmail;
    }

    public void setNotificationEmail(String notificationEmail) {
        this.notificationEmail = notificationEmail;
        // Editing the address lifts a server rejection, so the error label can hide again once the
        // new address validates.
        this.emailRejected = false;
        this.notifyPropertyChanged(BR.reservationEmail);
        this.notifyPropertyChanged(BR.emailValid);
        this.notifyPropertyChanged(BR.emailErrorInvisible);
    }

    /**
     * Saving is allowed exactly when the email error label is hidden, so an empty address does not
     * block saving.
     */
    public boolean canSave() {
        return this.isLabelHidden();
    }

    public boolean isLabelHidden() {
        // The error label hides while the address counts as valid. A null or empty address counts
        // as valid. A rejected address stays invalid until
        // setNotificationEmail is called.
        return (TextUtils.isEmpty(this.notificationEmail)
                || EmailValidator.isValidEmailAddress(this.notificationEmail)) && !this.emailRejected;
    }

    public boolean isPauseEnabled() {
        // A pause counts as on when an index is chosen or a pause date was loaded; for example,
        // index -1 with a loaded date still reports true.
        return (this.pauseIndex != -1) || (this.pausedUntil != null);
    }

    public void setPauseEnabled(boolean pauseEnabled) {
        if (pauseEnabled) {
            // if there was not pause,
            // set pauseIndex to "2 days" as default pause time
            if (this.pausedUntil == null) {
                this.setReservationPauseDaysIndex(0);
            }
        } else {
            // Switching the pause off clears both sources that isPauseEnabled() checks, so it then
            // returns false.
            this.setPausedUntil(null);
            this.setReservationPauseDaysIndex(-1);
        }
        // Both the switch state and its label are re-read by the binding after any toggle.
        this.notifyPropertyChanged(BR.reservationPause);
        this.notifyPropertyChanged(BR.reservationPauseLabel);
    }

    public String getPauseStateText() {
        return mContext.getString(isPauseEnabled() ? R.string.reservation_state_pause
                : R.string.reservation_state_not_pause);

    }

    public int getReservationPauseDaysIndex() {
        return this.pauseIndex;
    }

    public void setReservationPauseDaysIndex(int pauseIndex) {
        this.pauseIndex = pauseIndex;
        notifyPropertyChanged(BR.reservationPauseDaysIndex);
    }

    /**
     * Returns null when no pause date is set. Otherwise DateUtils picks the "tomorrow" or the
     * dated string resource for the date.
     */
    public CharSequence getPausedUntilText() {
        return this.pausedUntil != null ? DateUtils.getRelativeDateText(mContext, this.pausedUntil, R.string.document_item_info_paused_until_tomorrow, R.string.document_item_info_paused_until_date) : null;
    }

    public void setPausedUntil(Date pausedUntil) {
        this.pausedUntil = pausedUntil;
        this.notifyPropertyChanged(BR.reservationPauseUntil);
    }

    public String[] getPauseDayLabels() {
        String[] labels = new String[PAUSE_DAYS.length];
        for (int i = 0; i < labels.length; i++) {
            int days = PAUSE_DAYS[i];
            // The count selects the plural form and is also the formatted value; for example, 7
            // yields the plural string for 7 days.
            labels[i] = mContext.getResources().getQuantityString(R.plurals.days, days, days);
        }
        return labels;
    }

    public void setAutomaticLending(boolean automaticLending) {
        this.automaticLendingChosen = automaticLending;
        this.notifyPropertyChanged(BR.askForDelete);
    }

    @Override
    public void start() {
        // The ready flag is dropped and the state reset before the first request, so a retry
        // starts again from a blank dialog.
        super.start();
        this.setReady(false);
        resetState();
        TaskRunner.submit(this.reservationService.dummy()).done(this::onUserLoaded)
                  .fail((Throwable e) -> onLoginError(e));
    }

    private void onUserLoaded(UserLoginResponse response) {
        // A caller-supplied account is kept; only a missing one falls back to the active account.
        if (this.account == null) {
            this.account = this.accountManager.getActiveAccount();
        }
        this.loadUserEmail();
    }

    private void onLoginError(Throwable e) {
        // Network errors close the dialog. Other errors offer a retry that repeats the whole
        // start() sequence.
        if (ErrorHelper.isBackendNetworkError(e)) {
            // ignore the network error and just cancel the reservation
            this.cancel();
        } else {
            this.setState(new ErrorPlaceholder(mContext, e, (view -> retryLogin(view))));
        }
    }

    private void retryLogin(View view) {
        start();
    }

    private void loadUserEmail() {
        // In create mode a locally stored address for the account avoids a server request; the
        // dialog becomes ready immediately.
        if (this.create) {
            String reservationMail = this.accountManager.getReservationEmail(this.account);
            if (reservationMail != null) {
                // if we have an account specific mail address load that
                this.setNotificationEmail(reservationMail);
                this.setReady(true);
            } else {
                // there was no account specific mail address so get one from server
                this.pendingTask = CancelToken.createCancelable();
                this.resetState();
                final String cid = this.accountManager.getCid(this.account);
                TaskRunner.submitOn(this.documentService.getUserEmail(cid, TaskRunner.getLanguageCode(mContext)),
                        this.pendingTask.getToken())
                          .done(this::onEmailLoaded).fail((Throwable e) -> onEmailError(e))
                          .always((task, response, error) -> onEmailLoadFinished(task, response, error));
            }
        } else {
            // for edit we first have to load the users reservation
            this.pendingTask = CancelToken.createCancelable();
            this.resetState();
            final String cid = this.accountManager.getCid(this.account);
            final String lang = TaskRunner.getLanguageCode(mContext);
            TaskRunner.submitOn(this.reservationApi.getReservation(lang, cid, this.documentId),
                    this.pendingTask.getToken())
                      .done(this::onReservationLoaded)
                      .fail((Throwable e) -> onReservationLoadError(e))
                      .always((task, response, error) -> this.onReservationLoadFinished(task, response, error));
            this.notifyPropertyChanged(BR.loading);
        }
    }

    /**
     * for create - email successfully loaded from server
     */
    private void onEmailLoaded(UserEmailResponse userEmail) {
        // A null response stores and shows a null email, which isLabelHidden treats as valid.
        String email = null;
        if (userEmail != null) {
            email = userEmail.email;
        }
        // store the email for this account
        this.accountManager.setReservationEmail(this.account, email);
        // a missing mail address is passed on as well
        this.setNotificationEmail(email);
        this.setReady(true);
    }

    /**
     * for create - loading the email from server caused a error
     */
    private void onEmailError(Throwable e) {
        if (ErrorHelper.isServiceError(e) || ErrorHelper.isBackendNetworkError(e)) {
            // ignore the user service error and just cancel the reservation
            this.cancel();
        } else {
            this.setState(new ErrorPlaceholder(mContext, e, (view -> this.retryEmailLoad(view))));
        }
    }

    private void retryEmailLoad(View view) {
        start();
    }

    /**
     * for create - finished loading the email
     */
    private void onEmailLoadFinished(org.jdeferred.Promise.State task, UserEmailResponse response, Throwable error) {
        // Runs after success and failure alike, so the busy flag is always released.
        this.pendingTask = null;
        this.notifyPropertyChanged(BR.loading);
    }

    /**
     * for update - the users reservation was loaded from backend
     */
    private void onReservationLoaded(ReservationResponse response) {
        // setNotificationEmail also clears any earlier rejection. The pause switch is notified
        // because a non-null pausedUntil turns it on.
        this.setNotificationEmail(response.notificationEmail);
        this.setPausedUntil(response.pausedUntil);
        this.notifyPropertyChanged(BR.reservationPause);

        this.automaticLending.set(response.automaticLending);

        this.setReady(true);
    }

    /**
     * for update - loading of the reservation caused a error
     */
    private void onReservationLoadError(Throwable e) {
        // As in the create path, service and network errors close the dialog instead of showing an
        // error page.
        if (ErrorHelper.isServiceError(e) || ErrorHelper.isBackendNetworkError(e)) {
            // ignore the reservation service errors and just cancel
            this.cancel();
        } else {
            this.setState(new ErrorPlaceholder(mContext, e, (view -> retryReservationLoad(view))));
        }
    }

    private void retryReservationLoad(View view) {
        this.start();
    }

    /**
     * for update - finished loading the reservation from backend
     */
    private void onReservationLoadFinished(org.jdeferred.Promise.State task, ReservationResponse response, Throwable error) {
        this.pendingTask = null;
        this.notifyPropertyChanged(BR.loading);
    }

    /**
     * A call made while busy is ignored, which also prevents a retry from overlapping a running
     * save.
     */
    public void save() {
        if (this.isBusy()) {
            return;
        }
        this.pendingTask = CancelToken.createCancelable();
        this.resetState();
        final ReservationRequest request = new ReservationRequest();
        request.cid = this.accountManager.getCid(this.account);
        request.lang = TaskRunner.getLanguageCode(mContext);
        request.did = this.documentId;
        request.notificationEmail = this.notificationEmail;
        // The range check skips the pause when pauseIndex is -1. For example, index 3 gives 14
        // days, so pauseUntil becomes now plus 14 days.
        if (this.pauseIndex >= 0 && this.pauseIndex < PAUSE_DAYS.length) {
            int pauseDays = PAUSE_DAYS[this.pauseIndex];
            request.pauseUntil = DateUtils.addToDate(new Date(), Calendar.DAY_OF_YEAR, pauseDays);
        }
        request.automaticLending = this.automaticLending.get();
        retrofit2.Call<ReservationResponse> call;
        // The same request object goes to reserve in create mode and to updateReservation in edit
        // mode.
        if (this.create) {
            call = this.reservationApi.reserve(request);
        } else {
            call = this.reservationApi.updateReservation(request);
        }
        TaskRunner.submitOn(call, this.pendingTask.getToken())
                  .done(this::onSaveSuccess)
                  .fail((Throwable e) -> this.onSaveError(e))
                  .always((task, response, error) -> this.onSaveFinished(task, response, error));
        notifyPropertyChanged(BR.loading);
    }

    private void onSaveSuccess(ReservationResponse response) {
        // When the listener is gone or collected, neither the tracking event nor the message is
        // sent.
        if (this.listener != null) {
            ReservationListener listener = this.listener.get();
            if (listener != null) {
                if (this.create) {
                    // The document title is passed to TextUtils.expandTemplate as the template's
                    // first value.
                    this.getDispatcher().onEvent(new TrackingEvent(TrackingEvent.EventType.DOCUMENT_ACTION_RESERVE,
                            TrackingEvent.EventParameter.DOCUMENT_ID, this.documentId));
                    listener.showMessage(TextUtils.expandTemplate(
                            mContext.getText(R.string.reservation_success_create), this.mTitle));
                } else {
                    this.getDispatcher().onEvent(new TrackingEvent(TrackingEvent.EventType.DOCUMENT_ACTION_EDIT_RESERVATION,
                            TrackingEvent.EventParameter.DOCUMENT_ID, this.documentId));
                    listener.showMessage(TextUtils.expandTemplate(
                            mContext.getText(R.string.reservation_success_update), this.mTitle));
                }
            }
        }
    }

    private void onSaveError(Throwable e) {
        // Error code 322 does not close the dialog; it only marks the email invalid and refreshes
        // the error label, so the user can correct it.
        if (ErrorHelper.isServiceError(e) || ErrorHelper.isBackendNetworkError(e)) {
            this.cancel();
        } else if (ErrorHelper.hasErrorCode(e, 322)) {
            // the backend rejected the notification email
            this.emailRejected = true;
            this.notifyPropertyChanged(BR.emailValid);
            this.notifyPropertyChanged(BR.emailErrorInvisible);
        } else {
            this.setState(new ErrorPlaceholder(mContext, e, (view -> retrySave(view))));
        }
    }

    private void retrySave(View view) {
        this.save();
    }

    private void onSaveFinished(org.jdeferred.Promise.State task, ReservationResponse response, Throwable error) {
        this.pendingTask = null;
        this.notifyPropertyChanged(BR.loading);
    }

    /**
     * Cancels any running request, then tells the listener to close. The error handlers also use
     * it to leave on service or network errors.
     */
    public void cancel() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
        }
        this.pendingTask = null;
        if (this.listener != null) {
            ReservationListener listener = this.listener.get();
            if (listener != null) {
                listener.onCancel();
            }
        }

    }

    /**
     * Like save(), this is ignored while another request is pending.
     */
    public void delete() {
        if (this.isBusy()) {
            return;
        }
        this.pendingTask = CancelToken.createCancelable();
        this.resetState();
        final String cid = this.accountManager.getCid(this.account);
        final String lang = TaskRunner.getLanguageCode(mContext);
        TaskRunner.submitOn(this.reservationApi.cancelReservation(cid, lang, this.documentId),
                this.pendingTask.getToken())
                  .done(this::onDeleteSuccess)
                  .fail((Throwable e) -> this.onDeleteError(e))
                  .always((task, response, error) -> this.onDeleteFinished(task, response, error));
        this.notifyPropertyChanged(BR.loading);
    }

    /**
     * The success message is built from the delete template and the document title; nothing is
     * tracked.
     */
    private void onDeleteSuccess(Void nothing) {
        if (this.listener != null) {
            ReservationListener listener = this.listener.get();
            if (listener != null) {
                listener.showMessage(TextUtils.expandTemplate(
                        mContext.getText(R.string.reservation_success_delete), this.mTitle));
            }
        }
    }

    private void onDeleteError(Throwable e) {
        if (ErrorHelper.isServiceError(e) || ErrorHelper.isBackendNetworkError(e)) {
            this.cancel();
        } else {
            // Unlike the other error pages, this one is given no retry action.
            this.setState(new ErrorPlaceholder(mContext, e, null));
        }
    }

    private void onDeleteFinished(org.jdeferred.Promise.State task, Void no_thing, Throwable error) {
        this.pendingTask = null;
        this.notifyPropertyChanged(BR.loading);
    }

    /**
     * Implemented by the screen hosting the dialog: showMessage reports a successful save or
     * delete, and onCancel is called from cancel().
     */
    public interface ReservationListener {
        void showMessage(CharSequence message);

        void onCancel();
    }
}
