package de.lorbevex.ekz.onleihe.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Position;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.lorbevex.ekz.onleihe.reader.items.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.items.ChapterItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.await;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.copy;
import static de.lorbevex.ekz.onleihe.reader.items.TeaReaderTestBooks.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeaReaderActivityTest {

    @Test
    public void pagesSliderGoToPageAndCloseWithConfirmation() throws Exception {
        ActivityController<TeaReaderActivity> controller = open("epub1", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        assertEquals(1, reader.getCurrentPage());
        reader.nextPage();
        await(() -> reader.getCurrentPage() == 2);
        reader.previousPage();
        await(() -> reader.getCurrentPage() == 1);
        reader.setScrubbing(true);
        reader.setSliderPage(8);
        reader.setScrubbing(false);
        await(() -> reader.getCurrentPage() >= 6);
        reader.goToPosition(new Care_Position(1));
        await(() -> reader.getCurrentPage() == 1);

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
        await(() -> reader.getNotesController().getItems().size() == 4);
        ChapterItem third = reader.getNotesController().getItems().get(3);
        assertEquals("Drittes Kapitel", third.getName());
        third.onClick();
        await(() -> reader.getCurrentChapter() != null && "Drittes Kapitel".equals(reader.getCurrentChapter().name));
        assertTrue(reader.getCurrentPage() > 1);
    }

    @Test
    public void bookmarksToggleListJumpAndDelete() throws Exception {
        open("epub3", copy("sample.epub"));
        TeaReader reader = TeaReader.getInstance();
        reader.nextPage();
        await(() -> reader.getCurrentPage() == 2);
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().size() == 1);
        assertTrue(reader.isCurrentPageBookmarked());
        reader.previousPage();
        await(() -> reader.getCurrentPage() == 1);
        BookmarkItem item = reader.getBookmarkController().getBookmarkItems().get(0);
        item.onClick();
        await(() -> reader.getCurrentPage() == 2);
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().isEmpty());
        assertFalse(reader.isCurrentPageBookmarked());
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
        await(() -> reader.getSelectedText() != null);
        reader.getAnnotationController().addAnnotation("Meine Notiz");
        await(() -> reader.getAnnotationController().getItemCount() == 2);
        reader.setTextSelectionMode(false);
        reader.setSelectedAnnotation(reader.getBook().getAnnotations().get(0));
        reader.setAnnotationEditing(true);
        reader.commitAnnotation();
        await(() -> reader.getBook().getAnnotations().isEmpty());
        assertFalse(reader.isAnnotationEditing());
    }

    @Test
    public void settingsAreKeptPerBook() throws Exception {
        File book = copy("sample.epub");
        ActivityController<TeaReaderActivity> first = open("epub5", book);
        TeaReader reader = TeaReader.getInstance();
        reader.increaseFontSize();
        reader.setBorderSize(TeaReader.BorderSize.BROAD);
        reader.setColorScheme(Care_Book.Color.SEPIA);
        first.pause().stop().destroy();

        open("epub5", book);
        TeaReader again = TeaReader.getInstance();
        assertEquals(110, again.getFontSize());
        assertEquals(TeaReader.BorderSize.BROAD, again.getBorderSize());
        assertEquals(Care_Book.Color.SEPIA, again.getColorScheme());
        assertEquals(110, again.getBook().getFontSize());

        open("epub6", book);
        assertEquals(100, TeaReader.getInstance().getFontSize());
    }

    @Test
    public void pdfWithBookmarksAndSearch() throws Exception {
        ActivityController<TeaReaderActivity> controller = open("pdf1", copy("sample.pdf"));
        TeaReader reader = TeaReader.getInstance();
        assertFalse(reader.isEpub());
        assertEquals(3, reader.getPageCount());
        reader.toggleBookmark();
        await(() -> reader.getBookmarkController().getBookmarkItems().size() == 1);
        reader.getSearchController().setSearchQuery("Leuchtturm");
        reader.getSearchController().performSearch(controller.get().getWindow().getDecorView());
        await(() -> !reader.getSearchController().isBusy() && reader.getSearchController().getItems().size() > 0);
        assertEquals(4, reader.getSearchController().getItems().size());
    }

    @Test
    public void expiredLcpLicenseIsRefused() throws Exception {
        File lcpl = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "expired.lcpl");
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        backend.lcp.LcpServer lcp = backend.lcp.LcpServer.register(server, new File("stubs/backend/files/lcp"), null);
        server.start();
        try {
            java.nio.file.Files.write(lcpl.toPath(), lcp.license("lcp-book-expired",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/").getBytes("UTF-8"));
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            org.robolectric.Robolectric.buildActivity(TeaReaderActivity.class,
                    TeaReaderActivity.createIntent(app, "lcp1", "Das geschützte Ufer", null, lcpl.getPath())).setup();
            await(() -> TeaReader.getInstance() != null && TeaReader.getInstance().getState() instanceof de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder);
            assertFalse(TeaReader.getInstance().isPaginated());
        } finally {
            server.stop(0);
        }
    }
}
