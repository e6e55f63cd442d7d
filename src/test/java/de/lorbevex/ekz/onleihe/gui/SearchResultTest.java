/*
 * Runs a full-text search through SearchResult against the old web service. It checks the first
 * page, the loading of the next page when the list is scrolled to its end, and the availability
 * filter chosen from the options menu. The filter dialog replaces the list's adapter with one that
 * holds only available titles.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.gui.helper.MediaAdapter;
import de.lorbevex.ekz.onleihe.model.Title;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultTest extends OldWsTestBase {

    @Test
    public void pagesThroughTheResultsAndFiltersThem() {
        login("1001", "12345", "geheim");
        // The query "e" matches 26 titles on the old service.
        Intent intent = new Intent().putExtra("command", "fulltext").putExtra("query", "e");
        SearchResult search = Robolectric.buildActivity(SearchResult.class, intent).setup().visible().get();
        ListView list = search.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        MediaAdapter adapter = (MediaAdapter) list.getAdapter();
        // totalResults holds all 26 hits, while the adapter itself holds only the loaded rows.
        assertEquals(26, adapter.totalResults);
        // the first page
        assertEquals(20, adapter.getCount());

        // scrolling to the end loads the next page
        list.setSelection(19);
        // After the second page loads, the adapter holds 20 + 6 = 26 titles.
        waitFor(() -> ((MediaAdapter) list.getAdapter()).getCount() == 26);

        // the filter dialog: only available titles
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // The dialog is shown through the main looper, so it must be idled before
        // ShadowAlertDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(filter).clickOnItem(0);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filter sets app.availableOnly and installs a new adapter; requiring a different
        // adapter keeps the wait from passing on the old list, and 25 of the 26 titles remain.
        waitFor(() -> app.availableOnly && list.getAdapter() != adapter
                && ((MediaAdapter) list.getAdapter()).totalResults == 25);
        MediaAdapter filtered = (MediaAdapter) list.getAdapter();
        // Only the first page, at most 20 rows, is checked, since no scroll loads a further page
        // here.
        for (int i = 0; i < filtered.getCount() && i < 20; i++) {
            assertTrue(((Title) filtered.getItem(i)).available);
        }
    }
}
