/*
 * Loads the privacy policy and the terms of service for the current library side by side, lets the
 * user tick acceptance of each, and sends the accepted versions back to the server. start triggers
 * loadDocuments, which runs both calls under one cancel token and hands both results to the view
 * model only when both succeed; submit then posts a DocumentRequest carrying both versions.
 * Asynchronous callbacks are static and reach the view model through a WeakReference, doing
 * nothing once it has been collected. Outcomes the screen must act on, success or cancellation, go
 * to a Listener that is also held weakly.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.DocumentService;
import de.lorbevex.ekz.onleihe.backend.request.DocumentRequest;
import de.lorbevex.ekz.onleihe.backend.response.DocumentResponse;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;

import java.lang.ref.WeakReference;

import org.jdeferred.multiple.OneReject;

/**
 * View model for viewing and accepting the privacy policy and terms of service.
 */

public class PrivacyTermsViewModel extends LoadingViewModel {

    private final DocumentService documentApi;
    private final CurrentLibrary currentLibrary;
    /**
     * Held weakly so the view model does not keep the listener alive; getListener returns null
     * when it is unset or collected.
     */
    private WeakReference<PrivacyTermsViewModel.Listener> listenerRef;
    /**
     * Cancelable for the current document load; submit does not use it.
     */
    private Cancelable pendingRequest;
    /**
     * The user's acceptance ticks; together with the two responses they are the state written to
     * and read from a Bundle.
     */
    private boolean privacyAccepted;
    private boolean termsAccepted;
    /**
     * Both stay null until a load succeeds, and the load sets them together.
     */
    private DocumentResponse privacyResponse;
    private DocumentResponse termsResponse;
    /**
     * Detail view models, built lazily by getPrivacyItem and getTermsItem and then cached.
     */
    private InfoPageViewModel privacyItem;
    private InfoPageViewModel termsItem;

    public PrivacyTermsViewModel(Context context, final int resource, DocumentService documentApi, PreferenceStore settings) {
        super(context);
        this.documentApi = documentApi;
        // Null when no library has been chosen; start then shows a placeholder instead of loading.
        this.currentLibrary = settings.getObject("currentLibrary", CurrentLibrary.class);
    }

    @Override
    public void start() {
        super.start();
        if (currentLibrary == null) {
            setState(new NoLibraryPlaceholder(mContext));
            return;
        }
        // Only missing data is loaded, so responses that came back from a Bundle skip the network;
        // if either one is missing, both are reloaded.
        if (privacyResponse == null || termsResponse == null)
            loadDocuments(currentLibrary);
    }

    public void cancel() {
        // The field is copied to a local before the null check and is not cleared; the listener is
        // told onCancel whether or not a request was pending.
        Cancelable pendingRequest = this.pendingRequest;
        if (pendingRequest != null)
            pendingRequest.cancel();
        Listener listener = getListener();
        if (listener != null)
            listener.onCancel();
    }

    /**
     * The caller owns the reference; passing null detaches the listener.
     */
    public void setListener(WeakReference<Listener> listenerRef) {
        //noinspection AssignmentToCollectionOrArrayFieldFromParameter
        this.listenerRef = listenerRef;
    }

    @Override
    public void restoreState(Bundle outState) {
        // Writes the acceptance ticks and both responses into the given Bundle; DocumentResponse
        // is Parcelable, as putParcelable requires.
        outState.putBoolean("privacyAccepted", privacyAccepted);
        outState.putBoolean("termsAccepted", termsAccepted);
        outState.putParcelable("privacyResponse", privacyResponse);
        outState.putParcelable("termsResponse", termsResponse);
    }

    @Override
    public void saveState(Bundle inState) {
        // Reads the same four keys back; missing booleans come back false and missing responses
        // null, and a null response makes start load again.
        privacyAccepted = inState.getBoolean("privacyAccepted");
        termsAccepted = inState.getBoolean("termsAccepted");
        privacyResponse = inState.getParcelable("privacyResponse");
        termsResponse = inState.getParcelable("termsResponse");
        // Every bound property derived from these fields is notified, since all of them may have
        // changed at once.
        notifyPropertyChanged(BR.termsAvailable);
        notifyPropertyChanged(BR.privacyAvailable);
        notifyPropertyChanged(BR.termsInfo);
        notifyPropertyChanged(BR.privacyInfo);
        notifyPropertyChanged(BR.termsDetails);
        notifyPropertyChanged(BR.privacyDetails);
        notifyPropertyChanged(BR.termsAccepted);
        notifyPropertyChanged(BR.privacyAccepted);
        notifyPropertyChanged(BR.acceptButtonEnabled);
    }

    private Listener getListener() {
        if (listenerRef == null) return null;
        //noinspection ConstantConditions
        return listenerRef.get();
    }

