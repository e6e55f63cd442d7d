/*
 * Holds the state of a contact form, binds each field to the UI through property notifications,
 * and sends the form to ContactService. The constructor fills in the library ids, the account's
 * email and user number, and the device details; the user adds the name, the text and the optional
 * fields. submit() checks the required fields, builds a ContactRequest from every field and runs
 * it under a cancel token, and the callbacks set status and clear the task. restoreState and
 * saveState copy the same set of fields into and out of a Bundle under matching keys.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.ContactService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.response.ContactRequest;
import de.lorbevex.ekz.onleihe.media.MediaCategories;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.EmailValidator;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class ContactViewModel extends StateViewModel implements Loadable {

    private final ContactService contactService;

    // 0: pending, 1: sent, 2: invalid input or failed, 3: cancelled
    private int status = 0;
    /**
     * Non-null only while a request is in flight: submit() sets it, and cancel() and the request's
     * always callback clear it.
     */
    private Cancelable task;
    private String userName;
    private String mEmail;
    private String userNumber;
    private String mText;
    private int mediaTypeIndex;
    private String mTitle;
    private String error;
    private String device;
    private String software;
    private String operatingSystem;
    /**
     * The first submit() call sets this, whether or not the fields pass the check, and nothing
     * here resets it.
     */
    private boolean submitted;
    private String cid;
    private String lid;

    public ContactViewModel(Context context,
                            LibraryAccounts accounts,
                            ContactService contactService,
                            CurrentLibrary library,
                            Account account) {
        super(context);
        this.contactService = contactService;
        this.cid = library.cid;
        this.lid = library.lid;
        // Without an account the email and user number stay null, so the form fails the
        // required-field check until the user fills them in.
        if (account != null) {
            setEmail(accounts.getReservationEmail(account));
            setUserNumber(LibraryAccounts.stripAccountSuffix(account.name));
        }
        setSoftware("5.4.0");
        setDevice(AppUtils.getDeviceName());
        setOperatingSystem("Android " + Build.VERSION.RELEASE);
    }

    @Override
    public boolean isBusy() {
        // submit() returns at once while this is true, so a second tap cannot send a second
        // request.
        return task != null;
    }

    public int getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        notifyPropertyChanged(BR.userName);
        // Each required-field setter also raises BR.formChecked, because the form check depends on
        // that field; setTitle, setError and the other optional setters do not raise it.
        notifyPropertyChanged(BR.formChecked);
    }

    public boolean getHasUserName() {
        return !TextUtils.isEmpty(userName);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
        notifyPropertyChanged(BR.email);
        notifyPropertyChanged(BR.formChecked);
    }

    public boolean getEmailValid() {
        // Only the email is checked for format; the other required fields only need to be
        // non-empty.
        return EmailValidator.isValidEmailAddress(mEmail);
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
        notifyPropertyChanged(BR.userNumber);
        notifyPropertyChanged(BR.formChecked);
    }

    public boolean getHasUserNumber() {
        return !TextUtils.isEmpty(userNumber);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        notifyPropertyChanged(BR.text);
        notifyPropertyChanged(BR.formChecked);
    }

    public boolean getHasText() {
        return !TextUtils.isEmpty(mText);
    }

    /**
     * The media type list's position. See getMediaTypeLabel for which positions produce a value.
     */
    public void setMediaTypeIndex(int mediaTypeIndex) {
        this.mediaTypeIndex = mediaTypeIndex;
        notifyPropertyChanged(BR.mediaTypeIndex);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        notifyPropertyChanged(BR.title);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
        notifyPropertyChanged(BR.error);
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
        notifyPropertyChanged(BR.device);
    }

    public void setSoftware(String software) {
        this.software = software;
        notifyPropertyChanged(BR.software);
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
        notifyPropertyChanged(BR.operatingSystem);
    }

    public boolean isSubmitted() {
        return submitted;
    }

    @Override
    public void restoreState(Bundle state) {
        // Writes the current values into the given bundle, and saveState reads them back with the
        // same keys, so a key changed in one method must change in the other. The submitted flag,
        // the task and the service are not stored.
        state.putInt("status", status);
        state.putString("stateCid", cid);
        state.putString("stateLid", lid);
        state.putString("stateUserName", userName);
        state.putString("stateEmail", mEmail);
        state.putString("stateUserNumber", userNumber);
        state.putString("stateText", mText);
        state.putInt("stateMediaIdIndex", mediaTypeIndex);
        state.putString("stateTitle", mTitle);
        state.putString("stateError", error);
        state.putString("stateDevice", device);
        state.putString("stateSoftware", software);
        state.putString("stateOperatingSystem", operatingSystem);
    }

    @Override
    public void saveState(Bundle state) {
        // Bundle.getInt gives 0 and getString gives null for a missing key, so an empty bundle
        // resets status to pending and clears every text field. status, cid and lid are assigned
        // directly without notifications, while the other values go through their setters and
        // raise theirs.
        status = state.getInt("status");
        cid = state.getString("stateCid");
        lid = state.getString("stateLid");
        setUserName(state.getString("stateUserName"));
        setEmail(state.getString("stateEmail"));
        setUserNumber(state.getString("stateUserNumber"));
        setText(state.getString("stateText"));
        setMediaTypeIndex(state.getInt("stateMediaIdIndex"));
        setTitle(state.getString("stateTitle"));
        setError(state.getString("stateError"));
        setDevice(state.getString("stateDevice"));
        setSoftware(state.getString("stateSoftware"));
        setOperatingSystem(state.getString("stateOperatingSystem"));
    }

    public void cancel() {
        // Clearing task right after cancelling makes isBusy false at once, before the request's
        // always callback runs.
        if (task != null)
            task.cancel();
        task = null;
        this.status = 3;
        notifyPropertyChanged(BR.status);
    }

    public void submit() {
        if (isBusy()) return;
        this.submitted = true;
        // These are the four required fields; the media type, title and error are optional and may
        // be null in the request.
        if (getHasUserName() && getEmailValid() && getHasUserNumber() &&
            getHasText()) {
            task = CancelToken.createCancelable();
            notifyPropertyChanged(BR.loading);
            resetState();
            // Status goes back to pending on each valid submit, so an earlier sent or failed state
            // is cleared before the new request.
            this.status = 0;
            notifyPropertyChanged(BR.status);
            final ContactRequest contact = new ContactRequest();
            contact.lang = TaskRunner.getLanguageCode(mContext);
            contact.cid = cid;
            contact.lid = lid;
            contact.userName = userName;
            contact.email = mEmail;
            contact.userNumber = userNumber;
            contact.text = mText;
            // Turns the spinner position into a category label, or null when nothing is selected.
            contact.mediaId = getMediaTypeLabel();
            contact.title = mTitle;
            contact.error = error;
            contact.device = device;
            contact.software = software;
            contact.os = operatingSystem;
            // The request runs under task's token, so cancel() can stop it. The third callback
            // clears task and raises BR.loading again, which ends the busy state.
            TaskRunner.submitOn(contactService.sendContact(contact),
                                task.getToken())
                    .done((DoneCallback<Void>) this::onSubmitSuccess)
                    .fail((FailCallback<Throwable>) this::onSubmitError)
                    .always(this::onSubmitFinished);
        } else {
            // Only BR.formChecked is raised here, not BR.status, and no request is made.
            this.status = 2;
            notifyPropertyChanged(BR.formChecked);
        }
    }

    private void onSubmitSuccess(Void v) {
        this.status = 1;
        notifyPropertyChanged(BR.status);
    }

    private void onSubmitError(Throwable t) {
        // Service errors and backend network errors leave status and state unchanged here; any
        // other error shows an error placeholder and sets status to 2.
        if (!ErrorHelper.isServiceError(t) &&
            !ErrorHelper.isBackendNetworkError(t)) {
            setState(new ErrorPlaceholder(mContext, t, null));
            this.status = 2;
            notifyPropertyChanged(BR.status);
        }
    }

    private void onSubmitFinished(org.jdeferred.Promise.State c, Void v, Throwable t) {
        // Runs after both success and failure, so isBusy becomes false and BR.loading is raised
        // once for each finished request.
        task = null;
        notifyPropertyChanged(BR.loading);
    }

    /**
     * Index 0 (no selection) and out-of-range indices give null; index n gives the n-th category,
     * as in MediaCategoryAdapter.
     */
    private String getMediaTypeLabel() {
        final MediaCategories.MediaCategory[] categories = MediaCategories.MediaCategory.values();
        // With N categories the valid indices are 1 to N; index 3 reads categories[2], while index
        // 0 or N+1 falls through to null.
        if (mediaTypeIndex > 0 && mediaTypeIndex <= categories.length)
            return mContext.getString(categories[mediaTypeIndex - 1].getTitleRes());
        return null;
    }

}
