/*
 * Returns a lent title before its due date, after the user confirms in a yes/no dialog. perform
 * reads the current library from preferences and then branches. Entries classed as eLearning are
 * returned directly by a return-lending request run through TaskRunner. Entries classed as books
 * must be stored on the device, and are returned by queuing a media operation on the shared
 * MediaOperationQueue; the operation type depends on the stored download format. In both paths a
 * successful return shows a confirmation dialog on the main thread and calls the listener's
 * onLoadStarted.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.api.LendingService;
import de.lorbevex.ekz.onleihe.backend.request.ReturnLendingRequest;
import de.lorbevex.ekz.onleihe.media.FormatTypes;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.services.LendingReaderTask;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue.MediaOperation;
import de.lorbevex.ekz.onleihe.util.services.ReturnEarlyTask;
import de.lorbevex.ekz.onleihe.viewmodel.DefaultEntryStatus;
import de.lorbevex.ekz.onleihe.viewmodel.EntryStatus;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import java.lang.ref.WeakReference;

/**
 * Keeps no per-entry state apart from downloadListener, which each confirmed book return replaces.
 */
public class ReturnAction implements EntryAction {

    private static final String TAG = "p";
    /**
     * Used only when building a ReturnEarlyTask for TEA-format items.
     */
    private final DummyService downloadFileStore;
    private final PreferenceStore preferenceStore;
    /**
     * Used both to classify entries through DefaultEntryStatus and to build LendingReaderTask
     * operations.
     */
    private ReaderProvider userSession;
    /**
     * The queue holds its listeners only through a WeakReference, so this field keeps the handler
     * strongly reachable until a newer return replaces it.
     */
    private DownloadProgressHandler downloadListener;
    protected final Context mContext;
    protected final OnDeviceStorage mOnDeviceStorage;
    protected final SupportedMediaVersionTypesStorage mediaVersionTypesStorage;

