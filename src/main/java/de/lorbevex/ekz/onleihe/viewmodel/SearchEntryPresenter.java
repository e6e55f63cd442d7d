/*
 * Builds the texts and the ordered action buttons shown for one search result row. Every choice
 * comes from EntryStatus checks on the entry, plus the topic this presenter was created for and
 * whether readerProvider currently has a reader. Each action is created on first request by a
 * private getter, kept in a field and handed to every later entry. The listen action is the
 * exception: it is replaced whenever the requested media type differs from the cached one. The
 * constructor's dependencies are only passed on to these action constructors or used for string
 * lookups.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.action.DownloadAction;
import de.lorbevex.ekz.onleihe.action.DeleteFromDeviceAction;
import de.lorbevex.ekz.onleihe.action.AudioDownloadAction;
import de.lorbevex.ekz.onleihe.action.EbookDownloadAction;
import de.lorbevex.ekz.onleihe.action.UnsupportedDownloadAction;
import de.lorbevex.ekz.onleihe.action.EditReservationAction;
import de.lorbevex.ekz.onleihe.action.LendAction;
import de.lorbevex.ekz.onleihe.action.OpenExternalAction;
import de.lorbevex.ekz.onleihe.action.ListenAction;
import de.lorbevex.ekz.onleihe.action.EbookReadAction;
import de.lorbevex.ekz.onleihe.action.WishlistRemoveAction;
import de.lorbevex.ekz.onleihe.action.ReserveAction;
import de.lorbevex.ekz.onleihe.action.ReturnAction;
import de.lorbevex.ekz.onleihe.action.StartElearningAction;
import de.lorbevex.ekz.onleihe.action.WishlistAction;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest.TopicEnum;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.TitledMediaType;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.DateUtils;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Supplies per-row texts and the action list for one search entry. Each action is built on first
 * use and then reused for every entry this presenter formats; the listen action is rebuilt when
 * the media type changes.
 */
public class SearchEntryPresenter implements SearchEntryFormatter {

    private final Context mContext;
    private final EntryStatus entryStatus;
    private final PreferenceStore mStorageUtil;
    private final OnDeviceStorage mOnDeviceStorage;
    private final TopicRegistry topicRegistry;
    private EntryAction wishlistRemoveAction;
    private EntryAction deleteFromDeviceAction;
    private EntryAction returnAction;
    private EntryAction editReservationAction;
    private EntryAction wishlistAction;
    private EntryAction ebookDownloadAction;
    private EntryAction downloadAction;
    private EntryAction ebookReadAction;
    private final ReaderProvider readerProvider;
    private EntryAction audioDownloadAction;
    private EntryAction reserveAction;
    private final TopicEnum topic;
    private EntryAction lendAction;
    private EntryAction openExternalAction;
    private EntryAction startElearningAction;
    private EntryAction listenAction;
    private TitledMediaType listenActionType;
    private final ServiceLocator backend;

    public SearchEntryPresenter(Context mContext,
                                TopicEnum topic,
                                EntryStatus entryStatus,
                                ReaderProvider readerProvider,
                                PreferenceStore mStorageUtil,
                                ServiceLocator backend,
                                TopicRegistry topicRegistry,
                                OnDeviceStorage mOnDeviceStorage) {
        // Only the application context is kept, and it is the context that every string lookup and
        // every action built here receives.
        this.mContext = mContext.getApplicationContext();
        this.topic = topic;
        this.readerProvider = readerProvider;
        this.entryStatus = entryStatus;
        this.mStorageUtil = mStorageUtil;
        this.backend = backend;
        this.topicRegistry = topicRegistry;
        this.mOnDeviceStorage = mOnDeviceStorage;
    }

    @Override
    public boolean isHighlighted(MobileSearchEntry entry) {
        return true;
    }