    private void loadDocuments(CurrentLibrary currentLibrary) {
        pendingRequest
                = CancelToken.createCancelable();
        // One token is shared by both requests, so a single cancel stops both.
        final CancelToken token = pendingRequest.getToken();
        // privacy policy
        final retrofit2.Call<DocumentResponse> privacyRequest
                = documentApi.getPrivacyPolicy(currentLibrary.cid, TaskRunner.getLanguageCode(mContext));
        // terms of service
        final retrofit2.Call<DocumentResponse> termsRequest
                = documentApi.getTermsOfService(currentLibrary.cid, TaskRunner.getLanguageCode(mContext));
        // execute both requests in parallel
        final org.jdeferred.Promise privacyRequestTask = TaskRunner.submitOn(privacyRequest, token);
        final org.jdeferred.Promise termsRequestTask = TaskRunner.submitOn(termsRequest, token);
        // Only a weak reference enters the callbacks, so a pending load does not keep the view
        // model alive.
        final WeakReference<PrivacyTermsViewModel> reference = new WeakReference<>(this);
        setLoading(true);
        resetState();
        // when() resolves once both promises are done and fails on the first rejection; always
        // then ends loading in either case.
        new org.jdeferred.android.AndroidDeferredManager().when(privacyRequestTask, termsRequestTask)
                .done((org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>) results -> onDocumentsLoaded(reference, results))
                .fail((org.jdeferred.FailCallback<OneReject>) error -> onLoadFailed(reference, currentLibrary, error))
                .always((task, r, e) -> onLoadFinished(reference, task, r, e));
    }

    private static void onDocumentsLoaded(WeakReference<PrivacyTermsViewModel> reference, org.jdeferred.multiple.MultipleResults results) {
        PrivacyTermsViewModel viewModel = reference.get();
        if (viewModel == null) return;
        // hand both documents to the view model
        DocumentResponse privacyResponse = (DocumentResponse) results.get(0).getResult();
        DocumentResponse termsResponse = (DocumentResponse) results.get(1).getResult();
        viewModel.setPrivacyResponse(privacyResponse);
        viewModel.setTermsResponse(termsResponse);
    }

    private static void onLoadFailed(WeakReference<PrivacyTermsViewModel> reference, CurrentLibrary library, OneReject error) {
        PrivacyTermsViewModel viewModel = reference.get();
        if (viewModel == null) return;
        // Only the first rejection is reported, and service errors show no placeholder.
        Throwable errorCause = (Throwable) error.getReject();
        if (ErrorHelper.isServiceError(errorCause)) return;
        // ask the user to retry
        viewModel.setState(new ErrorPlaceholder(viewModel.mContext, errorCause,
                v -> retryLoad(viewModel, library, v)));
    }

    private static void retryLoad(PrivacyTermsViewModel viewModel, CurrentLibrary library, final View v) {
        viewModel.loadDocuments(library);
    }

    private static void onLoadFinished(WeakReference<PrivacyTermsViewModel> reference, org.jdeferred.Promise.State task, org.jdeferred.multiple.MultipleResults r, OneReject e) {
        PrivacyTermsViewModel viewModel = reference.get();
        if (viewModel == null)
            return;
        viewModel.setLoading(false);
    }

    /**
     * True when the loaded policy has empty text, so there is nothing to accept, or when the user
     * has accepted it. Example: text "" and privacyAccepted false gives true; text present and not
     * accepted gives false; no response yet and not accepted gives false.
     */
    public boolean needsPrivacyAcceptance() {
        return (privacyResponse != null && TextUtils.isEmpty(privacyResponse.text))
                || privacyAccepted;
    }

    public void setPrivacyAccepted(boolean privacyAccepted) {
        // Unchanged values return early so bindings are not notified needlessly; each real change
        // also re-evaluates acceptButtonEnabled.
        if (this.privacyAccepted == privacyAccepted)
            return;
        this.privacyAccepted = privacyAccepted;
        notifyPropertyChanged(BR.privacyAccepted);
        notifyPropertyChanged(BR.acceptButtonEnabled);
    }

    /**
     * Same rule as for the privacy policy, applied to the terms response.
     */
    public boolean needsTermsAcceptance() {
        return (termsResponse != null && TextUtils.isEmpty(termsResponse.text))
                || termsAccepted;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        if (this.termsAccepted == termsAccepted)
            return;
        this.termsAccepted = termsAccepted;
        notifyPropertyChanged(BR.termsAccepted);
        notifyPropertyChanged(BR.acceptButtonEnabled);
    }

    /**
     * Needs both acceptance checks, both responses loaded and no work in progress, so an empty
     * document counts as accepted but a missing one blocks submission.
     */
    public boolean canSubmit() {
        return needsPrivacyAcceptance() && needsTermsAcceptance()
                && privacyResponse != null && termsResponse != null && !isBusy();
    }

    /**
     * False before loading and for empty text.
     */
    public boolean hasPrivacyText() {
        return privacyResponse != null
                && !TextUtils.isEmpty(privacyResponse.text);
    }

    public boolean hasTermsText() {
        return termsResponse != null
                && !TextUtils.isEmpty(termsResponse.text);
    }

