/*
 * Covers one round trip through the catalogue's facet filters. The test loads a catalogue, picks
 * an entry in the first selectable facet group, commits it, and waits for the result list to
 * settle with one filter chip and fewer results. It then removes that chip and waits for the
 * original count to return. The order of the calls matters: the entry toggle, the group commit and
 * the manager commit must come before the first wait.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;


import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueTest;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacetFilterManagerTest extends CatalogueTest {

    /**
     * Results, sort and filters: picking a facet entry and applying narrows the results and shows a filter chip;
     * removing the chip brings all results back.
     */
    @Test
    public void applyFilterShowsChipAndRemovingItRestores() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A library has to be chosen before the catalogue is loaded.
        CatalogueFixture.chooseLibrary(context);
        SearchView2 results = CatalogueFixture.loadedCatalogue(context);
        // The unfiltered total is kept so both later assertions can compare against it.
        int all = results.getTotalResultCount();
        FacetFilterManager facets = results.getFacetManager();
        assertNotNull(facets);

        FacetGroupModel group = null;
        // Only a SelectGroup with at least one entry can be used, and it is then used through its
        // FacetGroupModel type. If no such group exists, the assertion below fails.
        for (FacetGroupHolder holder : facets.getGroups()) {
            if (holder instanceof SelectGroup && !((SelectGroup) holder).getEntries().isEmpty()) {
                group = (FacetGroupModel) holder;
                break;
            }
        }
        assertNotNull("a facet group with entries", group);
        group.getEntries().get(0).toggle();
        // The toggle is first committed in its group and then in the manager. Only after both does
        // the filter get applied.
        group.commitPending();
        facets.commit();
        // Filtering runs asynchronously in both the facet manager and the result list. The wait
        // therefore needs both to be idle, exactly one chip, and a non-negative total before any
        // count is compared.
        CatalogueFixture.await(() -> !facets.isBusy() && results.getFilterCollection() != null
                && results.getFilterCollection().getItemCount() == 1 && !results.isBusy()
                && results.getTotalResultCount() >= 0);
        // This holds only if the fixture's first entry does not match every title.
        assertTrue(results.getTotalResultCount() < all);

        // Removing the single chip should clear the filter with no further commit call.
        results.getFilterCollection().getItems().get(0).remove();
        CatalogueFixture.await(() -> !results.isBusy() && results.getTotalResultCount() >= 0
                && results.getFilterCollection().getItemCount() == 0);
        assertEquals(all, results.getTotalResultCount());
    }
}
