package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;


import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.audioplayer.AudioFixture;
import de.lorbevex.ekz.onleihe.backend.BookListRepository;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.model.SearchTab;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.list.ItemMoveListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsViewModelTest extends CatalogueTest {

    /** Results, sort and filters: the first page loads, scrolling loads the next page, another sort reorders. */
    @Test
    public void resultsPageAndSort() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueFixture.chooseLibrary(context);
        SearchView2 results = new SearchViewFactory.DefaultSearchViewFactory(context)
                .createSearchView(CatalogueFixture.query(null));
        List<SearchTab> tabs = new ArrayList<>();
        results.addTabsListener((view, answered) -> tabs.addAll(answered));
        results.start();
        CatalogueFixture.await(() -> !results.isBusy() && results.getTotalResultCount() >= 0);
        // all hits and a tab for each of their media types
        assertTrue(tabs.size() > 2);
        int pageSize = results.getPageSize();
        assertTrue("needs more than one page of hits", results.getTotalResultCount() > pageSize);
        assertNotNull(results.getItem(0));
        assertNull(results.getItem(pageSize));

        results.loadPages(1, 1);
        CatalogueFixture.await(() -> !results.isBusy() && results.getItem(pageSize) != null);

        assertTrue(results.isHeaderVisible());
        String firstBefore = results.getItem(0).getEntry().documentId;
        results.selectSortOption(results.getSortOptions().get(1));
        CatalogueFixture.await(() -> !results.isBusy() && results.getItem(0) != null);
        assertNotEquals(firstBefore, results.getItem(0).getEntry().documentId);
        assertTrue(results.getSortOptions().get(1).isSelected());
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

    /**
     * Wish list and its edit mode: in the wish list's edit mode a title dragged one place down keeps its new place on
     * the backend, and the selected title is removed from the list there.
     */
    @Test
    public void wishlistEditModeMovesAndRemoves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        SearchViewFactory factory = new SearchViewFactory.DefaultSearchViewFactory(context);
        SearchView2 catalogue = CatalogueFixture.loadedCatalogue(context);
        BookListRepository wishlist = new BookListRepository(context,
                ServiceLocator.getInstance(context).getReservationService());
        // each new entry goes to the top: the list reads 2, 1, 0
        for (int i = 0; i < 3; i++) {
            org.jdeferred.Promise<Void, Throwable, Void> added = wishlist.addEntry(library.cid,
                    CancelToken.NONE, catalogue.getItem(i).getEntry());
            CatalogueFixture.await(() -> !added.isPending());
            assertTrue(added.isResolved());
        }
        String first = catalogue.getItem(0).getEntry().documentId;
        String second = catalogue.getItem(1).getEntry().documentId;
        String third = catalogue.getItem(2).getEntry().documentId;

        SearchView2 list = wishlist(factory);
        assertTrue(list.isEditable());
        list.enterEditMode();
        // under the default sort and without filters the loaded titles stay, selectable at once
        assertFalse(list.isBusy());
        ItemMoveListener dragged = (ItemMoveListener) list;
        dragged.onItemMove(0, 1);
        dragged.onItemMoved(0, 1);
        CatalogueFixture.await(() -> Arrays.asList(second, third, first)
                .equals(documentIds(wishlist(factory))));

        list.getItem(0).setSelected(true);
        assertEquals(1, list.getSelectedCount());
        list.deleteSelected();
        CatalogueFixture.await(() -> Arrays.asList(third, first)
                .equals(documentIds(wishlist(factory))));
        assertEquals(2, list.getTotalResultCount());
    }

    /**
     * My Media's lent titles: a lent audiobook and a lent music title each show the listen button
     * with their own media type's icon, not the one of the title listed first.
     */
    @Test
    public void lentAudiobookAndMusicShowTheirOwnListenIcon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentLibrary library = CatalogueFixture.chooseLibrary(context);
        CatalogueFixture.logIn(context, library);
        AudioFixture.lendAudiobook(context, library, AudioFixture.AUDIOBOOK);
        AudioFixture.lendAudiobook(context, library, "D1009"); // the eMusic title
        SearchView2 lent = topic(new SearchViewFactory.DefaultSearchViewFactory(context), SearchRequest.TopicEnum.Lent);
        List<String> ids = documentIds(lent);
        assertEquals(R.drawable.ic_eaudio, lent.getItem(ids.indexOf(AudioFixture.AUDIOBOOK)).getPrimaryButtonIcon());
        assertEquals(R.drawable.ic_emusic, lent.getItem(ids.indexOf("D1009")).getPrimaryButtonIcon());
    }

    /** The wish list as its topic screen loads it. */
    private static SearchView2 wishlist(SearchViewFactory factory) {
        return topic(factory, SearchRequest.TopicEnum.Wishlist);
    }

    /** A topic of My Media as its screen loads it. */
    private static SearchView2 topic(SearchViewFactory factory, SearchRequest.TopicEnum topic) {
        EnrichedForwardLinkRequest<SearchRequest> query = CatalogueFixture.query(null);
        query.baseRequest.topic = topic;
        SearchView2 list = factory.createTopicSearchView(topic, query);
        list.start();
        CatalogueFixture.await(() -> !list.isBusy() && list.getTotalResultCount() >= 0);
        return list;
    }

    private static List<String> documentIds(SearchView2 list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getTotalResultCount() && list.getItem(i) != null; i++) {
            ids.add(list.getItem(i).getEntry().documentId);
        }
        return ids;
    }
}