    @Override
    public CharSequence getTitleText(MobileSearchEntry entry) {
        if (entryStatus.isDeleted(entry)) {
            return mContext.getText(R.string.document_item_info_deleted);
        } else if (!entryStatus.isMediaVersionSupported(entry)) {
            return mContext.getText(R.string.document_item_info_not_supported);
        } else if (entryStatus.isReturnedEarly(entry)) {
            return mContext.getText(R.string.document_item_info_returned);
        } else if (entryStatus.isLentOverdue(entry)) {
            return mContext.getText(R.string.document_item_info_lending_elapsed);
        } else if (entryStatus.isPaused(entry)) {
            if (entryStatus.getPausedUntil(entry) != null) {
                Date pauseDate = entryStatus.getPausedUntil(entry);
                return DateUtils.getRelativeDateText(mContext, pauseDate, R.string.document_item_info_paused_until_tomorrow, R.string.document_item_info_paused_until_date);
            } else {
                return mContext.getText(R.string.document_item_info_paused);
            }
        } else if (!entryStatus.isLent(entry) && entryStatus.getAvailableDate(entry) != null) {
            Date availableDate = entryStatus.getAvailableDate(entry);
            return DateUtils.getRelativeDateText(mContext, availableDate, R.string.document_item_info_available_tomorrow, R.string.document_item_info_available_at_date);
        }
        return null;
    }

