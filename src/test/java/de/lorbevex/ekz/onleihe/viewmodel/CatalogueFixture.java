package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.LibraryResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the catalogue tests share: the backend replacement on this machine (the backend URL setting
 * points at 127.0.0.1:8089), a library chosen from its list as the library selection does, a user
 * of that library, and waiting for the app's background requests.
 */
public final class CatalogueFixture {

    /** A library of the replacement's data file, with most of its catalogue, and one of its users. */
    public static final String CID = "nordhafen";
    public static final String USER = "1001";
    public static final String PASSWORD = "geheim1";

    private CatalogueFixture() {
    }

    public static BackendServer startBackend() {
        return BackendServer.start(8089);
    }

    /**
     * Drops the process-wide singletons that keep an application context (accounts, current
     * library, services and their HTTP client, operation queue), so a test does not see an
     * earlier test's accounts.
     */
    public static void freshSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{LibraryAccounts.class, CurrentLibraryManager.class,
                ServiceLocator.class, de.lorbevex.ekz.onleihe.backend.BackendClient.class,
                de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Stores the library that the backend lists under CID as the current library. */
    public static CurrentLibrary chooseLibrary(Context context) throws Exception {
        LibraryResponse response = inBackground(() -> ServiceLocator.getInstance(context)
                .getAccountService().getLibraries("de", null).execute().body());
        CurrentLibrary library = new CurrentLibrary();
        for (Library candidate : response.libs) {
            if (CID.equals(candidate.cid)) {
                library.cid = candidate.cid;
                library.lid = candidate.lid;
                library.title = candidate.title;
            }
        }
        // Stored as the library selection stores it (CurrentLibraryManager is a process-wide
        // singleton that may still hold an earlier test's application).
        PreferenceStore.create(context).putJsonable("currentLibrary", library);
        return library;
    }

    /** Logs the user in and stores the account as the login screen does. */
    public static Account logIn(Context context, CurrentLibrary library) throws Exception {
        return logIn(context, library, USER, PASSWORD);
    }

    /** Logs another user of the library in; the account becomes the active one. */
    public static Account logIn(Context context, CurrentLibrary library, String userId,
            String password) throws Exception {
        UserLoginRequest login = new UserLoginRequest();
        login.cid = library.cid;
        login.lid = library.lid;
        login.userId = userId;
        login.userPass = password;
        login.libraryAuthType = "divibib";
        UserLoginResponse user = inBackground(() -> ServiceLocator.getInstance(context)
                .getUserService().login(login).execute().body());
        LibraryAccounts accounts = LibraryAccounts.getInstance(context);
        Account account = accounts.createAccount(user.userId, password, library.cid, library.lid,
                library.title, user.accessToken, user.refreshToken,
                System.currentTimeMillis() + user.expiresInSecs * 1000L);
        accounts.resetLibrary(account, CurrentLibraryManager.getInstance(context));
        return account;
    }

    /**
     * A plain search with no filter, built as the app builds one (NavigationAdapter): the factory's
     * createSearchView copies the base request's filter list, which must not be null.
     */
    public static EnrichedForwardLinkRequest<SearchRequest> query(String text) {
        SearchRequest request = new SearchRequest();
        request.query = text;
        request.filter = java.util.Collections.emptyList();
        return new EnrichedForwardLinkRequest<>(request);
    }

    /** The plain search over the whole catalogue, started as the app starts it, once its first page has come. */
    public static SearchView2 loadedCatalogue(Context context) {
        SearchView2 results = new SearchViewFactory.DefaultSearchViewFactory(context).createSearchView(query(null));
        results.start();
        await(() -> !results.isBusy() && results.getTotalResultCount() >= 0);
        return results;
    }

    /** Runs a blocking call off the main thread while the main looper keeps running. */
    public static <T> T inBackground(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    /** Binds the app's media operation service as the system would, for the operation queue. */
    public static void bindOperationService(Context context) {
        MediaOperationService service = Robolectric.setupService(MediaOperationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MediaOperationService.class), service.onBind(null));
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
