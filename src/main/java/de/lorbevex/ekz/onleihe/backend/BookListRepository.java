/*
 * Performs book-list operations on the user's main list through BookListService, wrapping every
 * service call with TaskRunner.submitOn so it becomes a jdeferred Promise bound to the caller's
 * CancelToken and tagged with the device language code. Each public operation first resolves the
 * main list by fetching all lists and taking the first of type MAIN_LIST, creating one at position
 * 0 when none exists. It then pipes that list's bid into the entry request. Nothing is cached, so
 * every public call repeats the list fetch before its own request.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.content.Context;

import de.lorbevex.ekz.onleihe.backend.api.BookListService;
import de.lorbevex.ekz.onleihe.backend.request.BookListCreateEntryRequest;
import de.lorbevex.ekz.onleihe.backend.request.BookListCreateRequest;
import de.lorbevex.ekz.onleihe.backend.request.BookListUpdateEntryRequest;
import de.lorbevex.ekz.onleihe.backend.response.BookListHeaderResponse;
import de.lorbevex.ekz.onleihe.backend.response.BookListsResponse;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class BookListRepository {

    private BookListService api;
    /**
     * Read only to obtain the language code passed with every request.
     */
    private Context mContext;

    public BookListRepository(Context context, BookListService bookListService) {
        this.mContext = context;
        this.api = bookListService;
    }

    private Promise<BookListsResponse, Throwable, Void> fetchBookLists(String userkey, CancelToken token) {
        return TaskRunner.submitOn(api
                .getBookLists(userkey, TaskRunner.getLanguageCode(mContext),
                        null), token);
    }

    /**
     * The DonePipe makes the returned promise settle with the main list header; a failed fetch
     * rejects it without calling findMainList.
     */
    public Promise<BookListHeaderResponse, Throwable, Void> getMainList(String userkey, CancelToken token) {
        return fetchBookLists(userkey, token)
                .then((DonePipe<BookListsResponse, BookListHeaderResponse, Throwable, Void>) r -> findMainList(userkey, token, r));
    }

    // resolves the existing main list, or creates one if there is none
    private Promise findMainList(String userkey, CancelToken token, BookListsResponse bookListsResponse) {

        BookListHeaderResponse mainList = null;
        // Only the first list of type MAIN_LIST is used; the break leaves any later ones
        // unchecked.
        for (BookListHeaderResponse list : bookListsResponse.lists) {
            if (BookListHeaderResponse.TypeEnum.MAIN_LIST.equals(list.type)) {
                mainList = list;
                break;
            }
        }
        if (mainList != null) {
            // An already resolved DeferredObject lets both branches return a Promise that the
            // DonePipe in getMainList can chain on.
            final DeferredObject deferred = new DeferredObject<>();
            deferred.resolve(mainList);
            return deferred;
        } else {
            // The new main list is created at position 0, and the creation call's result settles
            // the pipe in place of a fetched header.
            BookListCreateRequest request = new BookListCreateRequest();
            request.type = BookListCreateRequest.TypeEnum.MAIN_LIST;
            request.pos = 0;
            return TaskRunner.submitOn(
                    api.createBookList(userkey, TaskRunner.getLanguageCode(mContext), request), token);
        }
    }

    /**
     * Adds the entry by its document id and title at position 0 of list lid, with reserve set to
     * false.
     */
    private Promise<Void, Throwable, Void> createEntry(String userkey, CancelToken token, String lid, MobileSearchEntry entry) {
        BookListCreateEntryRequest request = new BookListCreateEntryRequest();
        request.did = entry.documentId;
        request.pos = 0;
        request.reserve = false;
        request.title = entry.title;
        return TaskRunner.submitOn(
                api.addBookListEntry(lid, userkey, TaskRunner.getLanguageCode(mContext), request), token);
    }

    /**
     * Pipes the resolved main list into addEntryToList, so the entry request only starts after the
     * list lookup or creation succeeded.
     */
    public Promise<Void, Throwable, Void> addEntry(String userkey, CancelToken token, MobileSearchEntry entry) {
        return this.getMainList(userkey, token)
                .then((DonePipe<BookListHeaderResponse, Void, Throwable, Void>) (r) -> addEntryToList(userkey, token, entry, r));
    }

    private Promise addEntryToList(String userkey, CancelToken token, MobileSearchEntry entry, BookListHeaderResponse r) {
        return createEntry(userkey, token, r.bid, entry);
    }

    /**
     * Only the new position is sent; the entry is addressed by list id lid and document id did.
     */
    private Promise<Void, Throwable, Void> updateEntry(String userkey, CancelToken token, String lid, String did, int pos) {
        BookListUpdateEntryRequest request = new BookListUpdateEntryRequest();
        request.pos = pos;
        return TaskRunner.submitOn(
                api.updateBookListEntry(lid, did, userkey, TaskRunner.getLanguageCode(mContext), request), token);
    }

    public Promise<Void, Throwable, Void> updateEntryPosition(String userkey, CancelToken token, String did, int pos) {
        return this.getMainList(userkey, token)
                .then((DonePipe<BookListHeaderResponse, Void, Throwable, Void>) (r) -> updateEntryPositionInList(userkey, token, did, pos, r));
    }

    private Promise updateEntryPositionInList(String userkey, CancelToken token, String did, int pos, BookListHeaderResponse r) {
        return updateEntry(userkey, token, r.bid, did, pos);
    }

    /**
     * Exactly one entry uses the single-entry delete call; any other count, including zero, goes
     * through deleteBookListEntries.
     */
    private Promise<Void, Throwable, Void> putEntries(String userkey, CancelToken token, String lid, MobileSearchEntry... entries) {
        if (entries.length == 1) {
            return TaskRunner.submitOn(api.deleteBookListEntry(lid, entries[0].documentId, userkey, TaskRunner.getLanguageCode(mContext)), token);
        } else {
            // several entries are sent as a comma separated list of document ids
            StringBuilder did = new StringBuilder();
            if (entries.length > 0) {
                // Ids are joined with commas and no trailing separator, e.g. entries with ids a, b
                // and c give a,b,c.
                did.append(entries[0].documentId);
                for (int i = 1; i < entries.length; i++) {
                    did.append(",");
                    did.append(entries[i].documentId);
                }
            }
            return TaskRunner.submitOn(api.deleteBookListEntries(lid, did.toString(), userkey, TaskRunner.getLanguageCode(mContext)), token);
        }
    }

    /**
     * Resolves the main list first and passes its bid together with all entries to putEntries.
     */
    public Promise<Void, Throwable, Void> addEntries(String userkey, CancelToken token, MobileSearchEntry... entries) {
        return getMainList(userkey, token)
                .then((DonePipe<BookListHeaderResponse, Void, Throwable, Void>) (r) -> putEntriesToList(userkey, token, entries, r));
    }

    private Promise putEntriesToList(String userkey, CancelToken token, MobileSearchEntry[] entries, BookListHeaderResponse r) {
        return putEntries(userkey, token, r.bid, entries);
    }
}