    @Override
    public CharSequence getSubtitleText(MobileSearchEntry entry) {
        // Lending time is shown only for the Lent and OnDevice topics and only when a lent-until
        // date exists; otherwise the runtime is shown, and with neither the subtitle is null.
        boolean lendingInformationRequired = topic == TopicEnum.Lent || topic == TopicEnum.OnDevice;
        Date expiryDate = entryStatus.getLentUntil(entry);
        if (lendingInformationRequired && expiryDate != null) {
            // notify for "lent until"
            if (entryStatus.isLentOverdue(entry)) {
                return null;
            }
            // The remaining time is shown in its largest whole unit. For example, 1 day 3 h left
            // gives the days text with 1, 3 h 20 min left gives the hours text with 3, and only
            // under one hour does it fall through to minutes.
            long diff = DateUtils.millisUntil(expiryDate);
            int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            if (days >= 1) {
                return mContext.getResources().getQuantityString(R.plurals.document_item_lent_until_days, days, days);
            }
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff - TimeUnit.DAYS.toMillis(days));
            if (hours >= 1) {
                return mContext.getResources().getQuantityString(R.plurals.document_item_lent_until_hours, hours, hours);
            }
            // Whatever is left after whole days and hours are subtracted, which is always under
            // one hour once this line is reached.
            long remaining = diff - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours);
            int minutes = 0;
            try {
                // milliseconds rounded up to whole seconds, then whole minutes
                minutes = (int) ((new BigDecimal(remaining)).movePointLeft(3).setScale(0, BigDecimal.ROUND_UP).intValue() / 60);
            } catch (Exception e) {
                // Any exception from the conversion leaves the text at 0 minutes instead of
                // failing the row.
                minutes = 0;
            }
            return mContext.getResources().getQuantityString(R.plurals.document_item_lent_until_minutes, minutes, minutes);
        } else if (entry.runtimeSeconds != null) {
            // With padding turned off and no seconds token, 3725 s is formatted as "1h 2min", and
            // the leftover 5 seconds are dropped.
            long millis = entry.runtimeSeconds.longValue() * 1000;
            return org.apache.commons.lang3.time.DurationFormatUtils.formatDuration(millis, "H'h' mm'min'", false);
        } else {
            return null;
        }
    }

    @Override
    public EntryAction getBadge(MobileSearchEntry entry) {
        // Only audio or music entries get a badge, and it is the single shared DownloadAction.
        if (entryStatus.isAudioOrMusic(entry)) {
            return getDownloadAction();
        }
        return null;
    }

    @Override
    public EntryAction[] getBadges(MobileSearchEntry entry) {
        // The order of the adds below is the display order of the actions. Several conditions
        // repeat the lent, supported and overdue checks, so changing one of them does not change
        // the others.
        List<EntryAction> actions = new ArrayList<>();
        ReaderFacade readerFacade = readerProvider.getReader();
        // True when a reader exists and a lent book is already stored on the device and has not
        // been returned early or gone overdue. In that case the read action is placed first.
        boolean download = readerFacade != null
                && entryStatus.isLent(entry)
                && entryStatus.isBook(entry)
                && entryStatus.isStoredOnDevice(entry)
                && !entryStatus.isReturnedEarly(entry)
                && !entryStatus.isLentOverdue(entry);
        if (download) {
            actions.add(getEbookReadAction());
        }
        boolean read = entryStatus.isMediaVersionSupported(entry)
                && entryStatus.isLent(entry)
                && entryStatus.isBook(entry)
                && !entryStatus.isStoredOnDevice(entry);
        // With a reader present, the ebook download action comes early in the list. Without one, it
        // is added after the open-external action instead.
        if (read && readerFacade != null) {
            actions.add(getEbookDownloadAction());
        }
        boolean listen = entryStatus.isMediaVersionSupported(entry)
                && entryStatus.isLent(entry)
                && entryStatus.isAudioOrMusic(entry)
                && !entryStatus.isLentOverdue(entry);
        if (listen) {
            // The ListenAction is reused only for entries of the same type it was created with.
            actions.add(getListenAction(entry.type));
        }
        // A lent, supported audio or music title that is not yet on the device also gets the audio
        // download action, and this can appear next to the listen action.
        boolean hold = entryStatus.isMediaVersionSupported(entry)
                && entryStatus.isLent(entry)
                && entryStatus.isAudioOrMusic(entry)
                && !entryStatus.isStoredOnDevice(entry);
        if (hold) {
            actions.add(getAudioDownloadAction());
        }
        // Lent, supported e-learning titles get the start action, and no overdue or early-return
        // check applies to it.
        boolean pause = entryStatus.isMediaVersionSupported(entry)
                && entryStatus.isLent(entry)
                && entryStatus.isELearning(entry);
        if (pause) {
            actions.add(getStartElearningAction());
        }
        // Lent, supported books that are neither returned early nor overdue get the open-external
        // action. Device storage and the presence of a reader play no part in this check.
        boolean extend = entryStatus.isBook(entry)
                && entryStatus.isLent(entry)
                && entryStatus.isMediaVersionSupported(entry)
                && !entryStatus.isReturnedEarly(entry)
                && !entryStatus.isLentOverdue(entry);
        if (extend) {
            actions.add(getOpenExternalAction());
        }
        if (read && readerFacade == null) {
            actions.add(getEbookDownloadAction());
        }
        // Lending is offered only for entries that are not lent. They must either be available,
        // lendable and not reserved, or already reserved and ready for lending.
        if (!entryStatus.isLent(entry) &&
                ((entryStatus.isAvailable(entry) && entryStatus.canLend(entry) && !entryStatus.isReserved(entry)) ||
                        (entryStatus.isReserved(entry) && entryStatus.isReservedAndReadyForLending(entry)))) {
            actions.add(getLendAction());
        }
        // Reserving is offered only when the entry is unavailable, reservable and not yet
        // reserved, so it never appears alongside the edit-reservation action.
        if (!entryStatus.isAvailable(entry)
                && entryStatus.isReservable(entry)
                && !entryStatus.isReserved(entry)) {
            actions.add(getReserveAction());
        }
        if (entryStatus.isReserved(entry)) {
            actions.add(getEditReservationAction());
        }
        // The add action is hidden on the Wishlist topic and for entries already in the book list.
        // Entries in the book list get the remove action instead, on any topic.
        if (topic != TopicEnum.Wishlist &&
                !entryStatus.isInBookList(entry)) {
            actions.add(getWishlistAction());
        }
        if (entryStatus.isInBookList(entry)) {
            actions.add(getWishlistRemoveAction());
        }
        // Returning a book needs a reader, while returning e-learning below does not. Both
        // conditions add the same cached ReturnAction instance.
        boolean returnBook = readerFacade != null
                && entryStatus.isBook(entry)
                && entryStatus.isLent(entry)
                && !entryStatus.isReturnedEarly(entry)
                && !entryStatus.isLentOverdue(entry);
        if (returnBook) {
            actions.add(getReturnAction());
        }
        boolean returnElearning = entryStatus.isELearning(entry)
                && entryStatus.isLent(entry)
                && !entryStatus.isReturnedEarly(entry)
                && !entryStatus.isLentOverdue(entry);
        if (returnElearning) {
            actions.add(getReturnAction());
        }
        // Stored entries get the delete action on every topic, even when they are no longer lent.
        if (entryStatus.isStoredOnDevice(entry)) {
            actions.add(getDeleteFromDeviceAction());
        }
        // A new array is built on each call, but its elements are the cached action instances
        // shared with every other entry formatted by this presenter.
        return actions.toArray(new EntryAction[0]);
    }

    private EntryAction getWishlistRemoveAction() {
        if (wishlistRemoveAction == null) {
            wishlistRemoveAction = new WishlistRemoveAction(mContext, mStorageUtil, topicRegistry, backend);
        }
        return wishlistRemoveAction;
    }

    private EntryAction getDeleteFromDeviceAction() {
        if (deleteFromDeviceAction == null) {
            deleteFromDeviceAction = new DeleteFromDeviceAction(mContext, readerProvider, topicRegistry, topic, mOnDeviceStorage);
        }
        return deleteFromDeviceAction;
    }

    private EntryAction getReturnAction() {
        if (returnAction == null) {
            returnAction = new ReturnAction(mContext, readerProvider, mStorageUtil, mOnDeviceStorage,
                    new SupportedMediaVersionTypesStorage(mStorageUtil), backend.getSessionService());
        }
        return returnAction;
    }

    private EntryAction getWishlistAction() {
        if (wishlistAction == null) {
            wishlistAction = new WishlistAction(mContext, mStorageUtil, topicRegistry, backend, topic);
        }
        return wishlistAction;
    }

    private EntryAction getEditReservationAction() {
        if (editReservationAction == null) {
            editReservationAction = new EditReservationAction(mContext, mStorageUtil);
        }
        return editReservationAction;
    }

    private EntryAction getReserveAction() {
        if (reserveAction == null) {
            reserveAction = new ReserveAction(mContext, topicRegistry, mStorageUtil, topic);
        }
        return reserveAction;
    }

    private EntryAction getLendAction() {
        if (lendAction == null) {
            lendAction = new LendAction(mContext, backend, mStorageUtil, topicRegistry);
        }
        return lendAction;
    }

    private EntryAction getOpenExternalAction() {
        if (openExternalAction == null) {
            openExternalAction = new OpenExternalAction(mContext, mStorageUtil, backend.getFavoriteService());
        }
        return openExternalAction;
    }

    private EntryAction getListenAction(TitledMediaType type) {
        // The type is compared by reference. Formatting an audio entry, then a music entry, then
        // an audio entry again therefore builds three ListenActions, and only the last one is
        // kept.
        if (listenAction == null || listenActionType != type) {
            listenAction = new ListenAction(mContext, type);
            listenActionType = type;
        }
        return listenAction;
    }

    private EntryAction getStartElearningAction() {
        if (startElearningAction == null) {
            startElearningAction = new StartElearningAction(mContext, backend.getFavoriteService(), mStorageUtil);
        }
        return startElearningAction;
    }

    private EntryAction getEbookDownloadAction() {
        if (ebookDownloadAction == null) {
            // The reader is checked only when the action is first built. If a reader becomes
            // available or disappears later, the cached action is not swapped.
            if (readerProvider.getReader() != null) {
                ebookDownloadAction = new EbookDownloadAction(mContext, backend.getFavoriteService(), mStorageUtil, readerProvider, topicRegistry, mOnDeviceStorage,
                        backend.getSessionService());
            } else {
                ebookDownloadAction = new UnsupportedDownloadAction(mContext);
            }
        }
        return ebookDownloadAction;
    }

    private EntryAction getAudioDownloadAction() {
        if (audioDownloadAction == null) {
            audioDownloadAction = new AudioDownloadAction(mContext, backend.getFavoriteService(), mStorageUtil,
                    topicRegistry, mOnDeviceStorage);
        }
        return audioDownloadAction;
    }

    private EntryAction getDownloadAction() {
        if (downloadAction == null) {
            downloadAction = new DownloadAction(mContext, mStorageUtil);
        }
        return downloadAction;
    }

    private EntryAction getEbookReadAction() {
        if (ebookReadAction == null) {
            ebookReadAction = new EbookReadAction(
                    mContext, mStorageUtil, backend.getFavoriteService(),
                    readerProvider, topicRegistry, mOnDeviceStorage);
        }
        return ebookReadAction;
    }
}
