/*
 * Drives the Start screen against the old web service. Logged in, it shows the cover rows of new
 * and returned titles and the row of lent titles. Logged out, it offers the library choice, and
 * the "what's new" dialog shows until it is confirmed. Every test saves "readerisinstalled" as
 * true before Start is built.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends OldWsTestBase {

    @Test
    public void loggedInShowsTheCoverRowsOfTheLibrary() {
        app.savePreference("readerisinstalled", true);
        login("1001", "12345", "geheim");

        // The cover rows fill asynchronously after setup, so their counts are only read after
        // waitFor.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        LinearLayout newRow = start.findViewById(R.id.hsl_new);
        LinearLayout backRow = start.findViewById(R.id.hsl_back);
        waitFor(() -> newRow.getChildCount() > 0 && backRow.getChildCount() > 0);

        assertEquals(View.VISIBLE, start.findViewById(R.id.start_logged_in).getVisibility());
        // 26 titles, first page of 20; the newest (added 2026-11-*) comes first
        assertEquals(20, newRow.getChildCount());
        // Each cover carries its title id as a view tag under R.id.title_id.
        assertEquals("T1011", newRow.getChildAt(0).findViewById(R.id.hsli_cover).getTag(R.id.title_id));
        // only the 13 titles that were ever returned
        assertEquals(13, backRow.getChildCount());

        // Clicking a cover starts Detail for that title.
        newRow.getChildAt(0).findViewById(R.id.hsli_cover).performClick();
        assertEquals(Detail.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleLentLaterShowsInTheLentRow() throws Exception {
        app.savePreference("readerisinstalled", true);
        login("1001", "12345", "geheim");
        // The controller is kept so the same activity can be paused and resumed after the new
        // loan.
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        LinearLayout lentRow = controller.get().findViewById(R.id.hsl_lended);
        // Before any loan the lent row is hidden.
        assertEquals(View.GONE, lentRow.getVisibility());

        // One title is lent and the patron logs in again, so the app holds the new loan list.
        lendAndRelogin("T1011", "400008");
        // Pause and resume make the existing Start activity show the new list: the lent row and
        // "meine_ausleihen" become visible, with one cover for the one loan.
        controller.pause().resume();
        assertEquals(View.VISIBLE, lentRow.getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.meine_ausleihen).getVisibility());
        assertEquals(1, lentRow.getChildCount());
    }

    @Test
    public void loggedOutOffersTheLibraryChoice() {
        app.savePreference("readerisinstalled", true);
        // No login happens here, so Start shows its logged-out view.
        Start start = Robolectric.buildActivity(Start.class).setup().get();

        assertEquals(View.GONE, start.findViewById(R.id.start_logged_in).getVisibility());
        start.findViewById(R.id.selectLibraryButton).performClick();
        assertEquals(SelectLibrary.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsNewShowsUntilConfirmed() {
        app.savePreference("readerisinstalled", true);
        // A stored read version of 0 makes Start show the dialog; confirming it stores 1.
        app.savePreference("whatsnewreadversion", 0);
        Robolectric.buildActivity(Start.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Was ist neu?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs on the main looper, so it is idled before the setting and the
        // dialog state are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, app.settings.getInt("whatsnewreadversion", 0));
        assertTrue(!dialog.isShowing());
    }
}
