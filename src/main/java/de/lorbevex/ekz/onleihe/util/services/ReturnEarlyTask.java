/*
 * Returns a lent title early through the book SDK. It opens the file already stored for an
 * on-device item, and once the book reports it is open it asks the book to return the loan, marks
 * the stored metadata as returned early and saves the item again. The promise resolves with the
 * stored entry, which run passes to onSuccess. A missing activity or missing metadata, a null book
 * from the factory, or a storage failure rejects it, and the rejection reaches onFailure.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Book_Factory;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage.OnDeviceItem;
import de.lorbevex.ekz.onleihe.util.BookEventHandler;
import de.lorbevex.ekz.onleihe.util.UiUtils;

import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Promise;

public class ReturnEarlyTask extends MediaOperationQueue.MediaOperation<MobileSearchEntry> {
    public static final String TAG = ReturnEarlyTask.class.getName();
    final Context mContext;
    protected final OnDeviceStorage mOnDeviceStorage;
    private final DummyService bookHandler;
    private Care_Book careBook;
    /**
     * Supplies the stored file path, the metadata that is updated, and the entry that is written
     * back.
     */
    private final OnDeviceItem onDeviceItem;


    public ReturnEarlyTask(Context mContext, OnDeviceStorage mOnDeviceStorage, OnDeviceItem onDeviceItem, CurrentLibrary library, MobileSearchEntry entry, DummyService bookHandler) {
        super(library, entry);
        this.mContext = mContext;
        this.mOnDeviceStorage = mOnDeviceStorage;
        this.onDeviceItem = onDeviceItem;
        this.bookHandler = bookHandler;
    }

    @Override
    protected void run() {
        openReturnBook()
                .done((org.jdeferred.DoneCallback<MobileSearchEntry>) this::onSuccess)
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);
    }

    private Promise<MobileSearchEntry, Throwable, Float> openReturnBook() {
        final DeferredObject<MobileSearchEntry, Throwable, Float> deferred = new DeferredObject<>();

        final android.support.v4.app.FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
        if (activity == null) {
            deferred.reject(new Exception("No activity found."));
            return deferred;
        }

        // Checked before the file path is read from the metadata below.
        if (onDeviceItem.metadata == null) {
            deferred.reject(new Exception("Metadata is missing."));
            return deferred;
        }

        // Uses the same -1 progress value that the host reports for progress of 1 or more, so
        // progress shows as -1 from the moment opening starts.
        setProgress(-1);

        careBook =
                Care_Book_Factory.NewBook(onDeviceItem.metadata.getFilePath(), activity, new BookEventHandler(deferred, bookHandler, new BookEventHandler.BookHost() {
                    @Override
                    public Care_Book getBook() {
                        return careBook;
                    }

                    // Runs once the book reports it is open. The return is only attempted when the
                    // careBook field has been set.
                    @Override
                    public void markOpened() {
                        if (careBook != null) {
                            careBook.doReturn();
                            // The flag is set before insert, so the stored record carries it;
                            // insert reuses the item's own result entry.
                            onDeviceItem.metadata.setReturnedEarly(true);
                            mOnDeviceStorage.insert(library.cid, library.lid, onDeviceItem.result, onDeviceItem.metadata)
                                    .done((OnDeviceItem item) -> complete(deferred, item))
                                    .fail((Throwable ex) -> {
                                        deferred.reject(ex);
                                    });
                        }
                    }

                    private void complete(DeferredObject<MobileSearchEntry, Throwable, Float> deferred, OnDeviceItem item) {
                        // Resolves with the entry read back from the saved item rather than the
                        // entry passed to the constructor.
                        deferred.resolve(item.result);
                    }

                    @Override
                    public void setDownloadProgress(float progress) {
                        ReturnEarlyTask.this.setProgress(progress < 1f ? progress : -1f);
                    }
                }));
        if (careBook != null) {
            // Opening is started only after the handler is in place; the third argument is false
            // here, unlike the true used when downloading.
            careBook.openFile(null, null, false, false);
        } else {
            // The error text comes from a string resource, so it follows the app's language.
            deferred.reject(new Exception(mContext.getString(R.string.action_return_earlier_book_missing)));
        }
        return deferred;
    }
}
