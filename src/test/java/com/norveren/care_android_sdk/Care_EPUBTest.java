/*
 * Exercises the EPUB reading path of Care_Book end to end under Robolectric. A bundled resource is
 * copied into the app's files directory, opened through the factory and attached as a fragment.
 * Each test then drives navigation, bookmarks, notes, search or the local chapter server, and
 * waits on BookEvents for the asynchronous outcome. Setup must finish pagination and CFI
 * assignment before any test reads page numbers or TOC positions.
 */
package com.norveren.care_android_sdk;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Care_EPUBTest {

    private FragmentActivity activity;
    private BookEvents events;
    private Care_Book book;

    @Before
    public void openBook() throws Exception {
        // The book is opened from a file path, so the classpath resource is copied to the app's
        // files directory first; REPLACE_EXISTING lets each setup overwrite the previous copy.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.epub");
        try (InputStream in = getClass().getResourceAsStream("/tea/sample.epub")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        events = new BookEvents();
        book = Care_Book_Factory.NewBook(file.getPath(), activity, events);
        // The open result is read at once afterwards, so the first recorded result must already be
        // OK before the fragment exists.
        book.openFile(null, null, false, false);
        assertEquals(Care_Book.OpenResult.OK, events.results.get(0));
        // commitNow attaches the reader fragment immediately; the wait below depends on the
        // fragment being in the activity.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, book.getFragment(), "reader").commitNow();
        // Waits for pagination and for a CFI on the first TOC entry, because tests that jump by
        // TOC position need that position resolved.
        BookEvents.await(() -> events.pagination.contains(Care_Book.PaginationEvent.PAGINATION_OK) && book.getTOC().get(0).position.getCFI() != null);
    }

    @Test
    public void pagesThroughTheBook() throws Exception {
        assertEquals("Das stille Ufer", book.getTitle());
        // 15 pages come from three chapters of five pages each, as the comment further down
        // states.
        assertEquals(15, book.getPageCount());
        assertEquals(1, book.currentPosition().getPage());
        book.openPageRight();
        // Page changes arrive asynchronously in events.page, so every move is followed by a wait
        // rather than a direct read.
        BookEvents.await(() -> events.page.getPage() == 2);
        // the typed page, in any chapter (three of 5 pages each), the last one too
        book.goToPosition(new Care_Position(15));
        BookEvents.await(() -> events.page.getPage() == 15);
        book.goToPosition(new Care_Position(5));
        BookEvents.await(() -> events.page.getPage() == 5);
        book.openPageLeft();
        BookEvents.await(() -> events.page.getPage() == 4);
    }

    @Test
    public void aPageBeforeTheFirstLeavesLaterJumpsWorking() throws Exception {
        // Page 0 lies before the first page; the test only checks that the following jump to 5
        // still lands.
        book.goToPosition(new Care_Position(0));
        book.goToPosition(new Care_Position(5));
        BookEvents.await(() -> events.page.getPage() == 5);
    }

    @Test
    public void servedChaptersCarryTheReadingSystemScript() throws Exception {
        // The chapter server's port comes from the integer resource, so the test reaches the same
        // port the app uses.
        int port = activity.getResources().getInteger(R.integer.tea_epub_server_port);
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/OEBPS/ch1.xhtml").openStream()) {
            // The served chapter bytes are decoded as UTF-8 and must reference the injected
            // reading-system script by name.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("readium_epubReadingSystem_inject.js"));
        }
    }

    @Test
    public void tableOfContentsLeadsToChapters() throws Exception {
        List<Care_Chapter> toc = book.getTOC();
        // Three top-level entries; nested parts hang under children, as the first chapter's first
        // child shows.
        assertEquals(3, toc.size());
        assertEquals("Drittes Kapitel", toc.get(2).name);
        assertEquals("Zweiter Teil", toc.get(0).children.get(0).name);
        book.goToPosition(toc.get(2).position);
        BookEvents.await(() -> events.chapter != null && "Drittes Kapitel".equals(events.chapter.name));
        // The page reached by the jump must equal the page stored in the TOC position.
        assertEquals(toc.get(2).position.getPage(), events.page.getPage());
    }

    @Test
    public void bookmarksAreKeptByPosition() throws Exception {
        book.openPageRight();
        BookEvents.await(() -> events.page.getPage() == 2);
        // The bookmark is taken at page 2, which lies in the first chapter.
        Care_Bookmark added = book.addBookmark("Seite 2", book.currentPosition());
        assertNotNull(added);
        assertEquals(1, book.getBookmarks().size());
        assertEquals("Erstes Kapitel", book.getBookmarks().get(0).getPosition().getChapter().name);
        assertEquals(1, book.getBookmarksForCurrentPage().size());
        book.openPageRight();
        // The wait accepts any page after 2, and that page must carry none of the bookmarks,
        // because the only one belongs to page 2.
        BookEvents.await(() -> events.page.getPage() > 2);
        assertTrue(book.getBookmarksForCurrentPage().isEmpty());
        assertTrue(book.removeBookmark(added));
        assertTrue(book.getBookmarks().isEmpty());
    }

    @Test
    public void selectedTextBecomesANote() throws Exception {
        // The page view comes from events; a long click on it starts a selection that is reported
        // as events.selection.
        View page = events.view;
        page.performLongClick();
        assertTrue(events.selection.startsWith("Erstes Kapitel"));
        // addAnnotation takes no selection argument; the later getSelectText check shows the note
        // is tied to the current selection.
        Care_Annotation note = book.addAnnotation("Meine Notiz");
        assertEquals("Meine Notiz", note.getText());
        List<Care_Annotation> notes = book.getAnnotations();
        assertEquals(1, notes.size());
        assertEquals(events.selection, notes.get(0).getSelectText());
        assertTrue(book.removeAnnotation(notes.get(0)));
        assertTrue(book.getAnnotations().isEmpty());
    }

    @Test
    public void searchFindsHitsInTheirChapters() throws Exception {
        book.searchBook("leuchtturm");
        // Search is asynchronous; all hits arrive together as one list in events.searchResults.
        BookEvents.await(() -> events.searchResults != null);
        assertEquals(2, events.searchResults.size());
        assertEquals("Erstes Kapitel", events.searchResults.get(0).position.getChapter().name);
        assertEquals("Drittes Kapitel", events.searchResults.get(1).position.getChapter().name);
        // `after` holds the text that follows the hit.
        assertTrue(events.searchResults.get(1).after.startsWith(" aus sah man"));
    }
}
