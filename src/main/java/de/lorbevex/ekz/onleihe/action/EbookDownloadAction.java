/*
 * Starts an ebook download in two stages through MediaOperationQueue. perform queues a
 * DownloadFormatResolver for the entry's lending id and registers a DownloadListener under that
 * id. When the resolver reports its format, the listener starts a TEA download task for the TEA
 * types or the Adobe reader path for the Adobe types, and shows an error for any other type. The
 * Adobe path queues a LocalFulfillOperation when the reader is logged in and otherwise calls
 * showFormatDialog. onActivated re-enters that path from a bundle and goes straight to the reader
 * download.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.media.FormatTypes.FormatType;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventParameter;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventType;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.services.DownloadFormatResolver;
import de.lorbevex.ekz.onleihe.util.services.DownloadToDeviceTask;
import de.lorbevex.ekz.onleihe.util.services.LocalFulfillOperation;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue.MediaOperation;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue.OperationListener;
import de.lorbevex.ekz.onleihe.util.services.NoDownloadLinkException;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EbookDownloadAction extends FormatDialogAction implements EntryAction {
    private static final String TAG = EbookDownloadAction.class.getSimpleName();
    private final TopicRegistry topicRegistry;
    private final OnDeviceStorage mOnDeviceStorage;
    private final DummyService ebookBackend;
    private final DownloadService2 backendApi;
    /**
     * This field holds a strong reference to the latest listener, because the queue keeps only a
     * WeakReference. Without it, the listener could be collected before the format result arrives.
     */
    private DownloadListener downloadCallback;
    /**
     * Strong references to all listeners still waiting for their format result.
     */
    private final List<DownloadListener> pendingCallbacks = new ArrayList<>();

    public EbookDownloadAction(Context context, DownloadService2 backendApi, PreferenceStore storageUtil, ReaderProvider readerProvider,
                               TopicRegistry topicRegistry, OnDeviceStorage mOnDeviceStorage, DummyService ebookBackend) {
        super(context, storageUtil, readerProvider);
        this.backendApi = backendApi;
        this.topicRegistry = topicRegistry;
        this.mOnDeviceStorage = mOnDeviceStorage;
        this.ebookBackend = ebookBackend;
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
     * Rebuilds the download from bundle keys "cid", "lid", "entry", "downloadFormatId" and
     * "downloadFormatType". Any missing required value is logged and ends the call without any
     * visible message.
     */
    @Override
    public void onActivated(final Bundle bundle) {
        if (bundle == null) {
            Log.e(TAG, "Missing bundle.");
            return;
        }
        final ReaderFacade reader = progressHelper.getReader();
        if (reader == null) {
            Log.e(TAG, "No adobe reader available");
            return;
        }
        final String cid = bundle.getString("cid");
        final String lid = bundle.getString("lid");
        final MobileSearchEntry mse = bundle.getParcelable("entry");
        final String downloadFormatId = bundle.getString("downloadFormatId");
        final String downloadFormatTypeId = bundle.getString("downloadFormatType");
        // A format is built only when both its id and its type id are present; otherwise null is
        // passed on to the fulfil operation.
        final DownloadFormat downloadFormat = (downloadFormatId != null && downloadFormatTypeId != null) ? new DownloadFormat(downloadFormatId, FormatType.fromId(downloadFormatTypeId)) : null;
        if (cid == null || lid == null || mse == null || mse.documentId == null || mse.status == null || mse.status.lendingId == null || mse.type == null) {
            Log.e(TAG, "Missing parameter in bundle.");
            return;
        }
        // This library is built only from cid and lid, not loaded from preferences.
        CurrentLibrary currentLibrary = new CurrentLibrary();
        currentLibrary.cid = cid;
        currentLibrary.lid = lid;

        startReaderDownload(currentLibrary, mse, reader, downloadFormat);
    }

    /**
     * Dismissal is reported to the user as a cancelled Adobe activation.
     */
    @Override
    public void onDismissed() {
        UiUtils.showErrorMessage(mContext, mContext.getString(R.string.adobe_activation_title), mContext.getString(R.string.adobe_activation_cancel));
    }

    /**
     * Returns true once format resolution is queued. The download itself starts later, from the
     * listener, after the format result arrives.
     */
    @Override
    public boolean perform(final MobileSearchEntry entry, final EntryListener listener, final View view) {
        final CurrentLibrary currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        if (currentLibrary == null) {
            Log.e(TAG, "No current library found.");
            return false;
        }
        if (!ensureSameLibrary(view.getContext(), entry, currentLibrary)) {
            return false;
        }

        if (entry.status != null && entry.status.lendingId != null) {
            GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(EventType.DOCUMENT_ACTION_DOWNLOAD_EBOOK, EventParameter.DOCUMENT_ID, entry.documentId));
            // selectAny is passed as the format selection rule to the resolver.
            DownloadFormatResolver downloadFormatResolver = new DownloadFormatResolver(mContext, backendApi, currentLibrary, entry, DownloadFormatResolver.selectAny);
            // Each listener is kept in pendingCallbacks until its format result arrives.
            downloadCallback = new DownloadListener(mContext);
            pendingCallbacks.add(downloadCallback);
            // Listeners are keyed by lending id, so the resolver's result reaches the listener
            // created for this entry.
            MediaOperationQueue.getInstance(mContext).addListener(entry.status.lendingId, new WeakReference<>(downloadCallback));
            MediaOperationQueue.getInstance(mContext).enqueue(downloadFormatResolver);
            return true;
        } else {
            Log.e(TAG, "Invalid mobile search entry: " + entry.toString());
        }
        return false;
    }

    private void startTeaDownload(CurrentLibrary currentLibrary, MobileSearchEntry entry, DownloadFormat format) {
        final DownloadToDeviceTask downloader = new DownloadToDeviceTask(mContext, backendApi, mOnDeviceStorage, topicRegistry, currentLibrary, entry, format, ebookBackend);
        MediaOperationQueue.getInstance(mContext).enqueue(downloader);
    }

    /**
     * When no reader is available, nothing is queued and no message is shown.
     */
    private void startAdobeDownload(CurrentLibrary currentLibrary, MobileSearchEntry entry, DownloadFormat format) {
        final ReaderFacade reader = progressHelper.getReader();
        if (reader != null) {
            // A reader that is not logged in goes through showFormatDialog instead of downloading
            // directly.
            if (!reader.isLoggedIn()) {
                showFormatDialog(currentLibrary, entry, format);
            } else {
                startReaderDownload(currentLibrary, entry, reader, format);
            }
        }
    }

    /**
     * The last constructor argument is false on both callers, perform's Adobe path and
     * onActivated.
     */
    private void startReaderDownload(CurrentLibrary currentLibrary, MobileSearchEntry entry, ReaderFacade reader, DownloadFormat format) {
        final LocalFulfillOperation localFulfillOperation = new LocalFulfillOperation(mContext, currentLibrary, entry, reader, backendApi, mOnDeviceStorage, topicRegistry, format, false);
        MediaOperationQueue.getInstance(mContext).enqueue(localFulfillOperation);
    }

    /**
     * Inner class, so it can reach the action's pendingCallbacks and start methods. It reacts only
     * to DownloadFormatResolver operations and ignores results from any other operation.
     */
    private class DownloadListener implements OperationListener {

        private Context mContext;

        DownloadListener(Context context) {
            mContext = context;
        }

        @Override
        public void onStarted(MediaOperation<?> mediaOperation) {
            // not needed
        }

        @Override
        public <T> void onResult(MediaOperation<T> mediaOperation, T t) {
            if (mediaOperation instanceof DownloadFormatResolver) {
                // Drops this listener's strong reference, because the queue needs it no longer
                // once the format is known.
                pendingCallbacks.remove(this);
                DownloadFormatResolver dfr = (DownloadFormatResolver) mediaOperation;
                DownloadFormat downloadFormat = (DownloadFormat) t;
                // The format type picks the download route: both TEA types go to the TEA task,
                // both Adobe types go to the reader path, and any other type counts as having no
                // download link.
                switch (downloadFormat.type) {
                    case TEA_PDF:
                    case TEA_EPUB:
                        startTeaDownload(dfr.library, dfr.entry, downloadFormat);
                        break;
                    case ADOBE_PDF:
                    case ADOBE_EPUB:
                        startAdobeDownload(dfr.library, dfr.entry, downloadFormat);
                        break;
                    default:
                        showErrorDialog(mContext, dfr.entry, new NoDownloadLinkException());
                        break;
                }
            }
        }

        @Override
        public <T> void onError(MediaOperation<T> mophandler, Throwable throwable) {
            // A failed resolution only releases the strong reference. No message is shown here.
            if (mophandler instanceof DownloadFormatResolver) {
                pendingCallbacks.remove(this);
            }
        }

        @Override
        public void onProgress(float progress) {
            // not needed
        }
    }
}
