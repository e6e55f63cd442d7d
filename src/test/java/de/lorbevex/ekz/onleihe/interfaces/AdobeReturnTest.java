/*
 * Returns loans early through the reader facade against the backend replacement on port 8089. Each
 * test activates the Adobe ID and borrows a new loan, then gives it back through showBook with a
 * LoanCallback that records the outcome. A running loan comes back as "returned", and returning it
 * a second time gives E_LIC_ALREADY_RETURNED. A loan whose end lies in the past is refused with
 * E_LIC_LICENSE_EXPIRED.
 */
package de.lorbevex.ekz.onleihe.interfaces;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_ID;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_PASSWORD;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.activate;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.await;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.borrow;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.days;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.newLendingId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Return early: a loan is returned early; a loan that has ended cannot be returned.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobeReturnTest {

    /**
     * The backend is shared by the class and is null when another test's instance already runs;
     * only a non-null instance is stopped.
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

    /**
     * The callback keeps the last outcome as a string; the field is volatile because await reads
     * it in a loop until it is set.
     */
    static class Loan implements LoanCallback {
        volatile String outcome;

        @Override
        public void onLoanError(String message) {
            outcome = "error " + message;
        }

        @Override
        public void onLoanReturned() {
            outcome = "returned";
        }
    }

    @Before
    public void setUp() throws Exception {
        facade = AdobeTestSupport.facade();
        facade.logout();
        // Logging out and then activating gives every test an activated Adobe ID to start from.
        assertEquals("success", activate(facade, ADOBE_ID, ADOBE_PASSWORD));
    }

    /**
     * A new callback for each call means an outcome from an earlier return cannot end the wait;
     * await fails after ten seconds.
     */
    private String giveBack(String lendingId) throws Exception {
        Loan loan = new Loan();
        facade.showBook(lendingId, loan);
        await("return", () -> loan.outcome != null);
        return loan.outcome;
    }

    @Test
    public void returnsLoanEarly() throws Exception {
        String lendingId = newLendingId();
        borrow(facade, lendingId, days(14));

        assertEquals("returned", giveBack(lendingId));
        assertTrue(facade.getBook(lendingId).isReturnedEarly());
        // The error text starts with the code and may carry more after it, hence startsWith.
        assertTrue(giveBack(lendingId).startsWith("error E_LIC_ALREADY_RETURNED"));
    }

    @Test
    public void endedLoanIsRefused() throws Exception {
        String lendingId = newLendingId();
        // days(-1) puts the loan's end one day in the past.
        borrow(facade, lendingId, days(-1));

        assertTrue(giveBack(lendingId).startsWith("error E_LIC_LICENSE_EXPIRED"));
    }
}
