/*
 * Tests the screen that lists a patron's lent or reserved titles and what a click on each row
 * does. The position helper turns a title id into an adapter position and skips section header
 * rows. The lent-titles tests first lend titles and re-log in, mark a reader as installed and
 * mount storage. They then check that an e-book is handed to an external viewer as an ACSM file,
 * that audiobooks go to the track list or the player depending on their part count, and how
 * failures behave. The reserved-titles test reserves through the service client and expects its
 * row to open the details.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Environment;
import android.widget.ListAdapter;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyMediaTest extends OldWsTestBase {

    /**
     * Returns the first non-header row whose titleId matches. If there is none, it throws an
     * AssertionError, so a missing title fails the test at this point.
     */
    private static int position(ListAdapter adapter, String titleId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Title t = (Title) adapter.getItem(i);
            if (!t.isSectionHeader && titleId.equals(t.titleId)) {
                return i;
            }
        }
        throw new AssertionError(titleId + " not listed");
    }

    @Test
    public void lentTitlesOpenInTheReaderThePlayerOrTheTrackList() throws Exception {
        login("1001", "12345", "geheim");
        // The arguments are pairs of a title id and a second value for each title to lend.
        lendAndRelogin("T1001", "400008", "T1021", "400009", "T1022", "400009");
        // With the reader marked as installed, a click on an e-book downloads its ACSM and starts
        // an external app.
        app.savePreference("readerisinstalled", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MyMedia myMedia = Robolectric.buildActivity(MyMedia.class, new Intent().putExtra("command", "lendedtitles")).setup().get();
        ListAdapter adapter = myMedia.getListAdapter();
        // two section headers (eBook, eAudio) and three titles
        assertEquals(5, adapter.getCount());

        // the e-book's ACSM is downloaded and handed to an external app
        myMedia.handleListItemClick(position(adapter, "T1001"));
        waitFor(() -> shadowOf(myMedia).peekNextStartedActivity() != null);
        Intent reader = shadowOf(myMedia).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        assertEquals("application/vnd.adobe.adept+xml", reader.getType());
        // The intent points at a local file, which holds the downloaded ACSM.
        String acsm = new String(Files.readAllBytes(new File(reader.getData().getPath()).toPath()), "UTF-8");
        assertTrue(acsm.contains("fulfillmentToken"));

        // an audiobook in three parts opens its track list, one in a single part the player
        myMedia.handleListItemClick(position(adapter, "T1021"));
        assertEquals(AudioTrackList.class.getName(), shadowOf(myMedia).getNextStartedActivity().getComponent().getClassName());
        myMedia.handleListItemClick(position(adapter, "T1022"));
        Intent player = shadowOf(myMedia).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("track", -1));

        // the ✕ button's menu acts on its own row: "Details" opens that title
        myMedia.getListView().getChildAt(position(adapter, "T1021")).findViewById(R.id.delbutton).performClick();
        // The first item of the row's menu is the details entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("T1021", shadowOf(myMedia).getNextStartedActivity().getStringExtra("titleId"));
    }

    @Test
    public void withoutStorageTheBookOpenedBeforeDoesNotOpenAgain() throws Exception {
        login("1001", "12345", "geheim");
        lendAndRelogin("T1001", "400008", "T1002", "400008");
        app.savePreference("readerisinstalled", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyMedia myMedia = Robolectric.buildActivity(MyMedia.class, new Intent().putExtra("command", "lendedtitles")).setup().get();
        myMedia.handleListItemClick(position(myMedia.getListAdapter(), "T1001"));
        // getNextStartedActivity takes the intent out of the queue here. The null check at the end
        // therefore only sees activities started after the storage is unmounted.
        waitFor(() -> shadowOf(myMedia).getNextStartedActivity() != null);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        myMedia.handleListItemClick(position(myMedia.getListAdapter(), "T1002"));
        // A fixed real-time pause with an idle afterwards gives any background download time to
        // finish, since no single event can be waited for when nothing is expected to start.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(myMedia).getNextStartedActivity());
    }

    @Test
    public void anAcsmAnsweredWithAnErrorClosesTheProgressDialog() throws Exception {
        login("1001", "12345", "geheim");
        lendAndRelogin("T1001", "400008");
        app.savePreference("readerisinstalled", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyMedia myMedia = Robolectric.buildActivity(MyMedia.class, new Intent().putExtra("command", "lendedtitles")).setup().get();
        int pos = position(myMedia.getListAdapter(), "T1001");
        ((Title) myMedia.getListAdapter().getItem(pos)).acsmLink += "-gone"; // answered 404
        // The dialogs that are already shown are counted so that only the dialogs from this click
        // are waited for.
        int shown = ShadowDialog.getShownDialogs().size();

        myMedia.handleListItemClick(pos);
        // the progress, the hint on leaving the app, then the download error
        waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 3);
        // No ProgressDialog may still be showing once the error has been shown.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void reservedTitlesOpenTheirDetails() throws Exception {
        login("1001", "12345", "geheim");
        // The title is reserved directly through the service client with the current session, not
        // through the detail screen.
        new WSClientAsyncTask(app).reserveTitle("1001", "T1003", (String) app.getData("userHandle"), "leser@example.org");
        // With no titles to lend, this only logs in again so that the app picks up the
        // reservation.
        lendAndRelogin();

        MyMedia myMedia = Robolectric.buildActivity(MyMedia.class, new Intent().putExtra("command", "reservedtitles")).setup().get();
        // The reserved list has no section headers here, so the single title is at position 0.
        assertEquals(1, myMedia.getListAdapter().getCount());
        assertEquals(999010, ((Title) myMedia.getListAdapter().getItem(0)).reservationStatus);

        myMedia.handleListItemClick(0);
        // A reserved row opens its details rather than any content.
        Intent detail = shadowOf(myMedia).getNextStartedActivity();
        assertEquals(Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("T1003", detail.getStringExtra("titleId"));
    }
}
