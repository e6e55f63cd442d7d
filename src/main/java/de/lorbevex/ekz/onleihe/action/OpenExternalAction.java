/*
 * Opens a lent title in an external reader through an Adobe ADEPT download link. perform checks
 * the stored current library and resolves a fulfillable download format with
 * DownloadFormatResolver. AcsmDownloadTask turns that format into a URL, which openAdeptIntent
 * offers in a chooser to apps registered for the ADEPT MIME type. Progress is shown for the whole
 * chain and dismissed once it settles, and failures show an error or link message dialog unless
 * they are backend network errors.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.services.AcsmDownloadTask;
import de.lorbevex.ekz.onleihe.util.services.DownloadFormatResolver;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import java.util.List;

public class OpenExternalAction extends BaseAction {

    private static final String TAG = "k";
    private final Context mContext;
    private final PreferenceStore mStorageUtil;
    private final DownloadService2 downloadService;

    public OpenExternalAction(Context context,
                              PreferenceStore utilsBase,
                              DownloadService2 downloadService) {
        this.mStorageUtil = utilsBase;
        this.mContext = context;
        this.downloadService = downloadService;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_open_external_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_arrow_right;
    }

    @Override
    public boolean perform(MobileSearchEntry entry, EntryListener listener,
                           View view) {
        CurrentLibrary currentLibrary = mStorageUtil
        .getObject("currentLibrary", CurrentLibrary.class);
        // Without a stored library the action logs the problem and returns false before any
        // progress is shown.
        if (currentLibrary == null) {
            Log.e(TAG, "No current library found.");
            return false;
        }
        if (!ensureSameLibrary(view.getContext(), entry, currentLibrary)) {
            return false;
        }

        showProgress(mContext);
        // The resolver runs as a media operation future and its format is piped into
        // createDownload. The resulting URL goes to done and any error to fail, and always
        // dismisses progress in both cases.
        MediaOperationQueue.MediaOperation.asFuture(new DownloadFormatResolver(mContext,
                downloadService, currentLibrary, entry,
                DownloadFormatResolver.selectFulfillable), true)
        .then((org.jdeferred.DonePipe<DownloadFormat, String, Throwable, Void>) format -> {
            return createDownload(currentLibrary, entry, format);
        })
        .fail((org.jdeferred.FailCallback<Throwable>) error -> {
            showError(error);
        })
        .done((org.jdeferred.DoneCallback<String>) url -> {
            handleDownloadUrl(entry, url);
        })
        .always((completed, url, error) -> {
            hideProgressOnDownloadError(completed, url, error);
        });
        return true;
    }

    private org.jdeferred.Promise createDownload(final CurrentLibrary currentLibrary,
                                   final MobileSearchEntry entry,
                                   final DownloadFormat format) {
        AcsmDownloadTask downloadTask = new AcsmDownloadTask(mContext,
                downloadService, currentLibrary, entry, format.id);
        // The download task is created for the chosen format id, and its promise resolves with the
        // URL that openAdeptIntent later opens.
        return downloadTask.fetchPartUrl();
    }

    private void showError(final Throwable error) {
        // Backend network errors get no dialog here; other failures show the generic open-external
        // error.
        if (!ErrorHelper.isBackendNetworkError(error)) {
            UiUtils.showErrorMessage(mContext, mContext
                    .getString(R.string.action_open_external_title), mContext
                    .getString(R.string.action_open_extern_error));
        }
    }

    private void handleDownloadUrl(MobileSearchEntry entry, String url) {
        // A resolved but null URL counts as a failure and shows the same generic error; only a
        // non-null URL is tracked and opened.
        if (url != null) {
            GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(
                    TrackingEvent.EventType.DOCUMENT_ACTION_OPEN_EXTERNAL,
                    TrackingEvent.EventParameter.DOCUMENT_ID, entry.documentId));
            openAdeptIntent(url);
        } else {
            UiUtils.showErrorMessage(mContext, mContext
                    .getString(R.string.action_open_external_title), mContext
                    .getString(R.string.action_open_extern_error));
        }
    }

    private void hideProgressOnDownloadError(final org.jdeferred.Promise.State completed,
                                             final String url,
                                             final Throwable error) {
        // Runs after success and failure alike, so the progress shown in perform is dismissed
        // either way.
        dismissProgress(mContext);
    }

    private void openAdeptIntent(String url) {
        try {
            FragmentActivity activity = UiUtils.getFragmentActivity(mContext);

            if (activity != null) {
                Uri uri = Uri.parse(url);
                // The view intent carries the ADEPT MIME type, so only apps registered for that
                // type match, and the receiving app is granted read and write URI permissions.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.adobe.adept+xml");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Matching activities are queried first; when there are none, a link message with
                // the no-app text is shown instead of the chooser.
                List<ResolveInfo> ris = activity.getPackageManager()
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                if (ris.size() > 0) {
                    activity.startActivityForResult(
                            Intent.createChooser(intent,
                                    activity.getString(
                                            R.string.action_open_external_title)),
                            111);
                } else {
                    // No installed app can handle the Adobe ADEPT file
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android N the fromHtml overload taking a mode is used, since the
                        // one-argument form is deprecated there; both render the no-app text as
                        // HTML for the link message.
                        UiUtils.showLinkMessage(mContext,
                                mContext.getString(
                                        R.string.action_open_external_title),
                                Html.fromHtml(mContext.getString(
                                        R.string.action_open_extern_error_noapp),
                                        Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        UiUtils.showLinkMessage(mContext,
                                mContext.getString(
                                        R.string.action_open_external_title),
                                Html.fromHtml(mContext.getString(
                                        R.string.action_open_extern_error_noapp)));
                    }
                }
            } else {
                // A missing activity is thrown as an exception so the catch block below logs it
                // and shows the generic error.
                throw new NullPointerException("Activity not found.");
            }

        } catch (Exception e) {
            // Any exception while building or starting the intent ends in a log entry and the
            // generic open-external error dialog.
            Log.e(TAG, "Error opening external app.", e);

            UiUtils.showErrorMessage(mContext, mContext
                    .getString(R.string.action_open_external_title), mContext
                    .getString(R.string.action_open_extern_error));
        }
    }
}
