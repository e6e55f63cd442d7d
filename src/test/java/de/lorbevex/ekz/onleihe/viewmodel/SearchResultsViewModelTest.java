package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsViewModelTest {

    private static BackendServer server;

    @BeforeClass
    public static void startBackend() {
        server = CatalogueFixture.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void freshSingletons() throws Exception {
        CatalogueFixture.freshSingletons();
    }

    /** Job 3: the first page loads, scrolling loads the next page, another sort reorders. */
    @Test
    public void resultsPageAndSort() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueFixture.chooseLibrary(context);
        SearchView2 results = new SearchViewFactory.DefaultSearchViewFactory(context)
                .createSearchView(CatalogueFixture.query(null));
        results.start();
        CatalogueFixture.await(() -> !results.isBusy() && results.getSelectedIndex() >= 0);
        int pageSize = results.getPageSize();
        assertTrue("needs more than one page of hits", results.getSelectedIndex() > pageSize);
        assertNotNull(results.getItem(0));
        assertNull(results.getItem(pageSize));

        results.scrollToPosition(1, 1);
        CatalogueFixture.await(() -> !results.isBusy() && results.getItem(pageSize) != null);

        assertTrue(results.isHeaderVisible());
        String firstBefore = results.getItem(0).getEntry().documentId;
        results.addTabItem(results.getTabItems().get(1));
        CatalogueFixture.await(() -> !results.isBusy() && results.getItem(0) != null);
        assertNotEquals(firstBefore, results.getItem(0).getEntry().documentId);
        assertTrue(results.getTabItems().get(1).isSelected());
    }

    /** A search needs a library; the topics of My Media need a login as well. */
    @Test
    public void placeholdersBeforeLibraryAndLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchViewFactory factory = new SearchViewFactory.DefaultSearchViewFactory(context);
        SearchView2 search = factory.createSearchView(CatalogueFixture.query(null));
        search.start();
        assertTrue(search.getState() instanceof NoLibraryPlaceholder);

        CatalogueFixture.chooseLibrary(context);
        SearchView2 lent = factory.createTopicSearchView(SearchRequest.TopicEnum.Lent,
                CatalogueFixture.query(null));
        lent.start();
        assertTrue(lent.getState() instanceof NotLoggedInPlaceholder);
        assertFalse(lent.isBusy());
    }
}
