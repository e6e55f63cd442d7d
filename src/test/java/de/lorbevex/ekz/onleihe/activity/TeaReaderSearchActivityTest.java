/*
 * Runs a search in TeaReaderSearchActivity through the reader's search controller. A query that is
 * too short yields a placeholder state, while a valid one lists hits under chapter headers.
 * Clicking a hit jumps the reader to that chapter and finishes the search screen.
 */
package de.lorbevex.ekz.onleihe.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;
import de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem;
import de.lorbevex.ekz.onleihe.reader.items.SearchResultItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.reader.items.TeaSearchListViewModel;

import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.await;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.copy;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeaReaderSearchActivityTest {

    @Test
    public void searchShowsHitsByChapterAndAHitOpensItsPage() throws Exception {
        open("search1", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        // The search screen is built without a book of its own, so a reader must already be open
        // for getSearchController to work on.
        ActivityController<TeaReaderSearchActivity> search = Robolectric.buildActivity(TeaReaderSearchActivity.class).setup();
        TeaSearchListViewModel vm = reader.getSearchController();

        // A two-letter query gives the too-short placeholder at once, which is asserted without
        // waiting.
        vm.setQueryString("Le");
        vm.performSearch(search.get().getWindow().getDecorView());
        assertEquals(search.get().getString(de.lorbevex.ekz.onleihe.R.string.placeholder_tea_reader_search_query_too_short_title),
                ((BasePlaceholder) vm.getState()).getTitle().toString());

        vm.setQueryString("Leuchtturm");
        vm.performSearch(search.get().getWindow().getDecorView());
        // Four items with headers at positions 0 and 2 means two chapters with one hit each, at
        // positions 1 and 3.
        await(() -> !vm.isBusy() && vm.getItems().size() == 4);
        assertTrue(vm.getItems().get(0) instanceof ChapterHeaderItem);
        assertTrue(vm.getItems().get(2) instanceof ChapterHeaderItem);

        ((SearchResultItem) vm.getItems().get(3)).onClick();
        // The hit at position 3 lies in the third chapter, so the reader must land there.
        await(() -> reader.getCurrentChapter() != null && "Drittes Kapitel".equals(reader.getCurrentChapter().name));
        assertTrue(search.get().isFinishing());
    }
}
