/*
 * Tests opening LCP-protected books through Care_Book. Each test starts a JDK HttpServer on a free
 * loopback port, registers the LcpServer handlers on it, writes a licence file pointing at that
 * server and opens it. Opening pauses with DO_CARE_AUTHENTICATION until credentials are given.
 * Results and messages accumulate in BookEvents, so tests clear the list before a step whose
 * outcome they check. Variants redirect the licence's user-key link to other server paths to force
 * failures, and the server is stopped after each test.
 */
package com.norveren.care_android_sdk;

import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.lcp.LcpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Care_LcpTest {

    private HttpServer server;
    private LcpServer lcp;
    private FragmentActivity activity;
    private BookEvents events;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from
        // server.getAddress() whenever a URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lcp = LcpServer.register(server, new File("stubs/backend/files/lcp"), null);
        server.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        events = new BookEvents();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Care_Book borrow(String licenseId) throws Exception {
        // Replacing "lcp/key/" with itself leaves the licence's links unchanged.
        return borrow(licenseId, "lcp/key/");
    }

    /** Borrows with the licence's resource (user-key) link pointing at another path of the LCP server. */
    private Care_Book borrow(String licenseId, String resourcePath) throws Exception {
        File lcpl = new File(RuntimeEnvironment.getApplication().getFilesDir(), licenseId + ".lcpl");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The licence JSON escapes slashes as "\/"; unescaping them first makes "lcp/key/"
        // findable. For example, with resourcePath "lcp/status/", a link ending in lcp/key/ ends
        // in lcp/status/ instead.
        Files.write(lcpl.toPath(), lcp.license(licenseId, base).replace("\\/", "/").replace("lcp/key/", resourcePath).getBytes(StandardCharsets.UTF_8));
        Care_Book book = Care_Book_Factory.NewBook(lcpl.getPath(), activity, events);
        // openFile returns before authentication; its outcomes arrive later in events.
        book.openFile(null, null, false, false);
        return book;
    }

    @Test
    public void protectedBookOpensAfterTheCareTokenStep() throws Exception {
        Care_Book book = borrow("lcp-book-1");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        assertFalse(events.results.contains(Care_Book.OpenResult.OK));
        // messages runs in step with results, so the message at the index of the authentication
        // result is the prompt text given with it.
        assertEquals("Ihre Bibliothekszugangsdaten", events.messages.get(events.results.indexOf(Care_Book.OpenResult.DO_CARE_AUTHENTICATION)));
        book.continueCareAuthenticationWithCredentials("testuser", "geheim");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.OK));
        assertEquals("Das geschützte Ufer", book.getTitle());
        // The fragment is attached only after OK, and the search below then runs over the unlocked
        // content.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, book.getFragment(), "reader").commitNow();
        BookEvents.await(() -> events.pagination.contains(Care_Book.PaginationEvent.PAGINATION_OK));
        book.searchBook("Leuchtturm");
        BookEvents.await(() -> events.searchResults != null);
        assertEquals(2, events.searchResults.size());
    }

    @Test
    public void wrongCredentialsAskAgain() throws Exception {
        Care_Book book = borrow("lcp-book-1");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        // Clearing drops the first prompt, so the following wait sees only the prompt raised after
        // the wrong password.
        events.results.clear();
        book.continueCareAuthenticationWithCredentials("testuser", "falsch");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        // A failed login records ERROR_OPENING_FILE and then asks for credentials again instead of
        // ending the open.
        assertTrue(events.results.contains(Care_Book.OpenResult.ERROR_OPENING_FILE));
        assertFalse(events.results.contains(Care_Book.OpenResult.OK));
    }

    @Test
    public void resourceAnswerWithoutUserKeyEndsTheOpenWithAnError() throws Exception {
        // The user-key link points at the status path, whose answer carries no user key; even with
        // correct credentials the open must end in ERROR_OPENING_FILE.
        Care_Book book = borrow("lcp-book-1", "lcp/status/");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        book.continueCareAuthenticationWithCredentials("testuser", "geheim");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.ERROR_OPENING_FILE));
        assertFalse(events.results.contains(Care_Book.OpenResult.OK));
    }

    @Test
    public void tokenRefusedByTheResourceServerIsNotReused() throws Exception {
        // With the auth path the resource server refuses the token, so the login fails and a new
        // prompt follows.
        Care_Book book = borrow("lcp-book-1", "lcp/auth/");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        events.results.clear();
        book.continueCareAuthenticationWithCredentials("testuser", "geheim");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        assertTrue(events.results.contains(Care_Book.OpenResult.ERROR_OPENING_FILE));
        events.results.clear();
        // A fresh borrow must go straight to the prompt; trying the refused token again would
        // record ERROR_OPENING_FILE first.
        borrow("lcp-book-1", "lcp/auth/");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        assertFalse(events.results.contains(Care_Book.OpenResult.ERROR_OPENING_FILE));
    }

    @Test
    public void returnedLoanIsNoLongerActive() throws Exception {
        Care_Book book = borrow("lcp-book-1");
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
        // doReturn reports true for the request; the server-side status is then polled, because
        // the return completes asynchronously.
        assertTrue(book.doReturn());
        BookEvents.await(() -> lcpStatus().contains("returned"));
        events.results.clear();
        borrow("lcp-book-1");
        // Reopening the returned licence must end with INACTIVE_LICENSE_ERROR.
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.INACTIVE_LICENSE_ERROR));
        assertFalse(events.results.contains(Care_Book.OpenResult.OK));
    }

    /**
     * Reads the status document; an IOException yields "", so a polling predicate stays false and
     * retries instead of throwing.
     */
    private String lcpStatus() {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/lcp/status/lcp-book-1").openStream()) {
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void expiredLicenseIsRefused() throws Exception {
        borrow("lcp-book-expired");
        // An expired licence is refused before the credential step, so no DO_CARE_AUTHENTICATION
        // is recorded.
        BookEvents.await(() -> events.results.contains(Care_Book.OpenResult.EXPIRED_LICENSE_ERROR));
        assertFalse(events.results.contains(Care_Book.OpenResult.OK));
        assertFalse(events.results.contains(Care_Book.OpenResult.DO_CARE_AUTHENTICATION));
    }
}
