/*
 * Caches one Retrofit service implementation per interface for the whole process. getInstance
 * creates the singleton around the application context. Each public getter returns the service of
 * its declared return type through getService, which creates it with BackendClient.createService
 * on the first request and reuses it afterwards. Cached services keep the Retrofit client they
 * were built with, even if BackendClient later rebuilds its instance.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.annotation.SuppressLint;
import android.content.Context;

import de.lorbevex.ekz.onleihe.backend.api.AccountService;
import de.lorbevex.ekz.onleihe.backend.api.AutoSuggestionService;
import de.lorbevex.ekz.onleihe.backend.api.BookListService;
import de.lorbevex.ekz.onleihe.backend.api.BrowseService;
import de.lorbevex.ekz.onleihe.backend.api.ClientService;
import de.lorbevex.ekz.onleihe.backend.api.ContactService;
import de.lorbevex.ekz.onleihe.backend.api.DocumentService;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.api.LendingService;
import de.lorbevex.ekz.onleihe.backend.api.LibraryService;
import de.lorbevex.ekz.onleihe.backend.api.ReservationService;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.api.ThemeService;
import de.lorbevex.ekz.onleihe.backend.api.TitleService;
import de.lorbevex.ekz.onleihe.backend.api.UserService;

import java.util.HashMap;

public class ServiceLocator {

    @SuppressLint("StaticFieldLeak")
    private static ServiceLocator instance;
    private Context mContext;
    /**
     * Keyed by service interface, holding the created implementations; nothing in this class
     * removes entries.
     */
    private HashMap<Class, Object> services = new HashMap<>();

    public static ServiceLocator getInstance(Context ctx) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the static field does
            // not keep an activity alive.
            instance = new ServiceLocator(ctx.getApplicationContext());
        }
        return instance;
    }

    private ServiceLocator(Context ctx) {
        this.mContext = ctx;
    }

    @SuppressWarnings("unchecked")
    private <T> T getService(Class<T> type) {
        // A missing entry gives null, and isInstance(null) is false, so the first request for a
        // type falls through to creation.
        T service = (T) services.get(type);
        if (type.isInstance(service)) {
            return service;
        }
        // Each creation builds a fresh Retrofit through BackendClient, so caching here avoids
        // repeating that work on every call.
        service = BackendClient.createService(mContext, type);
        services.put(type, service);
        return service;
    }

    /**
     * The getter names differ from their return types, and callers receive the service of the
     * return type; for example, getAccountService returns LibraryService.
     */
    public LibraryService getAccountService() {
        return getService(LibraryService.class);
    }

    public ContactService getBookService() {
        return getService(ContactService.class);
    }

    public UserService getUserService() {
        return getService(UserService.class);
    }

    public BookListService getReservationService() {
        return getService(BookListService.class);
    }

    public ClientService getCatalogService() {
        return getService(ClientService.class);
    }

    public BrowseService getCategoryService() {
        return getService(BrowseService.class);
    }

    public DownloadService2 getFavoriteService() {
        return getService(DownloadService2.class);
    }

    public SearchService getMediaService() {
        return getService(SearchService.class);
    }

    public ThemeService getNotificationService() {
        return getService(ThemeService.class);
    }

    public LendingService getPaymentService() {
        return getService(LendingService.class);
    }

    public TitleService getSearchService() {
        return getService(TitleService.class);
    }

    public DocumentService getLoanService() {
        return getService(DocumentService.class);
    }

    public AccountService getSettingsService() {
        return getService(AccountService.class);
    }

    public AutoSuggestionService getTicketService() {
        return getService(AutoSuggestionService.class);
    }

    public ReservationService getProfileService() {
        return getService(ReservationService.class);
    }

    /**
     * Like every getter, repeated calls return the same cached object for the process lifetime.
     */
    public DummyService getSessionService() {
        return getService(DummyService.class);
    }
}
