/*
 * Drives TeaReaderActivity through the TeaReaderTestBooks helpers: copy puts a sample book file in
 * place, open sets up the activity for a book id and file, and await waits until the reader's
 * asynchronous work meets a condition. After each open the tests read the process-wide
 * TeaReader.getInstance(), so it belongs to the book opened last. The tests cover paging, the
 * table of contents, bookmarks, notes, per-book settings, phone layout, PDF search and an expired
 * LCP licence served by a local HTTP server.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Position;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.TabbedMainBinding;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.items.ChapterItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.await;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.awaitAsyncWork;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.copy;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeaReaderActivityTest {

    @Test
    public void pagesSliderGoToPageAndCloseWithConfirmation() throws Exception {
        ActivityController<TeaReaderActivity> controller = open("epub1", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        assertEquals(1, reader.getCurrentPage());
        // the first open shows the page's first lines, the toolbar hidden
        assertFalse(controller.get().getSupportActionBar().isShowing());
        // Page turns finish asynchronously, so each one is followed by an await rather than a
        // direct assert.
        reader.nextPage();
        await(() -> reader.getCurrentPage() == 2);
        reader.previousPage();
        await(() -> reader.getCurrentPage() == 1);
        // Slider moves made while scrubbing are applied once scrubbing is switched off; the check
        // then accepts any page from 6 on rather than exactly 8.
        reader.setScrubbing(true);
        reader.setSliderCurrentPage(8);
        reader.setScrubbing(false);
        await(() -> reader.getCurrentPage() >= 6);
        reader.goToPosition(new Care_Position(1));
        await(() -> reader.getCurrentPage() == 1);

        // The first back press only opens a confirmation dialog, and its negative button must
        // leave the activity running; the second press, confirmed, must finish it.
        controller.get().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> controller.get().isFinishing());
    }

    @Test
    public void tableOfContentsJumpsToChapter() throws Exception {
        open("epub2", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        // The table of contents lists four entries, and index 3 is the third chapter, named below.
        await(() -> reader.getNotesController().getItems().size() == 4);
        ChapterItem third = reader.getNotesController().getItems().get(3);
        assertEquals("Drittes Kapitel", third.getName());
        third.onClick();
        await(() -> reader.getCurrentChapter() != null && "Drittes Kapitel".equals(reader.getCurrentChapter().name));
        assertTrue(reader.getCurrentPage() > 1);
    }

    @Test
    public void bookmarksToggleListJumpAndDelete() throws Exception {
        TeaReaderActivity activity = open("epub3", copy("sample.epub")).get();
        TeaReader reader = TeaReader.getInstance();
        reader.nextPage();
        await(() -> reader.getCurrentPage() == 2);
        // Pending reader work is let settle first, so that the toggle acts on page 2.
        awaitAsyncWork();
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().size() == 1);
        await(() -> reader.isBookmarkOnCurrentPage());
        // the bookmarked page shows its mark (the layout's marker view, its fourth)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TabbedMainBinding binding = DataBindingUtil.findBinding(activity.findViewById(R.id.toolbar));
        // The marker is found by position, the coordinator's child at index 3, so reordering that
        // layout breaks this lookup.
        ImageView mark = (ImageView) binding.coordinator.getChildAt(3);
        // Shown with a drawable and a non-zero width means it has actually been laid out, which is
        // why the 400 ms idle comes first.
        assertTrue(mark.isShown() && mark.getDrawable() != null && mark.getWidth() > 0);
        reader.previousPage();
        await(() -> reader.getCurrentPage() == 1);
        // the jump from the bookmark list: the overview, rebuilt by the pager, shows the new page
        reader.setShowingOptions(true);
        activity.selectTab(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The page input's absence shows that tab 2 has replaced the page tab's view.
        await(() -> activity.findViewById(R.id.teaPageInput) == null);
        // The floating button must sit fully below the toolbar's bottom edge.
        assertTrue(binding.fab.isShown() && binding.fab.getTop() >= binding.toolbar.getBottom());
        BookmarkItem item = reader.getBookmarkController().getBookmarkItems().get(0);
        item.onClick();
        // The bookmark was set on page 2, so clicking it from page 1 must move there.
        await(() -> reader.getCurrentPage() == 2);
        activity.selectTab(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> activity.findViewById(R.id.teaPageInput) != null);
        // The page tab, rebuilt on return, shows the page reached by the jump.
        assertEquals("2", ((TextView) activity.findViewById(R.id.teaPageInput)).getText().toString());
        awaitAsyncWork();
        // Toggling on an already bookmarked page removes that bookmark.
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().isEmpty());
        await(() -> !reader.isBookmarkOnCurrentPage());
        // This toggle is not awaited; together with the one on the next page it must yield two
        // bookmarks.
        reader.toggleBookmark();
        reader.nextPage();
        await(() -> reader.getCurrentPage() > 2);
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().size() == 2);
        reader.getBookmarkController().removeAllBookmarks();
        await(() -> reader.getBookmarkController().getBookmarkItems().isEmpty());
    }

    @Test
    public void selectedTextBecomesANoteThatCanBeDeleted() throws Exception {
        ActivityController<TeaReaderActivity> controller = open("epub4", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        reader.setTextSelectionMode(true);
        controller.get().getSupportFragmentManager().findFragmentByTag("teaReaderFragment").getView().performLongClick();
        await(() -> reader.getCurrentTextSelection() != null);
        // After one note is added, the annotation controller reports two items.
        reader.getAnnotationController().addAnnotation("Meine Notiz");
        await(() -> reader.getAnnotationController().getItemCount() == 2);
        reader.setTextSelectionMode(false);
        reader.setCurrentNote(reader.getBook().getAnnotations().get(0));
        reader.setShowingNote(true);
        // Committing while the chosen note is shown deletes it from the book and hides the note
        // view.
        reader.commitAnnotation();
        await(() -> reader.getBook().getAnnotations().isEmpty());
        assertFalse(reader.isShowingNote());
    }

    @Test
    public void settingsAreKeptPerBook() throws Exception {
        // The same file is opened under three ids; settings must follow the id, not the file.
        File book = copy("sample.epub");
        ActivityController<TeaReaderActivity> first = open("epub5", book);
        TeaReader reader = TeaReader.getInstance();
        reader.increaseFontSize();
        reader.setBorderSize(TeaReader.BorderSize.BROAD);
        reader.setColorScheme(Care_Book.Color.SEPIA);
        // The first activity is fully destroyed before the same id is reopened, so the values
        // checked below must survive that.
        first.pause().stop().destroy();

        open("epub5", book);
        TeaReader again = TeaReader.getInstance();
        // The default is 100 (the epub6 open shows it), so one increase steps it to 110, both in
        // the reader and in the book.
        assertEquals(110, again.getFontSize());
        assertEquals(TeaReader.BorderSize.BROAD, again.getBorderSize());
        assertEquals(Care_Book.Color.SEPIA, again.getColorScheme());
        assertEquals(110, again.getBook().getFontSize());

        open("epub6", book);
        // A new id with the same file starts again from the default font size.
        assertEquals(100, TeaReader.getInstance().getFontSize());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void colourNameStandsClearOfItsOvalOnAPhone() throws Exception {
        TeaReaderActivity activity = open("epub7", copy("sample.epub")).get();
        TeaReader.getInstance().setShowingOptions(true);
        activity.selectTab(4, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View white = activity.findViewById(R.id.teaColorWhite);
        // The colour's name label is the first child of the oval's parent.
        TextView name = (TextView) ((ViewGroup) white.getParent()).getChildAt(0);
        assertEquals("Weiß", name.getText().toString());
        // The label's right edge must lie left of the oval's left edge, so the two do not overlap.
        assertTrue(name.getRight() < white.getLeft());
    }

    @Test
    public void pdfWithBookmarksAndSearch() throws Exception {
        ActivityController<TeaReaderActivity> controller = open("pdf1", copy("sample.pdf"));
        TeaReader reader = TeaReader.getInstance();
        assertFalse(reader.isEpub());
        // The sample PDF has three pages and is not treated as EPUB.
        assertEquals(3, reader.getPageCount());
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().size() == 1);
        reader.getSearchController().setQueryString("Leuchtturm");
        reader.getSearchController().performSearch(controller.get().getWindow().getDecorView());
        await(() -> !reader.getSearchController().isBusy() && reader.getSearchController().getItems().size() > 0);
        assertEquals(4, reader.getSearchController().getItems().size());
    }

    @Test
    public void expiredLcpLicenseIsRefused() throws Exception {
        File lcpl = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "expired.lcpl");
        // Port 0 lets the system choose a free port; the licence's URL is built from the port
        // actually bound.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        backend.lcp.LcpServer lcp = backend.lcp.LcpServer.register(server, new File("stubs/backend/files/lcp"), null);
        server.start();
        try {
            // The licence is written to the app's files directory as a UTF-8 file and opened by
            // its path.
            java.nio.file.Files.write(lcpl.toPath(), lcp.license("lcp-book-expired",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/").getBytes("UTF-8"));
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            TeaReaderActivity activity = org.robolectric.Robolectric.buildActivity(TeaReaderActivity.class,
                    TeaReaderActivity.createIntent(app, "lcp1", "Das geschützte Ufer", null, lcpl.getPath())).setup().get();
            // The reader is awaited in an error state, not a book, because the licence has
            // expired.
            await(() -> TeaReader.getInstance() != null && TeaReader.getInstance().getState() instanceof de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder);
            assertFalse(TeaReader.getInstance().isPagingAvailable());
            // the error lies below the toolbar, its retry button in sight
            TabbedMainBinding binding = DataBindingUtil.findBinding(activity.findViewById(R.id.toolbar));
            assertTrue(binding.toolbarInclude.getRoot().getTop() >= binding.toolbar.getBottom());
            // The retry button must have a visible area on screen.
            assertTrue(binding.toolbarInclude.firstButton.getGlobalVisibleRect(new Rect()));
        } finally {
            // Stopping in finally frees the server even when an assert above fails.
            server.stop(0);
        }
    }
}
