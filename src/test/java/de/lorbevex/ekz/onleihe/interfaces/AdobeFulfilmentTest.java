/*
 * Fulfils EPUB loans through the reader facade against the backend replacement on port 8089, which
 * serves the book. A fulfilment after activation stores a record under the lending id. Fulfilling
 * the same loan again swaps in a new record that keeps the old reading position, and
 * LendingManager then holds only one record for that id. Without an activated Adobe ID, fulfilment
 * ends at the activation check and stores nothing.
 */
package de.lorbevex.ekz.onleihe.interfaces;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import de.lorbevex.ekz.onleihe.interfaces.impl.LendingManager;

import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_ID;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_PASSWORD;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.TITLE;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.activate;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.borrow;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.days;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.newLendingId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Adobe fulfilment: the ACSM of a loan is fulfilled and its record added to the library under the lending
 * id; fulfilled again, the new record replaces the old one and keeps its reading position; without
 * an activated Adobe ID the fulfilment stops at the activation check.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobeFulfilmentTest {

    /**
     * This field is shared by all tests of the class. It is null when another test's backend
     * already runs on the port, and stopBackend skips null, so only the instance started here is
     * stopped.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AdobeTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        AdobeTestSupport.stopBackend(backend);
    }

    private ReaderFacade facade;

    @Before
    public void setUp() throws Exception {
        // The facade comes from ReaderFacadeImpl.getInstance, so the logout leaves each test
        // without an activated Adobe ID and each test activates on its own.
        facade = AdobeTestSupport.facade();
        facade.logout();
    }

    @Test
    public void fulfilsAcsmAndAddsRecord() throws Exception {
        assertEquals("success", activate(facade, ADOBE_ID, ADOBE_PASSWORD));
        // A random lending id keeps this test's records apart from those of earlier tests in the
        // library.
        String lendingId = newLendingId();

        // borrow returns once the record is stored, the activation check is reached or an error is
        // reported, and fails after ten seconds otherwise.
        AdobeTestSupport.Fulfilment fulfilment = borrow(facade, lendingId, days(14));

        // stored is set in onRequestPassHash, which is called once the record is in the library.
        assertTrue(fulfilment.stored);
        BookItem book = facade.getBook(lendingId);
        assertEquals(TITLE, book.getTitle());
        assertFalse(book.isNotFulfilled());
        assertTrue(book.getRecord().hasContentFile());
        assertTrue(facade.hasBooks());
    }

    @Test
    public void fulfillingTheLoanAgainReplacesItsRecordAndKeepsThePosition() throws Exception {
        assertEquals("success", activate(facade, ADOBE_ID, ADOBE_PASSWORD));
        String lendingId = newLendingId();
        borrow(facade, lendingId, days(14));
        BookItem first = facade.getBook(lendingId);
        // Page 1 is set on the first record so that the second fulfilment can be seen carrying it
        // over.
        first.getRecord().setLastPageRead(1);

        borrow(facade, lendingId, days(14));

        BookItem again = facade.getBook(lendingId);
        // A new record id shows that the record was replaced, not kept.
        assertNotEquals(first.getRecord().getRecordId(), again.getRecord().getRecordId());
        // A delta of 0.0 demands exactly 1.0.
        assertEquals(1.0, again.getRecord().getLastPageRead(), 0.0);
        // Exactly one record with this lending id remains, so the old record was not left beside
        // the new one.
        assertEquals(1, LendingManager.getInstance(facade.getEventManager(), null).getRecords().stream()
                .filter(book -> lendingId.equals(book.getLendingId())).count());
    }

    @Test
    public void withoutActivationNoRecordIsAdded() throws Exception {
        // setUp logged out and this test does not activate, so fulfilment meets the activation
        // check.
        String lendingId = newLendingId();

        AdobeTestSupport.Fulfilment fulfilment = borrow(facade, lendingId, days(14));

        assertTrue(fulfilment.activationCheck);
        assertNull(facade.getBook(lendingId));
    }
}