    public ReturnAction(Context mContext, ReaderProvider userSession, PreferenceStore preferenceStore, OnDeviceStorage mOnDeviceStorage, SupportedMediaVersionTypesStorage mediaVersionTypesStorage, DummyService downloadFileStore) {
        this.userSession = userSession;
        this.mContext = mContext;
        this.preferenceStore = preferenceStore;
        this.mOnDeviceStorage = mOnDeviceStorage;
        this.mediaVersionTypesStorage = mediaVersionTypesStorage;
        this.downloadFileStore = downloadFileStore;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_return_earlier_title);
    }

    @Override
    public boolean perform(MobileSearchEntry entry, EntryListener callback, View view) {
        // The library's cid goes into every return request, so without a stored "currentLibrary"
        // nothing is shown and false is returned.
        CurrentLibrary library = this.preferenceStore.getObject("currentLibrary", CurrentLibrary.class);
        if (library == null) {
            return false;
        }
        // A new status helper is built for each call, so it always reflects the current session
        // and storage contents.
        EntryStatus status = new DefaultEntryStatus(userSession, this.mediaVersionTypesStorage, mOnDeviceStorage);
        // The book check runs first, so an entry that would match both checks takes the on-device
        // return path.
        if (status.isBook(entry)) {
            return confirmReturn(entry, callback, view, library);
        } else if (status.isELearning(entry)) {
            return confirmReturnEarlier(entry, callback, view, library);
        }
        // Entries that are neither books nor eLearning are not handled by this action.
        return false;
    }

    /**
     * Shows the confirmation dialog and sends the return request only after the user taps yes; the
     * lending is identified by entry.status.lendingId and the library's cid.
     */
    private boolean confirmReturnEarlier(final MobileSearchEntry entry, final EntryListener callback, final View view, final CurrentLibrary library) {
        CharSequence message = TextUtils.expandTemplate(mContext.getText(R.string.action_return_earlier_question), entry.title);
        // The question template gets the entry title as its first placeholder; tapping no only
        // dismisses the dialog.
        UiUtils.showDialog(new android.support.v7.app.AlertDialog.Builder(view.getContext()).setTitle(mContext.getString(R.string.action_return_earlier_title)).setMessage(message).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss()).setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            // The service is looked up when the user confirms, not when the dialog is built.
            LendingService paymentService = ServiceLocator.getInstance(ReturnAction.this.mContext).getPaymentService();
            ReturnLendingRequest r = new ReturnLendingRequest();
            r.cid = library.cid;
            r.lang = TaskRunner.getLanguageCode(ReturnAction.this.mContext);
            r.lendingId = entry.status.lendingId;
            // TaskRunner runs the request asynchronously; done and fail fire later, after perform
            // has already returned.
            TaskRunner.submit(
                    paymentService.returnLending(
                            r
                    )
            ).done(
                    result -> {
                        // The result dialog is built here, but it is shown through a Handler on
                        // the main looper because this callback may run off the UI thread.
                        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(view.getContext())
                                .setTitle(ReturnAction.this.mContext.getString(R.string.action_return_earlier_title))
                                .setMessage(R.string.action_return_earlier_done)
                                .setPositiveButton(R.string.ok, (dialog_, which_) -> dialog_.dismiss());
                        new Handler(ReturnAction.this.mContext.getMainLooper()).post(() -> {
                            UiUtils.showDialog(dialogBuilder.create());
                            // Tells the listener to reload, so the returned title's new state can
                            // be picked up.
                            callback.onLoadStarted();
                        });
                    }
            ).fail((org.jdeferred.FailCallback<Throwable>) error -> showErrorDialog(error)
            );
        }).create());
        // True means the dialog was shown, not that the return succeeded; the user may still
        // cancel.
        return true;
    }

    /**
     * The Throwable is not inspected; every failure shows the same generic title and message.
     */
    private void showErrorDialog(Throwable error) {
        UiUtils.showErrorMessage(
                UiUtils.getFragmentActivity(this.mContext),
                this.mContext.getString(R.string.error_general_title),
                this.mContext.getString(R.string.error_general_message)
        );
    }

    private boolean confirmReturn(final MobileSearchEntry entry, final EntryListener callback, final View view, final CurrentLibrary library) {
        // A book return needs the lending id for the queue listener and the document id for the
        // on-device lookup, so an entry without either is logged and refused.
        if ((entry.status == null) || (entry.status.lendingId == null) || (entry.documentId == null)) {
            Log.e(TAG, "Invalid mobile search entry: " + entry.toString());
            return false;
        }
        CharSequence message = TextUtils.expandTemplate(mContext.getText(R.string.action_return_earlier_question), entry.title);
        // Uses the same question and title strings as the eLearning path.
        UiUtils.showDialog(new android.support.v7.app.AlertDialog.Builder(view.getContext()).setTitle(mContext.getString(R.string.action_return_earlier_title)).setMessage(message).setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss()).setPositiveButton(R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            startReturnDownload(entry, callback, view, library);
        }).create());
        return true;
    }

    private void startReturnDownload(final MobileSearchEntry entry, EntryListener listener, View view, final CurrentLibrary library) {
        // Looks up the local copy by documentId; a null result means the title was never
        // downloaded to this device.
        OnDeviceStorage.OnDeviceItem device = OnDeviceStorage.from(mContext).get(entry.documentId);
        if (device != null) {
            final MediaOperation operation;
            // Items without metadata are treated like non-TEA items and returned online; only a
            // stored download format whose type is TEA gets a local ReturnEarlyTask.
            if ((device.metadata == null) || (!FormatTypes.FormatType.fromId(device.metadata.getDownloadFormatTypeId()).isTea())) {
                operation = createOnlineReturnTask(entry, device, library);
            } else {
                operation = createLocalReturnTask(entry, device, library);
            }
            downloadListener = new DownloadProgressHandler(mContext, entry, view, listener);
            // The listener is keyed by lending id and is registered before enqueuing, so it is
            // already attached when the queue starts the operation.
            MediaOperationQueue.getInstance(mContext).addListener(entry.status.lendingId, new WeakReference<MediaOperationQueue.OperationListener>(downloadListener));
            MediaOperationQueue.getInstance(mContext).enqueue(operation);
        } else {
            // The title cannot be returned from this device, so the user gets an error naming it.
            final CharSequence message = TextUtils.expandTemplate(mContext.getText(R.string.action_return_earlier_not_loaded), entry.title);
            UiUtils.showErrorMessage(mContext, mContext.getString(R.string.error_general_title), message);
        }
    }

    private MediaOperation createLocalReturnTask(MobileSearchEntry entry, OnDeviceStorage.OnDeviceItem device, CurrentLibrary library) {
        return new ReturnEarlyTask(mContext, mOnDeviceStorage, device, library, entry, downloadFileStore);
    }

    private MediaOperation createOnlineReturnTask(MobileSearchEntry entry, OnDeviceStorage.OnDeviceItem device, CurrentLibrary library) {
        return new LendingReaderTask(mContext, device, library, entry, userSession);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_arrow_right;
    }

    /**
     * Reacts to the queued return operation; only a successful result has any effect.
     */
    private class DownloadProgressHandler implements MediaOperationQueue.OperationListener {

        private MobileSearchEntry entry;
        private EntryListener callback;
        private Context mContext;
        private View view;

        DownloadProgressHandler(Context context, MobileSearchEntry entry, View view, EntryListener callback) {
            this.mContext = context;
            this.entry = entry;
            this.view = view;
            this.callback = callback;
        }

        /**
         * Start and progress events are ignored.
         */
        @Override
        public void onStarted(MediaOperation<?> operation) {
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public <T> void onResult(MediaOperation<T> operation, T result) {
            // The analytics return event is recorded only after the operation reports a result.
            GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(TrackingEvent.EventType.DOCUMENT_ACTION_RETURN, TrackingEvent.EventParameter.DOCUMENT_ID, entry.documentId));
            final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(view.getContext())
                    .setTitle(mContext.getString(R.string.action_return_earlier_title))
                    .setMessage(R.string.action_return_earlier_done)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            // Queue callbacks may arrive off the UI thread, so showing the dialog and notifying
            // the listener are posted to the main looper.
            new Handler(mContext.getMainLooper()).post(() -> {
                UiUtils.showDialog(dialogBuilder.create());
                callback.onLoadStarted();
            });
        }

        @Override
        public <T> void onError(MediaOperation<T> operation, Throwable error) {
        }
    }
}
