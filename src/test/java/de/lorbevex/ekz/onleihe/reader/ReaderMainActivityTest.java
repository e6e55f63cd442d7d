/*
 * Drives ReaderMainActivity under Robolectric against one backend that is started before the first
 * test and stopped after the last. Before each test the facade is logged out, activated again and
 * handed a new lending id. Each test then borrows that id for some number of days and opens the
 * reader through open(). The book is loaded and paged off the main thread, so the tests poll with
 * await. openedReader waits for the static current reader to report it is loaded, and awaitPage
 * waits for a page index to be reached.
 */
package de.lorbevex.ekz.onleihe.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.utils.BrandTheme;
import de.lorbevex.ekz.onleihe.interfaces.utils.ResultCode;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.reader.NavigationItem;
import de.lorbevex.ekz.onleihe.reader.reader.PageContent;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderNavigation;
import de.lorbevex.ekz.onleihe.reader.reader.SearchReader;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.NightTheme;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager;
import de.lorbevex.ekz.onleihe.reader.utils.Point2D;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;

import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_ID;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.ADOBE_PASSWORD;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.activate;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.await;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.borrow;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.days;
import static de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport.newLendingId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Adobe reader: a fulfilled loan is read in ReaderMainActivity: pages, go-to-page, contents, bookmarks,
 * the reading theme, the reading state kept on reopening; search, highlights and the font size;
 * a tap where a note's hidden selection handles lay opens the page bar;
 * an ended loan, or one without a book, does not open.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMainActivityTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AdobeTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        AdobeTestSupport.stopBackend(backend);
    }

    private ReaderFacade facade;
    private String lendingId;

    @Before
    public void setUp() throws Exception {
        facade = AdobeTestSupport.facade();
        facade.logout();
        // Logging out first means every test activates from the same logged-out state, and the
        // activation must answer exactly "success".
        assertEquals("success", activate(facade, ADOBE_ID, ADOBE_PASSWORD));
        // Most tests borrow this id; loanWithoutABookIsRefused never borrows it.
        lendingId = newLendingId();
    }

    /**
     * Builds the reader intent with a blue and white brand theme and runs the activity through
     * setup(). The controller is returned so that a test can finish and destroy the activity
     * itself.
     */
    private ActivityController<ReaderMainActivity> open() throws Exception {
        Intent intent = facade.createReaderIntent(RuntimeEnvironment.getApplication(), lendingId,
                new BrandTheme(Color.BLUE, Color.WHITE, null, null, null, null));
        return Robolectric.buildActivity(ReaderMainActivity.class, intent).setup();
    }

    private static ReaderBase openedReader() {
        // The null check comes first because getCurrentReader() has nothing to return until the
        // activity has made a reader.
        await("the first page", () -> ReaderMainActivity.getCurrentReader() != null
                && ReaderMainActivity.getCurrentReader().isLoaded());
        return ReaderMainActivity.getCurrentReader();
    }

    private static void awaitPage(ReaderNavigation navigation, int page) {
        // The position is cast to int, so a fractional position counts as the page it truncates
        // to: 1.6 reads as page 1.
        await("page " + page, () -> (int) navigation.getPagePosition() == page);
    }

    @Test
    public void readsPagesContentsBookmarksAndKeepsThePosition() throws Exception {
        borrow(facade, lendingId, days(14));
        ActivityController<ReaderMainActivity> controller = open();
        ReaderBase reader = openedReader();
        ReaderNavigation navigation = reader.getReaderNavigation();
        // At the default font size the book has two pages, with indices 0 and 1.
        assertEquals(2, navigation.getPageCount());
        assertNotNull(reader.getBitmap());

        // goToNextPage() only reports that a move was started; the index changes later, so the
        // test waits on awaitPage.
        assertTrue(navigation.goToNextPage());
        awaitPage(navigation, 1);
        navigation.navigateToPagePosition(0);
        awaitPage(navigation, 0);

        assertTrue(navigation.getNavigationList(NavigationItem.NavigationItemType.TOC).getRoot().hasChildren());

        BookmarkItem bookmark = reader.getBookmarkAdapter().createBookmarkOnCurrentPage();
        reader.getRecord().addBookmarkIfAbsent(bookmark);
        // The check passes the record's bookmarks to the adapter, so it only holds once the
        // bookmark has been added to the record.
        assertTrue(reader.getBookmarkAdapter().hasBookmarksOnCurrentPage(reader.getRecord().getBookmarks()));

        controller.get().getThemeManager().setReadingMode2(ThemeManager.ReadingMode.NightMode);
        assertTrue(reader.getTheme() instanceof NightTheme);

        // a page within the second chapter, for a larger font: it comes back paged for that font
        reader.setFontSize(120);
        // Paging for the new size happens in the background, and a page count above 2 is the sign
        // that it has finished.
        await("the book paged anew", () -> navigation.getPageCount() > 2);
        int last = navigation.getPageCount() - 1;
        navigation.navigateToPagePosition(last);
        awaitPage(navigation, last);
        // The activity is finished with a success code and then driven to destroy, and the reading
        // state is kept along the way. The second open() must land on `last`. That index only
        // exists while the font size of 120 is still in effect, because at the default size the
        // book has just 2 pages.
        controller.get().finishWithResult(ResultCode.SUCCESSFULL, null);
        controller.pause().stop().destroy();

        open();
        awaitPage(openedReader().getReaderNavigation(), last);
    }

    @Test
    public void searchesHighlightsAndSetsTheFont() throws Exception {
        borrow(facade, lendingId, days(14));
        Activity activity = open().get();
        ReaderBase reader = openedReader();

        // searched from the second page, where the search starts
        assertTrue(reader.getReaderNavigation().goToNextPage());
        awaitPage(reader.getReaderNavigation(), 1);
        SearchReader<?> search = reader.getSearchHelper();
        boolean[] completed = {false};
        // The flag is held in an array so the lambda can set it. It is OR-ed, so a later event
        // that is not SEARCH_COMPLETED cannot clear it.
        search.addObserver((o, event) -> completed[0] |= event == SearchReader.SearchEvent.SEARCH_COMPLETED);
        search.find2("fog");
        await("the search", () -> completed[0]);
        assertEquals(1, search.getAdapter().getCount());
        PageContent hit = search.getAdapter().getResult(0);
        assertTrue(hit.getContent().contains("fog had lifted"));
        // The hit sits on the second page, which has index 1, yet it reports 2: result page
        // numbers count from 1.
        assertEquals(2, hit.getPageNumber());
        // and from the first page, where the search's range starts and ends at one place
        reader.getReaderNavigation().goToFirstPage();
        awaitPage(reader.getReaderNavigation(), 0);
        // Resetting the flag is needed; otherwise the await would return at once on the first
        // search's completion.
        completed[0] = false;
        search.find2("fog");
        await("the search from the first page", () -> completed[0]);
        assertEquals(1, search.getAdapter().getCount());

        reader.getReaderNavigation().goToFirstPage();
        awaitPage(reader.getReaderNavigation(), 0);
        // a point in the first line: "Chapter 1"
        int height = reader.getViewportRect().height();
        reader.onLongPress(new Point2D(13, 70));
        // Running the main looper lets the selection and its action bar, posted by the long press,
        // appear.
        shadowOf(Looper.getMainLooper()).idle();
        // the selection's action bar lies over the page, which keeps its size
        assertEquals(height, reader.getViewportRect().height());
        // A negative return means nothing was highlighted.
        assertTrue(reader.highlightCurrentSelection() >= 0);
        // Index 0 is the highlight, because this test added no other bookmark.
        BookmarkItem highlight = reader.getRecord().getBookmarks().get(0);
        assertTrue(highlight.isAnnotation());
        assertEquals("Chapter", highlight.getNoteText());
        assertEquals(1, reader.getAnnotationCount());

        // the font popup's thumb touched and let go without a drag keeps the size
        int size = reader.getRecord().getFontSize();
        activity.findViewById(ResourceIds.IdRes.rmsdk__fontsize).performClick();
        // The font popup is looked up as the application's latest popup window, and its thumb
        // listener is taken from the seek bar's shadow.
        SeekBar font = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(ResourceIds.IdRes.rmsdk__fontsizeseek);
        SeekBar.OnSeekBarChangeListener thumb = shadowOf(font).getOnSeekBarChangeListener();
        thumb.onStartTrackingTouch(font);
        thumb.onStopTrackingTouch(font);
        shadowOf(Looper.getMainLooper()).idle();
        // The state is saved into the record first, so the check covers what a save writes.
        reader.getReaderState().save(reader.getRecord());
        assertEquals(size, reader.getRecord().getFontSize());

        reader.setFontSize(120);
        await("the font size kept", () -> reader.getRecord().getFontSize() == 120);
        await("the book paged anew for the larger font", () -> reader.getReaderNavigation().getPageCount() > 2);
        // the overlay's seek bar runs over the new page count
        SeekBar pages = activity.findViewById(ResourceIds.IdRes.rmsdk__seekbar);
        // The bar's positions are 0-based: with 3 pages its max is 2.
        assertEquals(reader.getReaderNavigation().getPageCount() - 1, pages.getMax());
    }

    /** A finger on the page at a fraction of its size: down, held for a long press or not, and up. */
    private static void touch(Activity activity, View page, float x, float y, boolean longPress) {
        // A fraction becomes window pixels as the page's offset plus the fraction times its size.
        // For a page at x 0 that is 1000 px wide, 0.13 gives 130.
        int[] at = new int[2];
        page.getLocationInWindow(at);
        x = at[0] + x * page.getWidth();
        y = at[1] + y * page.getHeight();
        // The events go to the decor view, so the whole dispatch from the window down, overlays
        // included, sees them.
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A long press holds the clock 100 ms past the long-press timeout; a tap holds it for 0
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Running past the double-tap timeout lets any handler that waits out a possible second
        // tap act on this single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void aTapAfterANoteShowsThePageBar() throws Exception {
        borrow(facade, lendingId, days(14));
        Activity activity = open().get();
        ReaderBase reader = openedReader();
        View page = reader.getContentView();
        // "evening" in the second line, kept as a note: its selection's handles are hidden then
        touch(activity, page, 0.13f, 0.23f, true);
        // The selection menu is added asynchronously after the long press, so the test waits for
        // the add-note view to exist.
        await("the selection's menu", () -> activity.findViewById(ResourceIds.IdRes.rmsdk__add_note) != null);
        activity.findViewById(ResourceIds.IdRes.rmsdk__add_note).performClick();
        // The note's text dialog is taken as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rmsdk__editTextDialogUserInput)).setText("Abend");
        dialog.findViewById(R.id.rmsdk__okButton).performClick();
        await("the note", () -> reader.getAnnotationCount() == 1);

        // on the next page, a tap off the edges where the lower handle was shows the page bar
        assertTrue(reader.getReaderNavigation().goToNextPage());
        awaitPage(reader.getReaderNavigation(), 1);
        View bar = activity.findViewById(ResourceIds.IdRes.rmsdk__navigationbarlayout);
        // The bar must be hidden before the tap, or the final wait would prove nothing.
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        touch(activity, page, 0.13f, 0.29f, false);
        await("the page bar", () -> bar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void endedLoanIsRefusedWithItsMessage() throws Exception {
        // A span of -1 days makes the loan end before the reader opens it.
        borrow(facade, lendingId, days(-1));
        Activity activity = open().get();

        // The refusal comes only after the book is opened, so the finish is awaited.
        await("the activity to finish", activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(ResultCode.RMSDK_ERROR.getNumVal(), shadow.getResultCode());
        // The extra starts with the error code, which ErrorHelper maps to the German text checked
        // below.
        String message = shadow.getResultIntent().getStringExtra("errormessage");
        assertTrue(message.startsWith("E_LIC_LICENSE_EXPIRED"));
        assertEquals("Die Leihfrist dieses Titels ist abgelaufen.", ErrorHelper.localizeMessage(activity, message));
    }

    @Test
    public void loanWithoutABookIsRefused() throws Exception {
        // The intent is built by hand with only a lending id and no book, unlike open(), which
        // goes through the facade.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderMainActivity.class)
                .putExtra("mLendingID", lendingId);
        Activity activity = Robolectric.buildActivity(ReaderMainActivity.class, intent).setup().get();

        // The activity is already finishing when setup() returns, so no wait is needed.
        assertTrue(activity.isFinishing());
        assertEquals(ResultCode.INVALID_INTENT.getNumVal(), shadowOf(activity).getResultCode());
    }
}
