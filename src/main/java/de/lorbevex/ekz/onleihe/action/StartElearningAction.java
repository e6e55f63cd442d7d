/*
 * Starts a lent eLearning title by getting its download link and opening that URL in an external
 * app through an ACTION_VIEW intent. perform records an analytics event, reads the current library
 * and shows a progress indicator. It then chains promises through four steps: the download formats
 * for the lending, the first eLearning format among them, a download link for that format, and
 * opening the link's first part. A rejection anywhere in the chain, including a missing eLearning
 * format, ends in showErrorDialog, which hides the progress indicator and shows a generic error.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.response.DownloadFormatResponse;
import de.lorbevex.ekz.onleihe.backend.response.DownloadLinkResponse;
import de.lorbevex.ekz.onleihe.media.FormatTypes;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.SettledPromise;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.services.NoDownloadLinkException;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import java.util.List;

/**
 * showProgress and dismissProgress are inherited from BaseAction.
 */
public class StartElearningAction extends BaseAction implements EntryAction {

    protected final DownloadService2 mediaApi;
    protected final Context mContext;
    private final PreferenceStore preferenceStore;

    public StartElearningAction(Context context, DownloadService2 mediaApi, PreferenceStore preferenceStore) {
        this.mediaApi = mediaApi;
        this.mContext = context;
        this.preferenceStore = preferenceStore;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_start_title);
    }

    @Override
    public boolean perform(MobileSearchEntry entry, EntryListener callback, View view) {
        // The event is recorded before the library check, so it is logged even when nothing else
        // happens.
        GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(TrackingEvent.EventType.DOCUMENT_ACTION_START_ELEARNING, TrackingEvent.EventParameter.DOCUMENT_ID, entry.documentId));
        CurrentLibrary library = this.preferenceStore.getObject("currentLibrary", CurrentLibrary.class);
        // Both cid and lid are needed for the format request; without a stored library the action
        // returns false before showing progress.
        if (library == null) {
            return false;
        }
        // Every later exit, whether success, rejection or a thrown check, must dismiss this
        // indicator.
        showProgress(mContext);
        // Each stage feeds the next: the format list goes to pickDownloadFormat, the chosen
        // format's id goes to fetchDownloadLink, and the link response goes to openDownloadLink.
        fetchDownloadFormats(library.cid, library.lid, entry.status.lendingId)
                .then((org.jdeferred.DonePipe<List<DownloadFormatResponse>, DownloadFormatResponse, Throwable, Void>) this::pickDownloadFormat)
                .then((org.jdeferred.DonePipe<DownloadFormatResponse, DownloadLinkResponse, Throwable, Void>) response -> {
                    return requestDownloadLink(library, response);
                })
                .done((org.jdeferred.DoneCallback<DownloadLinkResponse>) response -> openDownloadLink(response))
                .fail((org.jdeferred.FailCallback<Throwable>) error -> showErrorDialog(error))
        ;
        // Returns true once the chain is started; the outcome arrives later through done or fail.
        return true;
    }

    private org.jdeferred.Promise pickDownloadFormat(List<DownloadFormatResponse> formats) {
        return selectSupportedFormat(formats);
    }


    private org.jdeferred.Promise<DownloadLinkResponse, Throwable, Void> requestDownloadLink(CurrentLibrary library, DownloadFormatResponse it) {
        return fetchDownloadLink(library.cid, it.id);
    }


    /**
     * Checks the response, then starts the external player with the URL of the first part only;
     * any further parts are not used.
     */
    private void openDownloadLink(DownloadLinkResponse it) {
        if (it == null) {
            // The progress indicator is dismissed before each throw so it does not stay visible.
            dismissProgress(mContext);
            throw new NullPointerException("No download link");
        }
        if (it.parts.size() == 0) {
            dismissProgress(mContext);
            throw new NullPointerException("No download parts");
        }
        dismissProgress(mContext);
        //Start external Elearning-Player
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(it.parts.get(0).url));
        // An activity is needed to start the intent; UiUtils.getFragmentActivity resolves it from
        // the stored context.
        android.support.v4.app.FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
        if (activity == null) {
            dismissProgress(mContext);
            throw new NullPointerException("Activity not found.");
        }
        activity.startActivity(myIntent);
    }

    /**
     * The error itself is ignored; the progress indicator is hidden and the generic error message
     * is shown.
     */
    private void showErrorDialog(Throwable e) {
        dismissProgress(mContext);
        UiUtils.showErrorMessage(
                UiUtils.getFragmentActivity(StartElearningAction.this.mContext),
                StartElearningAction.this.mContext.getString(R.string.error_general_title),
                StartElearningAction.this.mContext.getString(R.string.error_general_message)
        );
    }

    private org.jdeferred.Promise<DownloadLinkResponse, Throwable, Void> fetchDownloadLink(String cid, String downloadFormatId) {
        DownloadLinkRequest downloadLinkRequest = new DownloadLinkRequest();
        downloadLinkRequest.cid = cid;
        downloadLinkRequest.downloadFormatId = downloadFormatId;
        // The language code from TaskRunner is sent so the server can localise its response.
        downloadLinkRequest.lang = TaskRunner.getLanguageCode(mContext);
        return TaskRunner.submit(mediaApi.download(downloadLinkRequest));
    }

    private org.jdeferred.Promise<List<DownloadFormatResponse>, Throwable, Void> fetchDownloadFormats(String cid, String lid, String lendingId) {
        return TaskRunner.submit(mediaApi.getDownloadFormats(cid, lid, TaskRunner.getLanguageCode(mContext), lendingId));
    }

    /**
     * Wraps a synchronous choice in a settled promise so it fits into the DonePipe chain.
     */
    private org.jdeferred.Promise<DownloadFormatResponse, Throwable, Void> selectSupportedFormat(List<DownloadFormatResponse> formats) {
        List<DownloadFormatResponse> supportedFormats = CollectionUtils.filter(
                formats,
                format -> isSupportedFormat(format)
        );
        // With no eLearning format the chain is rejected with NoDownloadLinkException, which leads
        // to the generic error dialog.
        if (supportedFormats.isEmpty()) {
            return SettledPromise.rejected(new NoDownloadLinkException());
        }
        // List order decides: with one non-eLearning format followed by two eLearning formats, the
        // first eLearning format (the second element) is picked.
        return SettledPromise.resolved(supportedFormats.get(0));
    }

    /**
     * A format counts as supported when its type id maps to a FormatType that reports isElearning.
     */
    private static boolean isSupportedFormat(DownloadFormatResponse format) {
        return FormatTypes.FormatType.fromId(format.type).isElearning();
    }


    @Override
    public int getIcon() {
        return R.drawable.ic_elearning;
    }
}
