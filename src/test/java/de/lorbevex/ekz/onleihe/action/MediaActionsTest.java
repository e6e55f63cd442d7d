package de.lorbevex.ekz.onleihe.action;

import android.content.Context;

import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.dialog.AdobeActivationDialog;
import de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport;
import de.lorbevex.ekz.onleihe.interfaces.LoanCallback;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download: downloading a lent e-book through the Adobe fulfilment path, tapped on the title's
 * details screen against the backend replacement (its fulfilment operator) and the RMSDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActionsTest extends CatalogueTest {

    private Context context;
    private CurrentLibrary library;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        CatalogueFixture.bindOperationService(context);
    }

    /**
     * An e-book offered only for Adobe's reader: without an activated Adobe ID the download asks
     * for the activation and fetches nothing; once the ID is activated, the loan's ACSM is
     * fulfilled through the RMSDK and the book is kept on the device.
     */
    @Test
    public void adobeDownloadAsksForActivationThenFulfils() throws Exception {
        ReaderFacade reader = AdobeTestSupport.facade();
        reader.logout();
        lend("D1014");
        DocumentDetailsActivity activity = TitleScreen.open(context, "D1014");
        String lendingId = TitleScreen.entry(activity).status.lendingId;

        TitleScreen.primaryButton(activity).performClick();
        CatalogueFixture.await(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("a") instanceof AdobeActivationDialog);
        assertNull(OnDeviceStorage.from(context).get("D1014"));

        ((AdobeActivationDialog) activity.getSupportFragmentManager().findFragmentByTag("a")).dismiss();
        assertEquals("success", AdobeTestSupport.activate(reader, AdobeTestSupport.ADOBE_ID,
                AdobeTestSupport.ADOBE_PASSWORD));
        TitleScreen.primaryButton(activity).performClick();
        CatalogueFixture.await(() -> OnDeviceStorage.from(context).get("D1014") != null);
        assertNotNull(reader.getBook(lendingId));
        assertTrue(new File(reader.getBook(lendingId).getRecord().getContentPath()).isFile());

        // returned early, the loan ends at the library too
        String[] outcome = {null};
        reader.showBook(lendingId, new LoanCallback() {
            @Override public void onLoanReturned() { outcome[0] = "returned"; }
            @Override public void onLoanError(String message) { outcome[0] = message; }
        });
        CatalogueFixture.await(() -> outcome[0] != null);
        assertEquals("returned", outcome[0]);
        assertNull(TitleScreen.entry(TitleScreen.open(context, "D1014")).status.lendingId);
    }

    /** Lends the title to the user. */
    private void lend(String documentId) throws Exception {
        LendingRequest lend = new LendingRequest();
        lend.cid = library.cid;
        lend.lid = library.lid;
        lend.did = documentId;
        CatalogueFixture.inBackground(() -> ServiceLocator.getInstance(context)
                .getPaymentService().lend(lend).execute().body());
    }
}
