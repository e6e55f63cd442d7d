/*
 * Offers the download action for audio titles and queues an audiobook download once the user may
 * start it. perform runs a chain of checks (a current library is stored, the entry has a lending
 * id that the media queue is neither running nor holding, the entry belongs to that library, and a
 * network is active), and each failed check returns false. On Wi-Fi the download is queued at
 * once. On another network a yes/no dialog is shown, and only its yes button queues the download.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventParameter;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventType;
import de.lorbevex.ekz.onleihe.util.services.AudioDownloader;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

public class AudioDownloadAction extends BaseAction implements EntryAction {
    private final Context mContext;
    private final TopicRegistry topicRegistry;
    private final PreferenceStore mStorageUtil;
    private final OnDeviceStorage mOnDeviceStorage;
    private DownloadService2 backendApi;

    public AudioDownloadAction(final Context context, final DownloadService2 backendApi,
                               final PreferenceStore storageUtil, final TopicRegistry topicRegistry,
                               final OnDeviceStorage onDeviceStorage) {
        this.mContext = context;
        this.topicRegistry = topicRegistry;
        this.mStorageUtil = storageUtil;
        this.mOnDeviceStorage = onDeviceStorage;
        this.backendApi = backendApi;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_download_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_arrow_down;
    }

    /**
     * Three-valued result: true when the active network is Wi-Fi and false for any other active
     * network type. It is null when there is no ConnectivityManager or no active network, and
     * perform treats null as offline.
     */
    private Boolean isWifiConnected() {
        final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return null;
    }

    @Override
    public boolean perform(final MobileSearchEntry entry, final EntryListener listener, final View view) {
        // Without a stored current library there is no library to download from, so perform
        // returns false and shows nothing.
        final CurrentLibrary currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        if (currentLibrary == null) {
            return false;
        }
        // Blocks duplicate work: an entry whose lending id the queue is already running or still
        // holds is not queued a second time, and entries without status or lending id cannot be
        // downloaded at all.
        if (entry.status == null || entry.status.lendingId == null || MediaOperationQueue.getInstance(mContext).isRunning(entry.status.lendingId) || MediaOperationQueue.getInstance(mContext).isQueued(entry.status.lendingId)) {
            return false;
        }
        // A false result from ensureSameLibrary ends the action here, before any network check or
        // dialog.
        if (!ensureSameLibrary(view.getContext(), entry, currentLibrary)) {
            return false;
        }
        final Boolean wifi = isWifiConnected();
        if (wifi == null) {
            UiUtils.showErrorMessage(view.getContext(), mContext.getString(R.string.error_general_title), mContext.getString(R.string.error_connection_message));
            return false;
        }
        // The Boolean is non-null at this point, so comparing with true unboxes it safely. A
        // mobile connection falls through to the confirmation dialog.
        if (wifi == true) {
            startAudioDownload(currentLibrary, entry);
        } else {
            // expandTemplate puts the entry title into the template's first placeholder.
            final CharSequence message = TextUtils.expandTemplate(mContext.getText(R.string.action_audio_download_mobile), entry.title);
            UiUtils.showDialog(new AlertDialog.Builder(view.getContext())
                    .setTitle(mContext.getString(R.string.action_audio_title))
                    .setMessage(message)
                    .setNegativeButton(R.string.no, AudioDownloadAction::dismissDialog)
                    .setPositiveButton(R.string.yes, (di, i) -> downloadAfterConfirm(currentLibrary, entry, di, i))
                    .create());
        }
        // True means the download was queued or the confirmation dialog is showing. It does not
        // mean the download succeeded.
        return true;
    }

    private static void dismissDialog(final DialogInterface di, final int i) {
        di.dismiss();
    }

    private void downloadAfterConfirm(final CurrentLibrary currentLibrary, final MobileSearchEntry entry, final DialogInterface di, final int i) {
        startAudioDownload(currentLibrary, entry);
    }

    /**
     * Records the analytics event first, then hands a new AudioDownloader to the shared
     * MediaOperationQueue, which runs it.
     */
    private void startAudioDownload(final CurrentLibrary currentLibrary, final MobileSearchEntry entry) {
        GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(EventType.DOCUMENT_ACTION_DOWNLOAD_EAUDIO, EventParameter.DOCUMENT_ID, entry.documentId));
        final AudioDownloader audioDownloader = new AudioDownloader(mContext, backendApi, mOnDeviceStorage, topicRegistry, currentLibrary, entry);
        MediaOperationQueue.getInstance(mContext).enqueue(audioDownloader);
    }

}
