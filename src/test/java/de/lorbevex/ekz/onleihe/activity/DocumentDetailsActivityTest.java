/*
 * Robolectric tests of the document details screen and its view model on a catalogue that
 * CatalogueFixture loads after choosing a library. One test opens the screen on the first hit,
 * loads its details and pages to the second; one saves and restores the selected position through
 * a Bundle; two open the screen with no intent extras and check that it finishes and can be
 * destroyed.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.os.Bundle;


import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueTest;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.SelectedTabSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentDetailsActivityTest extends CatalogueTest {

    /** Details: the details of a hit open from the result list, load, and page to the next hit. */
    @Test
    public void detailsLoadAndPageThroughTheResults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        SearchView2 results = CatalogueFixture.loadedCatalogue(context);
        // Paging to the next hit needs at least two hits.
        assertTrue(results.getTotalResultCount() > 1);

        DocumentDetailsActivity activity = Robolectric.buildActivity(DocumentDetailsActivity.class,
                DocumentDetailsActivity.createIntentFromViewModel(context, results, 0)).setup().get();
        assertFalse(activity.isFinishing());

        // A pager over the results, starting at position 0, with the total count as its size.
        SelectedTabSearchView pager = new SelectedTabSearchView(results, 0, results.getTotalResultCount());
        // The view model for hit 0, using the search service and the library's cid and lid.
        DocumentDetailsViewModel details = new DocumentDetailsViewModel(context, pager, 0,
                results.getItem(0), ServiceLocator.getInstance(context).getSearchService(),
                library.cid, library.lid);
        details.start();
        // Loading happens in the background, so the test waits until the model is no longer busy
        // and has sections.
        CatalogueFixture.await(() -> !details.isBusy() && !details.getSections().isEmpty());
        assertNotNull(details.getStatusInfo());

        assertTrue(details.hasNext());
        details.showNext();
        // Paging moves the shared pager from position 0 to 1.
        assertEquals(1, pager.getPosition());
    }

    /** Details: the selected hit is kept when the screen is recreated. */
    @Test
    public void selectedPositionSurvivesRecreation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueFixture.chooseLibrary(context);
        SearchView2 results = CatalogueFixture.loadedCatalogue(context);
        assertTrue(results.getTotalResultCount() > 1);
        Bundle state = new Bundle();
        // Saves a pager whose selection is at position 1.
        new SelectedTabSearchView(results, 1, 0).saveState(state);
        SelectedTabSearchView restored = new SelectedTabSearchView(results, 0, 0);
        // The restored pager starts at 0 and takes position 1 from the saved state.
        restored.restoreState(state);
        assertEquals(1, restored.getPosition());
    }

    /** An intent naming neither a list, a search nor a document closes the screen at once. */
    @Test
    public void intentWithoutDocumentCloses() {
        // Without an intent the screen finishes during create.
        assertTrue(Robolectric.buildActivity(DocumentDetailsActivity.class).create().get().isFinishing());
    }

    /** Such a closed screen is destroyed without a crash. */
    @Test
    public void intentWithoutDocumentIsDestroyed() {
        // Destroying the screen that finished in create must not throw.
        assertTrue(Robolectric.buildActivity(DocumentDetailsActivity.class).create().destroy().get().isDestroyed());
    }
}
