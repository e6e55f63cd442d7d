/*
 * Checks that three stores give back what was put into them. The on-device list is written through
 * one OnDeviceStorage and searched through OnDeviceSearchProvider with a second storage built over
 * fresh preferences. The search history is read back through a new StorageUtilSearchHistory. The
 * wish list is filled through BookListRepository against a local backend after a login and is then
 * read through the media service's wish-list search. entry builds minimal entries, and search runs
 * a search request on a background thread and returns the response body.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.content.Context;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.StorageUtilSearchHistory;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.PORT;
import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.await;
import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.inBackground;
import static org.junit.Assert.assertEquals;

/** Job: the on-device list, the search history and the wish list keep their entries. */
@RunWith(RobolectricTestRunner.class)
public class KeptEntriesTest {

    /**
     * Only the id and title are set; the tests rely on nothing else in the entry.
     */
    private static MobileSearchEntry entry(String did, String title) {
        MobileSearchEntry entry = new MobileSearchEntry();
        entry.documentId = did;
        entry.title = title;
        return entry;
    }

    private static SearchResponse search(SearchService service, SearchRequest request) throws Exception {
        // The request is wrapped in an EnrichedForwardLinkRequest and executed off the main
        // thread, because execute blocks until the answer arrives.
        return inBackground(() -> SearchService.SearchEndpoints.search(service,
                new EnrichedForwardLinkRequest<>(request)).execute().body());
    }

    @Test
    public void onDeviceListKeepsItsEntries() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        OnDeviceStorage storage = new OnDeviceStorage(PreferenceStore.create(ctx));
        // Each insert is awaited before the next, so D1002 is stored first; the title sort below
        // must still put D1001's title first.
        await(storage.insert("nordhafen", "nordhafen-1", entry("D1002", "The Quiet Garden")));
        await(storage.insert("nordhafen", "nordhafen-1", entry("D1001", "Harbour Lights")));

        // A second storage over a newly created PreferenceStore makes the search read what was
        // written rather than what the first instance holds.
        OnDeviceSearchProvider provider = new OnDeviceSearchProvider(ctx, TopicRegistry.from(ctx),
                new OnDeviceStorage(PreferenceStore.create(ctx)));
        SearchRequest byTitle = new SearchRequest();
        byTitle.sort = "t";
        SearchResponse response = search(provider, byTitle);
        assertEquals("Auf dem Gerät", response.title);
        assertEquals(2, (int) response.total);
        assertEquals("Harbour Lights", response.results.get(0).title);
        // The entries were built without a cid, so this value can only come from the first
        // argument given to insert.
        assertEquals("nordhafen", response.results.get(0).cid);
        assertEquals("D1002", response.results.get(1).documentId);
    }

    @Test
    public void searchHistoryKeepsItsEntries() {
        Context ctx = RuntimeEnvironment.getApplication();
        StorageUtilSearchHistory history = new StorageUtilSearchHistory(PreferenceStore.create(ctx));
        history.add("Harbour");
        history.add("river");
        history.add("harbour");

        // Three adds give two entries: "Harbour" is dropped for the later "harbour" regardless of
        // case, and the most recent entry comes first, giving harbour, river.
        assertEquals(Arrays.asList("harbour", "river"),
                new StorageUtilSearchHistory(PreferenceStore.create(ctx)).getEntries());
    }

    @Test
    public void wishListKeepsItsEntries() throws Exception {
        // Started here and stopped in finally, so the port is freed even when an assertion fails.
        BackendServer server = BackendServer.start(PORT);
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            ServiceLocator services = ServiceLocator.getInstance(ctx);
            UserLoginRequest login = new UserLoginRequest();
            login.cid = "fluss";
            login.lid = "fluss-1";
            login.userId = "3001";
            login.userPass = "fluss";
            UserLoginResponse user = inBackground(() -> services.getUserService().login(login).execute().body());
            // The token's expiry is stored as absolute milliseconds: now plus expiresInSecs ×
            // 1000, for example 3600 s gives now + 3,600,000 ms.
            LibraryAccounts.getInstance(ctx).createAccount(user.userId, null, "fluss", "fluss-1",
                    "Bibliothek am Fluss", user.accessToken, user.refreshToken,
                    System.currentTimeMillis() + user.expiresInSecs * 1000);

            BookListRepository wishList = new BookListRepository(ctx, services.getReservationService());
            await(wishList.addEntry("fluss", CancelToken.NONE, entry("D1002", "The Quiet Garden")));
            await(wishList.addEntry("fluss", CancelToken.NONE, entry("D1004", "River of Time")));
            // D1004 was added after D1002; moving D1002 to position 0 fixes the order that the
            // search must return.
            await(wishList.updateEntryPosition("fluss", CancelToken.NONE, "D1002", 0));

            SearchRequest request = new SearchRequest();
            request.topic = SearchRequest.TopicEnum.Wishlist;
            SearchResponse response = search(services.getMediaService(), request);
            assertEquals(2, response.results.size());
            assertEquals("D1002", response.results.get(0).documentId);
            assertEquals("D1004", response.results.get(1).documentId);
            // The second entry must be flagged as being on the list, not merely returned.
            assertEquals(Boolean.TRUE, response.results.get(1).status.inBookList);
        } finally {
            server.stop();
        }
    }
}
