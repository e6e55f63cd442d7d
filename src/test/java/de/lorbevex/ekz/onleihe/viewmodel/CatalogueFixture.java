package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import de.lorbevex.ekz.onleihe.backend.BackendServer;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.LibraryResponse;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the catalogue tests share: the backend replacement on this machine (the backend URL setting
 * points at 127.0.0.1:8089), a library chosen from its list as the library selection does, a user
 * of that library, and waiting for the app's background requests.
 */
public final class CatalogueFixture {

    /** A user of the replacement's data file. */
    public static final String USER = "123456";
    public static final String PASSWORD = "1234";

    private static boolean started;

    private CatalogueFixture() {
    }

    public static synchronized void startBackend() {
        if (!started) {
            BackendServer.start(8089);
            started = true;
        }
    }

    /** Stores the first library the backend lists as the current library. */
    public static CurrentLibrary chooseLibrary(Context context) throws Exception {
        LibraryResponse response = ServiceLocator.getInstance(context).getAccountService()
                .getLibraries("de", null).execute().body();
        Library first = response.libs.get(0);
        CurrentLibrary library = new CurrentLibrary();
        library.cid = first.cid;
        library.lid = first.lid;
        library.title = first.title;
        CurrentLibraryManager.getInstance(context).switchLibrary(library);
        return library;
    }

    /** The user's account with its password; the app logs it in on the first request that needs it. */
    public static Account logIn(Context context, CurrentLibrary library) {
        LibraryAccounts accounts = LibraryAccounts.getInstance(context);
        Account account = accounts.createAccount(USER, PASSWORD, library.cid, library.lid,
                library.title, null, null, 0L);
        accounts.resetLibrary(account, CurrentLibraryManager.getInstance(context));
        return account;
    }

    /** A plain search as the search field sends it. */
    public static EnrichedForwardLinkRequest<SearchRequest> query(String text) {
        SearchRequest request = new SearchRequest();
        request.query = text;
        return new EnrichedForwardLinkRequest<>(request);
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the backend");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
