/*
 * Opens a borrowed title in the reader as a queued media operation. openReader gets the reader
 * from the ReaderProvider and shows the book by its lendingId. It reports the stored entry to the
 * base class's onSuccess once the reader signals that the loan was returned. A missing reader, a
 * reader error or a LibraryException reaches onFailure instead.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.interfaces.LoanCallback;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;

import org.jdeferred.Promise;

public class LendingReaderTask extends MediaOperationQueue.MediaOperation<MobileSearchEntry> {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.services.b";

    final Context mContext;
    /**
     * Supplies the entry passed on success; openReader reads item.result rather than the
     * searchEntry given to the superclass.
     */
    private final OnDeviceStorage.OnDeviceItem item;
    private ReaderProvider readerProvider;

    public LendingReaderTask(Context context,
                             OnDeviceStorage.OnDeviceItem item,
                             CurrentLibrary currentLibrary, MobileSearchEntry searchEntry,
                             ReaderProvider readerProvider) {
        super(currentLibrary, searchEntry);
        this.mContext = context;
        this.item = item;
        this.readerProvider = readerProvider;
    }

    @Override
    protected void run() {
        openReader()
                .done((org.jdeferred.DoneCallback<MobileSearchEntry>) this::onSuccess)
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);
    }

    /**
     * The promise settles only through the LoanCallback, or at once when no reader is available or
     * a LibraryException is thrown.
     */
    private Promise<MobileSearchEntry, Throwable, Float> openReader() {
        final org.jdeferred.impl.DeferredObject<MobileSearchEntry, Throwable, Float> deferred = new org.jdeferred.impl.DeferredObject<>();
        try {
            ReaderFacade reader = readerProvider.getReader();
            // A null reader rejects with the generic error text and returns before showBook is
            // called.
            if (reader == null) {
                deferred.reject(
                        new Exception(mContext.getString(R.string.error_general_message)));
                return deferred;
            }
            final MobileSearchEntry entry = item.result;
            reader.showBook(entry.status.lendingId, new LoanCallback() {
                @Override public void onLoanReturned() {
                    deferred.resolve(entry);
                }

                @Override public void onLoanError(String message) {
                    // A null or empty reader message is replaced by the generic error text, so the
                    // failure always carries a message.
                    deferred.reject(new Exception(TextUtils.isEmpty(message) ? mContext.getString(R.string.error_general_message) : message));
                }
            });
        } catch (LibraryException e) {
            deferred.reject(e);
        }
        return deferred;
    }

}
