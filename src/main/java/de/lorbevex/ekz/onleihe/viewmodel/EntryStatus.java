/*
 * Lists the questions view models ask about a search entry: type checks, lending, reservation and
 * pause state, related dates, device presence and media-version support. DefaultEntryStatus
 * answers them from the entry's fields, the reader and local storage.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

import java.util.Date;

public interface EntryStatus {

    Date getPausedUntil(MobileSearchEntry entry);

    /**
     * EntryViewModel halves an item's opacity when this returns false.
     */
    boolean isMediaVersionSupported(MobileSearchEntry entry);

    boolean isReservedAndReadyForLending(MobileSearchEntry entry);

    boolean isDeleted(MobileSearchEntry entry);

    boolean isBook(MobileSearchEntry entry);

    boolean isELearning(MobileSearchEntry entry);

    boolean isAudioOrMusic(MobileSearchEntry entry);

    boolean isReturnedEarly(MobileSearchEntry entry);

    boolean isLentOverdue(MobileSearchEntry entry);

    Date getLentUntil(MobileSearchEntry entry);

    boolean isStoredOnDevice(MobileSearchEntry entry);

    boolean isLent(MobileSearchEntry entry);

    boolean canLend(MobileSearchEntry entry);

    boolean isAvailable(MobileSearchEntry entry);

    Date getAvailableDate(MobileSearchEntry entry);

    boolean isReservable(MobileSearchEntry entry);

    boolean isReserved(MobileSearchEntry entry);

    boolean isInBookList(MobileSearchEntry entry);

    boolean isPaused(MobileSearchEntry entry);
}
