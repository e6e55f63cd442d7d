/*
 * Runs the Care_Book flow on a PDF. The bundled file is copied, opened, and the reader fragment is
 * attached. The test waits for the first page event and then checks title, page count, outline
 * navigation, bookmarks and search in one pass.
 */
package com.norveren.care_android_sdk;

import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Care_PDFTest {

    private BookEvents events;
    private Care_Book book;

    @Before
    public void openBook() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.pdf");
        try (InputStream in = getClass().getResourceAsStream("/tea/sample.pdf")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        events = new BookEvents();
        book = Care_Book_Factory.NewBook(file.getPath(), activity, events);
        book.openFile(null, null, false, false);
        // The open must report OK as its first result before the fragment is attached.
        assertEquals(Care_Book.OpenResult.OK, events.results.get(0));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, book.getFragment(), "reader").commitNow();
        // A PDF raises no pagination event here; the first page report is what the setup waits
        // for.
        BookEvents.await(() -> events.page != null);
    }

    @Test
    public void pdfWithOutlineBookmarksAndSearch() throws Exception {
        assertEquals("Testheft", book.getTitle());
        assertEquals(3, book.getPageCount());
        assertEquals("Hauptteil", book.getTOC().get(1).name);
        // Outline entry 1 leads to page 2, and the chapter event names that outline entry.
        book.goToPosition(book.getTOC().get(1).position);
        BookEvents.await(() -> events.page.getPage() == 2);
        assertEquals("Hauptteil", events.chapter.name);

        // The bookmark is set on page 2, reached through the outline, so it counts for the current
        // page and takes the chapter "Hauptteil".
        book.addBookmark("Mitte", book.currentPosition());
        assertEquals(1, book.getBookmarksForCurrentPage().size());
        assertEquals("Hauptteil", book.getBookmarks().get(0).getPosition().getChapter().name);

        book.searchBook("leuchtturm");
        BookEvents.await(() -> events.searchResults != null);
        assertEquals(2, events.searchResults.size());
        // PDF hit positions carry page numbers: the first hit is on page 1. `before` holds the
        // text leading up to the second hit.
        assertEquals(1, events.searchResults.get(0).position.getPage());
        assertEquals("Schluss", events.searchResults.get(1).position.getChapter().name);
        assertTrue(events.searchResults.get(1).before.endsWith("sah man den "));
    }
}
