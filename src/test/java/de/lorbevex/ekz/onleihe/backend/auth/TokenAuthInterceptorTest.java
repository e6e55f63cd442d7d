/*
 * Walks through the app's token handling against a local backend whose clock the test can move
 * forward. An anonymous library list call makes the app store a client token under "clientLogin".
 * After the clock moves past its lifetime, the next call stores a different token. A login and a
 * new account then allow a user call. After a second clock jump, LoginAccountAuthenticator issues
 * a new user token without error. Finally an expired date in the account's user data makes a
 * reservation call renew the token through the account manager.
 */
package de.lorbevex.ekz.onleihe.backend.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.LibraryResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.model.local.ClientToken;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.PORT;
import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TokenAuthInterceptorTest {

    private static BackendServer server;

    @BeforeClass
    public static void startBackend() {
        server = BackendServer.start(PORT);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /**
     * Job: the app gets a client token and a user token, gets a new client token when the old one
     * expired, and renews an expired user token without asking the user.
     */
    @Test
    public void clientAndUserTokensAreFetchedAndRenewed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ServiceLocator services = ServiceLocator.getInstance(ctx);
        PreferenceStore store = PreferenceStore.create(ctx);

        LibraryResponse libraries = inBackground(() -> services.getAccountService().getLibraries("de", "title").execute().body());
        assertEquals("Bibliothek am Fluss", libraries.libs.get(0).title);
        String clientToken = store.getObject("clientLogin", ClientToken.class).token;

        // 3601_000L ms is 3601 s on the backend clock, enough for the test to expect the stored
        // client token to be stale.
        server.backend().advanceClock(3601_000L);
        // The library call succeeds only if a fresh client token was fetched, and the stored token
        // must then differ from the first one.
        assertEquals(3, inBackground(() -> services.getAccountService().getLibraries("de", null).execute().body()).libs.size());
        assertNotEquals(clientToken, store.getObject("clientLogin", ClientToken.class).token);

        UserLoginRequest login = new UserLoginRequest();
        login.cid = "suedland";
        login.lid = "suedland-1";
        login.userId = "2001";
        login.userPass = "passwort";
        login.libraryAuthType = "divibib";
        UserLoginResponse user = inBackground(() -> services.getUserService().login(login).execute().body());
        // The expiry is stored as absolute milliseconds: now plus expiresInSecs × 1000.
        Account account = LibraryAccounts.getInstance(ctx).createAccount(user.userId, null, "suedland",
                "suedland-1", "Bibliotheksverbund Südland", user.accessToken, user.refreshToken,
                System.currentTimeMillis() + user.expiresInSecs * 1000);
        assertEquals("clara.wendt@example.org",
                inBackground(() -> services.getUserService().getUserEmail("suedland", "de").execute().body()).email);

        server.backend().advanceClock(3601_000L);
        // getAuthToken is called directly and off the main thread because it may contact the
        // backend to renew the token.
        Bundle renewed = inBackground(() -> new LoginAccountAuthenticator(ctx).getAuthToken(null, account, "fullAccess", null));
        assertNull(renewed.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertNotEquals(user.accessToken, renewed.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("clara.wendt@example.org",
                inBackground(() -> services.getUserService().getUserEmail("suedland", "de").execute().body()).email);

        // An expired token is renewed through the account manager's authenticator, and the list loads.
        AccountManager accounts = AccountManager.get(ctx);
        String expired = accounts.peekAuthToken(account, "fullAccess");
        // An expireDate of "0" lies before any current time, so the stored token counts as expired
        // without moving the clock.
        accounts.setUserData(account, "expireDate", "0");
        assertNotNull(inBackground(() -> services.getReservationService().getBookLists("suedland", "de", null).execute().body()).lists);
        // peekAuthToken only reads the cached token, so a different value shows that the
        // reservation call renewed it.
        assertNotEquals(expired, accounts.peekAuthToken(account, "fullAccess"));
    }
}
