/*
 * Answers status and type questions about a search entry from its status and type sub-objects,
 * reading a missing sub-object or a null Boolean flag as false and a missing date as null. Most
 * answers use the entry alone. The early-return check first asks the current reader about the lent
 * book and then falls back to on-device storage, and the media-version check consults the stored
 * supported version types.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;

import java.util.Date;
import java.util.Objects;

public class DefaultEntryStatus implements EntryStatus {

    private final ReaderProvider readerProvider;
    /**
     * May be null; isMediaVersionSupported then accepts any non-null version type id.
     */
    private final SupportedMediaVersionTypesStorage supportedVersionTypes;
    private final OnDeviceStorage mOnDeviceStorage;

    public DefaultEntryStatus(ReaderProvider readerProvider, SupportedMediaVersionTypesStorage supportedVersionTypes,
                              OnDeviceStorage mOnDeviceStorage) {
        this.readerProvider = readerProvider;
        this.supportedVersionTypes = supportedVersionTypes;
        this.mOnDeviceStorage = mOnDeviceStorage;
    }

    @Override
    public boolean isDeleted(MobileSearchEntry entry) {
        // The flag is null-checked before unboxing, since unboxing a null Boolean throws; a null
        // status or flag reads as false. The other Boolean flags below follow the same pattern.
        return entry.status != null && entry.status.deleted != null && entry.status.deleted;
    }

    @Override
    public boolean isBook(MobileSearchEntry entry) {
        // Objects.equals tolerates a null iconId, so a type without an icon id is not a book.
        return entry.type != null && Objects.equals(entry.type.iconId, "book");
    }

    @Override
    public boolean isELearning(MobileSearchEntry entry) {
        return entry.type != null && Objects.equals(entry.type.iconId, "eLearning");
    }

    @Override
    public boolean isAudioOrMusic(MobileSearchEntry entry) {
        return entry.type != null && (Objects.equals(entry.type.iconId, "audio") || Objects.equals(entry.type.iconId, "music"));
    }

    @Override
    public boolean isReturnedEarly(MobileSearchEntry entry) {
        BookItem book;
        // Only a non-empty lending id is looked up in the reader; a book found there decides the
        // answer outright, even when it says false, and storage is then not consulted.
        if (entry.status != null && !TextUtils.isEmpty(entry.status.lendingId)) {
            ReaderFacade readerFacade = readerProvider.getReader();
            book = readerFacade != null ? readerFacade.getBook(entry.status.lendingId) : null;
            if (book != null)
                return book.isReturnedEarly();
        }
        // Reached with no lending id, no reader or an unknown book; the stored item's metadata
        // decides, and a missing item or metadata means false.
        OnDeviceStorage.OnDeviceItem item = mOnDeviceStorage.get(entry.documentId);
        return item != null
                && item.metadata != null
                && item.metadata.isReturnedEarly();
    }

    @Override
    public boolean isLentOverdue(MobileSearchEntry entry) {
        Date lentUntil = entry.status != null ? entry.status.lentUntilDate : null;
        // No due date means never overdue; the test is strict, so a due time equal to the current
        // millisecond is not yet overdue.
        if (lentUntil == null) return false;
        return lentUntil.getTime() < System.currentTimeMillis();
    }

    @Override
    public Date getLentUntil(MobileSearchEntry entry) {
        return entry.status != null ? entry.status.lentUntilDate : null;
    }

    @Override
    public boolean isStoredOnDevice(MobileSearchEntry entry) {
        return mOnDeviceStorage.containsDocumentId(entry.documentId);
    }

    @Override
    public boolean isLent(MobileSearchEntry entry) {
        return entry.status != null && entry.status.lent != null && entry.status.lent;
    }

    @Override
    public boolean canLend(MobileSearchEntry entry) {
        return entry.status != null && entry.status.canLend != null && entry.status.canLend;
    }

    @Override
    public boolean isAvailable(MobileSearchEntry entry) {
        return entry.status != null && entry.status.available != null && entry.status.available;
    }

    @Override
    public Date getAvailableDate(MobileSearchEntry entry) {
        return entry.status != null ? entry.status.availableDate : null;
    }

    @Override
    public boolean isReservable(MobileSearchEntry entry) {
        return entry.status != null && entry.status.reservable != null && entry.status.reservable;
    }

    @Override
    public boolean isReserved(MobileSearchEntry entry) {
        return entry.status != null && entry.status.reserved != null && entry.status.reserved;
    }

    @Override
    public boolean isInBookList(MobileSearchEntry entry) {
        return entry.status != null && entry.status.inBookList != null && entry.status.inBookList;
    }

    @Override
    public boolean isPaused(MobileSearchEntry entry) {
        return entry.status != null && entry.status.paused != null && entry.status.paused;
    }

    @Override
    public Date getPausedUntil(MobileSearchEntry entry) {
        return entry.status != null ? entry.status.pausedUntil : null;
    }

    @Override
    public boolean isMediaVersionSupported(MobileSearchEntry entry) {
        if (entry.type == null)
            return false;

        // A missing version type id is never supported; with no supported-type storage, any
        // present id passes.
        return entry.type.mediaVersionTypeId != null
                && (supportedVersionTypes == null
                || supportedVersionTypes.isSupported(entry.type.mediaVersionTypeId));
    }

    @Override
    public boolean isReservedAndReadyForLending(MobileSearchEntry entry) {
        // The conditional covers the whole && expression, so the flag is unboxed only when status
        // and flag are both non-null.
        return entry.status != null && entry.status.reservedAndReadyForLending != null
                ? entry.status.reservedAndReadyForLending :
                false;
    }

}
