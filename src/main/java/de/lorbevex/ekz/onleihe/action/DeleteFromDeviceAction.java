/*
 * Deletes a title's local copy after the user confirms, then removes its record from on-device
 * storage and refreshes the affected topic lists. The entry's type iconId picks the path. For
 * "book" a promise deletes either a downloaded book file through the Care_Book SDK or an Adobe
 * reader book with its content and .acsm files. For "audio" or "music" it binds to
 * AudioPlayerService, releases playback of that lending and deletes the audio file. Every other
 * case only drops the stored record. Each path ends in removeDocumentAndNotify, except a rejected
 * ebook promise, which shows an error and leaves the record in place.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Book_Factory;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest.TopicEnum;
import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.media.FormatTypes.FormatType;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage.OnDeviceItem;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.AudioStorage;
import de.lorbevex.ekz.onleihe.util.SettledPromise;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventParameter;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventType;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.services.AudioPlayerService;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Promise;

import java.io.File;
import java.util.Objects;

public class DeleteFromDeviceAction implements EntryAction {

    private static final String TAG = DeleteFromDeviceAction.class.getSimpleName();
    private final Context mContext;
    private final ReaderProvider readerProvider;
    private final OnDeviceStorage mOnDeviceStorage;
    private final TopicRegistry topicRegistry;
    private final TopicEnum topic;
    /**
     * Set for each audio deletion so the anonymous connection can unbind itself once it has
     * connected.
     */
    private ServiceConnection audioConnection;

    public DeleteFromDeviceAction(final Context context, final ReaderProvider readerProvider,
                                  final TopicRegistry topicRegistry, final TopicEnum topic,
                                  final OnDeviceStorage onDeviceStorage) {
        this.mContext = context;
        this.readerProvider = readerProvider;
        this.topicRegistry = topicRegistry;
        this.topic = topic;
        this.mOnDeviceStorage = onDeviceStorage;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_delete_from_device_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_cross;
    }

    /**
     * Only shows the confirmation dialog and always returns true. The deletion itself runs in
     * confirmDelete, from the yes button.
     */
    @Override
    public boolean perform(final MobileSearchEntry entry, final EntryListener listener, final View view) {
        final CharSequence message = TextUtils.expandTemplate(mContext.getText(R.string.action_delete_from_device_question), entry.title);
        // Copies of the fields that the yes-button lambda passes on to confirmDelete.
        final TopicEnum t = topic;
        final OnDeviceStorage ods = mOnDeviceStorage;
        final TopicRegistry tr = topicRegistry;
        UiUtils.showDialog(new AlertDialog.Builder(view.getContext())
                .setTitle(mContext.getString(R.string.action_delete_from_device_title))
                .setMessage(message)
                .setNegativeButton(R.string.no, DeleteFromDeviceAction::dismissDialog)
                .setPositiveButton(R.string.yes, (di, i) -> confirmDelete(entry, ods, t, tr, listener, di, i))
                .create());
        return true;
    }

    private static void dismissDialog(final DialogInterface di, final int i) {
        di.dismiss();
    }

    /**
     * Dismisses the dialog first, then branches on the type: ebook, audio, or anything else. An
     * ebook or audio entry without status also falls into the last branch and only loses its
     * stored record.
     */
    private void confirmDelete(final MobileSearchEntry entry, final OnDeviceStorage ods, final TopicEnum t, final TopicRegistry tr, final EntryListener listener, final DialogInterface di, final int i) {
        di.dismiss();
        final boolean isEbook = entry.type != null && Objects.equals(entry.type.iconId, "book");
        final boolean isAudio = entry.type != null && (Objects.equals(entry.type.iconId, "audio") || Objects.equals(entry.type.iconId, "music"));
        if (isEbook && entry.status != null) {
            GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(EventType.DOCUMENT_ACTION_DELETE, EventParameter.DOCUMENT_ID, entry.documentId));
            OnDeviceItem item = ods.get(entry.documentId);
            // Choice of deleter: a stored item whose metadata format isTea goes to
            // deleteDownloadedBook, and any other stored item (also one without metadata) goes to
            // deleteAdobeBook. Without a stored item the promise is already rejected.
            Promise<MobileSearchEntry, Throwable, Void> promise = item != null ? (item.metadata != null && FormatType.fromId(item.metadata.getDownloadFormatTypeId()).isTea() ? deleteDownloadedBook(item) : deleteAdobeBook(item)) : SettledPromise.rejected(new Exception("No ebook found on device."));
            // On success the stored record is removed and the lists are refreshed. On failure only
            // the error is logged and shown, so the record stays.
            promise.done((org.jdeferred.DoneCallback<MobileSearchEntry>) r -> removeDocument(ods, t, tr, listener, entry, r)).fail((org.jdeferred.FailCallback<Throwable>) this::showDeleteError);
        } else if (isAudio && entry.status != null) {
            // The audio deletion runs inside onServiceConnected, so it starts only after the
            // player service is bound.
            audioConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                    final AudioPlayerService aps = ((AudioPlayerService.LocalBinder) iBinder).getService();
                    // Releases the player only when it currently holds this lending's media, so
                    // deleting one audiobook does not stop another that is playing.
                    if (aps.getMediaId() != null && TextUtils.equals(aps.getMediaId(), entry.status.lendingId)) {
                        aps.release();
                    }
                    // Unbinds before the file is deleted, so this connection does not keep the
                    // service alive.
                    if (audioConnection != null) {
                        mContext.unbindService(audioConnection);
                    }
                    GoogleAnalyticsTracker.getInstance(mContext).onEvent(new TrackingEvent(EventType.DOCUMENT_ACTION_DELETE, EventParameter.DOCUMENT_ID, entry.documentId));
                    if (entry.status.lendingId != null) {
                        AudioStorage.deleteAudioFile(mContext, entry.status.lendingId);
                    }
                    removeDocumentAndNotify(ods, t, tr, listener, entry);
                }

                @Override
                public void onServiceDisconnected(final ComponentName componentName) {
                    // nothing to do here
                }

            };
            // BIND_AUTO_CREATE starts the service if it is not running, so the callback above also
            // fires when nothing is playing.
            mContext.bindService(new Intent(mContext, AudioPlayerService.class), audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            removeDocumentAndNotify(ods, t, tr, listener, entry);
        }
    }

    private static void removeDocument(final OnDeviceStorage ods, final TopicEnum t, final TopicRegistry tr, final EntryListener listener, final MobileSearchEntry entry, final MobileSearchEntry r) {
        removeDocumentAndNotify(ods, t, tr, listener, entry);
    }

    private void showDeleteError(final Throwable e) {
        Log.e(TAG, "Error deleting book file:", e);
        UiUtils.showErrorMessage(mContext, mContext.getString(R.string.error_general_title), mContext.getString(R.string.error_general_message));
    }

    /**
     * Always resolves with the stored item's result, whether or not a file was found. It rejects
     * only when no FragmentActivity can be found from the context.
     */
    private Promise<MobileSearchEntry, Throwable, Void> deleteDownloadedBook(final OnDeviceItem item) {
        final DeferredObject<MobileSearchEntry, Throwable, Void> result = new DeferredObject<>();
        final android.support.v4.app.FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
        if(activity == null) {
            result.reject(new Exception("No activity found."));
            return result;
        }
        else if (item.metadata != null && item.metadata.getFilePath() != null) {
            String filePath =item.metadata.getFilePath();
            // File lookup order: the stored path as is, then with ".epub", then with ".pdf". For a
            // stored path "/d/b" that does not exist, "/d/b.epub" is used if present, otherwise
            // "/d/b.pdf". If neither exists, the promise resolves without deleting anything.
            if (!new File(filePath).exists()) {
                // may have pdf instead of epub
                filePath = item.metadata.getFilePath() + ".epub";
                final String pdfPath = item.metadata.getFilePath() + ".pdf";
                if (!new File(filePath).exists()) {
                    if (new File(pdfPath).exists()) {
                        filePath = pdfPath;
                    } else {
                        // nothing to delete for the TEA book
                        result.resolve(item.result);
                        return result;
                    }
                }
            }
            // The Care_Book built for the resolved path deletes its own media. After that, the
            // file at the stored path without any suffix is deleted as well.
            final Care_Book book = Care_Book_Factory.NewBook(filePath, activity, null);
            if(book!=null) {
                book.deleteMedia();
                if(new File(item.metadata.getFilePath()).delete()){
                    Log.i(TAG, "File '" + item.metadata.getFilePath() + "' deleted successfully.");
                }
            }
        }
        result.resolve(item.result);
        return result;
    }

    /**
     * Rejects when no reader is available or the reader knows no book for the lending id. The
     * content path is read before the license download, and the files are deleted only in that
     * download's completion callback.
     */
    private Promise<MobileSearchEntry, Throwable, Void> deleteAdobeBook(final OnDeviceItem item) {
        final DeferredObject<MobileSearchEntry, Throwable, Void> result = new DeferredObject<>();
        final ReaderFacade r = readerProvider.getReader();
        if (r != null) {
            final MobileSearchEntry e = item.result;
            final BookItem book = r.getBook(e.status.lendingId);
            if (book != null) {
                final String contentFilePath = book.getRecord().getContentPath();
                r.downloadLicense(e.status.lendingId, () -> deleteAdobeFiles(contentFilePath, e, result));
            } else {
                result.reject(new Exception("No ebook found for lending id: " + e.status.lendingId));
            }
        } else {
            result.reject(new Exception("No adobe reader found."));
        }
        return result;
    }

    /**
     * Runs as the completion callback of downloadLicense. Every exception thrown here rejects the
     * promise instead of escaping.
     */
    private static void deleteAdobeFiles(final String contentFilePath, final MobileSearchEntry e, final DeferredObject<MobileSearchEntry, Throwable, Void> result) {
        try {
            Log.i(TAG, "contentFilePath:" + contentFilePath);
            // delete the epub/pdf file
            if (contentFilePath != null) {
                final File f = new File(contentFilePath);
                if (f.exists() && f.delete()) {
                    Log.i(TAG, "File '" + contentFilePath + "' deleted successfully.");
                }

                final String lendingId;
                if (e.status != null) {
                    lendingId = e.status.lendingId;
                } else {
                    lendingId = null;
                }
                // Without a lending id no .acsm name can be matched, so only the content file is
                // deleted.
                if (lendingId == null) {
                    result.resolve(e);
                    return;
                }
                final String documentsDir = JNIReaderBridge.getDocumentsDirectory();
                File directory = new File(documentsDir);
                if (!directory.isDirectory()) {
                    result.resolve(e);
                    return;
                }
                // Matches .acsm files by prefix. For documentId "123" and lendingId "L9", the
                // names "123-L9.acsm" and "123-L9x.acsm" both match, but "123-L8.acsm" does not.
                final String startPattern = e.documentId + "-" + lendingId;
                for (String acsm : directory.list((dir1, name) -> name.startsWith(startPattern) && name.endsWith(".acsm"))) {
                    final File acsmFile = new File(directory, acsm);
                    if (acsmFile.delete()) {
                        Log.i(TAG, "File '" + acsm + "' deleted successfully.");
                    }
                }
            }
            result.resolve(e);
        } catch (Exception ex) {
            result.reject(ex);
        }
    }

    /**
     * Refreshes the lists only after the record has been removed from on-device storage.
     */
    private static void removeDocumentAndNotify(final OnDeviceStorage ods, final TopicEnum t, final TopicRegistry tr, final EntryListener listener, final MobileSearchEntry entry) {
        ods.removeDocumentId(entry.documentId).done((org.jdeferred.DoneCallback<OnDeviceItem>) i -> refreshAfterDelete(tr, listener, t, entry, i));
    }

    /**
     * Always refreshes the on-device title and invalidates Lent. When the dialog came from the
     * OnDevice topic, the listener reloads that list. From any other topic, OnDevice is
     * invalidated and the listener gets the entry.
     */
    private static void refreshAfterDelete(final TopicRegistry tr, final EntryListener listener, final TopicEnum t, final MobileSearchEntry entry, final OnDeviceItem i) {
        tr.notifyUpdateOnDeviceTitle();
        tr.invalidate(TopicEnum.Lent);
        if (listener != null) {
            if (t == TopicEnum.OnDevice) {
                listener.onLoadStarted();
            } else {
                tr.invalidate(TopicEnum.OnDevice);
                listener.onEntryRegistered(entry);
            }
        }
    }

}
