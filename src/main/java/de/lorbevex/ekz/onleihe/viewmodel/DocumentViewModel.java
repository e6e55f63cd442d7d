/*
 * Shows one info document as HTML, chosen by an integer type: 1 imprint, 2 privacy policy, 3 terms
 * of service. It either gets a response up front, which is rendered at once, or a DocumentService
 * and the current library, in which case start fetches the document for the library's cid and the
 * device language. The fetch is tracked in pendingRequest, so start never issues a second one
 * while one runs, and pause cancels it. On success the text is wrapped in an HTML asset template;
 * on failure an error placeholder with a retry is shown.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.view.View;

import de.lorbevex.ekz.onleihe.backend.api.DocumentService;
import de.lorbevex.ekz.onleihe.backend.response.DocumentResponse;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;

import org.jdeferred.DoneCallback;

/**
 * ViewModel for Info Documents, such as Imprint, Terms and Conditions, etc.
 */

public class DocumentViewModel extends InfoViewModel {
    private final int type;
    private final DocumentService documentApi;
    /**
     * Read from preferences under "currentLibrary"; when it is null, the request is made with a
     * null cid.
     */
    private final CurrentLibrary currentLibrary;
    private Cancelable pendingRequest;
    private boolean enabled;

    public DocumentViewModel(Context context, final int type, DocumentResponse documentResponse) {
        super(context, type);
        this.type = type;
        documentApi = null;
        currentLibrary = null;
        showResponse(documentResponse);
    }

    public DocumentViewModel(Context context, final int type, DocumentService documentApi, PreferenceStore settings) {
        super(context, type);
        this.type = type;
        this.documentApi = documentApi;
        currentLibrary = settings.getObject("currentLibrary", CurrentLibrary.class);
    }

    @Override
    public void start() {
        super.start();
        // Content that is already present, from a given response or an earlier load, means there
        // is nothing to fetch; a pending request means one is already in flight.
        if (getInfoText() != null) return;
        if (pendingRequest != null) return;

        setLoading(true);
        resetState();
        pendingRequest = CancelToken.createCancelable();
        RequestSource get;
        switch (type) {
            default:
                // Unknown types produce no call, and the null request below then ends loading
                // straight away.
                get = (cid, lang) -> noRequest(cid, lang);
                break;
            case 1:
                get = documentApi::getImprint;
                break;
            case 2:
                get = documentApi::getPrivacyPolicy;
                break;
            case 3:
                get = documentApi::getTermsOfService;
                break;
        }
        retrofit2.Call<DocumentResponse> request = get.get(currentLibrary != null ? currentLibrary.cid : null,
                TaskRunner.getLanguageCode(mContext));
        if (request == null) {
            onRequestFinished(null, null, null);
            return;
        }
        final DocumentViewModel self = this;
        // The always callback runs after done or fail and clears pendingRequest, so a later start
        // can fetch again.
        TaskRunner.submitOn(request, pendingRequest.getToken())
                .done((DoneCallback<DocumentResponse>) self::showResponse)
                .fail((org.jdeferred.FailCallback<Throwable>) self::onError)
                .always(self::onRequestFinished);
    }

    private static retrofit2.Call<DocumentResponse> noRequest(String cid, String lang) {
        return null;
    }

    private void onError(Throwable e) {
        // Service errors get no placeholder here; only other failures offer a retry, and the retry
        // re-runs start.
        if (ErrorHelper.isServiceError(e)) return;
        setState(new ErrorPlaceholder(mContext, e, this::retry));
    }

    private void retry(final View v) {
        start();
    }

    private void onRequestFinished(org.jdeferred.Promise.State task, DocumentResponse c, Throwable e) {
        pendingRequest = null;
        setLoading(false);
    }

    /**
     * The response text is passed with the documentHead.html template and the info_texts marker to
     * AppUtils.replaceAndAppend, and the result becomes the page HTML.
     */
    private void showResponse(DocumentResponse response) {
        String template = AppUtils.readAssetAsString(mContext.getAssets(), "documentHead.html");
        String page = AppUtils.replaceAndAppend(template, "class=\"info_texts\">", response.text, null);
        setHtml(page);
    }

    @Override
    public void pause() {
        super.pause();
        cancel();
    }

    /**
     * Clearing the field after cancelling lets the next start issue a fresh request.
     */
    private void cancel() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private interface RequestSource {
        public retrofit2.Call<DocumentResponse> get(String cid, String lang);
    }
}