    public CharSequence getPrivacyInfo() {
        return formatInfo(privacyResponse);
    }

    public CharSequence getTermsInfo() {
        return formatInfo(termsResponse);
    }

    private CharSequence formatInfo(DocumentResponse response) {
        // info is HTML; a null response or null info yields null rather than empty text.
        return (response == null || response.info == null) ? null
                : AppUtils.fromHtmlCompat(response.info);
    }

    /**
     * Built once and only for non-empty text, as a read-only DocumentSettingsViewModel rendering
     * the given response; later calls return the cached instance even if the response has since
     * changed.
     */
    public InfoPageViewModel getPrivacyItem() {
        if (privacyItem == null && privacyResponse != null
                && !TextUtils.isEmpty(privacyResponse.text))
            privacyItem = new DocumentSettingsViewModel(mContext, privacyResponse);
        return privacyItem;
    }

    public InfoPageViewModel getTermsItem() {
        if (termsItem == null && termsResponse != null
                && !TextUtils.isEmpty(termsResponse.text))
            termsItem = new DocumentViewModel(mContext, 3,
                    termsResponse);
        return termsItem;
    }

    /**
     * Notifies every binding that depends on the privacy response, including the accept button.
     */
    private void setPrivacyResponse(DocumentResponse privacyResponse) {
        this.privacyResponse = privacyResponse;
        notifyPropertyChanged(BR.privacyAvailable);
        notifyPropertyChanged(BR.privacyInfo);
        notifyPropertyChanged(BR.privacyDetails);
        notifyPropertyChanged(BR.acceptButtonEnabled);
    }

    private void setTermsResponse(DocumentResponse termsResponse) {
        this.termsResponse = termsResponse;
        notifyPropertyChanged(BR.termsAvailable);
        notifyPropertyChanged(BR.termsInfo);
        notifyPropertyChanged(BR.termsDetails);
        notifyPropertyChanged(BR.acceptButtonEnabled);
    }

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);
        notifyPropertyChanged(BR.acceptButtonEnabled);
    }

    public void submit() {
        // canSubmit already checks the responses; the extra checks also guard currentLibrary
        // before its cid is read.
        if (!canSubmit()) return;
        if (currentLibrary == null) return;
        if (privacyResponse == null) return;
        if (termsResponse == null) return;

        final DocumentRequest request = new DocumentRequest();
        request.cid = currentLibrary.cid;
        // The server receives the versions of the documents that were shown, pv for privacy and tv
        // for terms.
        request.pv = privacyResponse.version;
        request.tv = termsResponse.version;
        request.lang = TaskRunner.getLanguageCode(mContext);

        resetState();
        setLoading(true);

        final WeakReference<PrivacyTermsViewModel> reference = new WeakReference<>(this);
        // Sent without a cancel token, so cancel does not stop a submission already in flight.
        TaskRunner.submit(documentApi.acceptConditions(request))
                .done((org.jdeferred.DoneCallback<Void>) result -> onSubmitSuccess(reference, result))
                .fail((org.jdeferred.FailCallback<Throwable>) error -> onSubmitError(reference, error))
                .always((task, r, e) -> onSubmitFinished(reference, task, r, e));
    }

    private static void onSubmitSuccess(WeakReference<PrivacyTermsViewModel> reference, Void result) {
        PrivacyTermsViewModel viewModel = reference.get();
        if (viewModel == null) return;
        Listener listener = viewModel.getListener();
        if (listener != null)
            listener.onSuccess();
    }

    private static void onSubmitError(WeakReference<PrivacyTermsViewModel> reference, Throwable error) {
        PrivacyTermsViewModel viewModel = reference.get();
        if (viewModel == null) return;
        // if the authorization was invalid, do a cancel
        if (ErrorHelper.isAuthError(error)) {
            // No placeholder is set in this case; the listener decides what a cancel means.
            Listener listener = viewModel.getListener();
            if (listener != null)
                listener.onCancel();
            return;
        }
        // else ask for retry
        viewModel.setState(new ErrorPlaceholder(viewModel.mContext, error,
                v -> retrySubmit(viewModel, v)));
    }

    /**
     * The retry goes through submit, so canSubmit is checked again against the current state.
     */
    private static void retrySubmit(PrivacyTermsViewModel viewModel, final View v) {
        viewModel.submit();
    }

    /**
     * Runs after success or failure and ends the loading state, which also re-notifies the accept
     * button.
     */
    private static void onSubmitFinished(WeakReference<PrivacyTermsViewModel> reference, org.jdeferred.Promise.State task, Void result, Throwable error) {
        PrivacyTermsViewModel viewModel = reference.get();
        if (viewModel == null) return;
        viewModel.setLoading(false);
    }

    /**
     * Implemented by the screen: onCancel follows cancel or an auth error on submit, and onSuccess
     * follows an accepted submission.
     */
    public interface Listener {
        public void onCancel();

        public void onSuccess();
    }
}
