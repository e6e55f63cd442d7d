/*
 * Tests the title detail screen: showing a title, lending it, reserving it, and the refusals from
 * the web service. Three helpers hold the shared steps. open waits until the detail data has
 * filled the title text. nextDialog waits for an alert dialog that is newer than the one passed
 * in. click presses a dialog button and runs the main looper. Several tests change the service's
 * state with a second WSClientAsyncTask before the screen acts, so that the service refuses. Other
 * tests cover the tablet layout, with the list beside the details, and downloading a sample PDF.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.Title;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends OldWsTestBase {

    private Detail open(String titleId) {
        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("titleId", titleId)).setup().get();
        TextView title = detail.findViewById(R.id.titletext);
        // The details load asynchronously, and a non-empty title text is taken as the sign that
        // they have arrived.
        waitFor(() -> title.getText().length() > 0);
        return detail;
    }

    private static AlertDialog nextDialog(AlertDialog previous) {
        // The dialog is compared by identity with the previous one, so the confirmation that is
        // still the latest dialog is never taken. The dialog must also be showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsATitleAndLendsIt() {
        login("1001", "12345", "geheim");
        Detail detail = open("T1021");
        assertEquals("Verlag Stein", ((TextView) detail.findViewById(R.id.verlag)).getText().toString());
        // The lending period is shown the same way as in decodeLendingPeriod, so "P14D" becomes
        // "14 Tage".
        assertEquals("14 Tage", ((TextView) detail.findViewById(R.id.leihdauer)).getText().toString());

        detail.findViewById(R.id.lendnowbutton).performClick();
        // The confirmation is read right after the click with no idling, so the lend dialog is
        // shown synchronously.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("14 Tage"));
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        AlertDialog success = nextDialog(confirm);
        assertEquals(detail.getString(R.string.lendingSuccessMessage), shadowOf(success).getMessage().toString());
        Title lent = app.getLendedTitles().get(0);
        assertEquals("T1021", lent.titleId);
        // The lent audiobook comes back with its three download parts.
        assertEquals(3, lent.downloadList.size());
    }

    @Test
    public void aLendConfirmedJustBeforeLeavingIsStillRecorded() {
        login("1001", "12345", "geheim");
        ActivityController<Detail> controller = Robolectric.buildActivity(Detail.class, new Intent().putExtra("titleId", "T1021")).setup();
        TextView title = controller.get().findViewById(R.id.titletext);
        waitFor(() -> title.getText().length() > 0);

        controller.get().findViewById(R.id.lendnowbutton).performClick();
        // Confirming and then pausing straight away covers a screen that is left while the lend
        // request is still running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause();
        // The lend has to be recorded while the activity is paused, before it resumes.
        waitFor(() -> !app.getLendedTitles().isEmpty());
        controller.resume();
        assertEquals("T1021", app.getLendedTitles().get(0).titleId);
    }

    @Test
    public void reservesATitleThatIsNotAvailable() {
        login("1001", "12345", "geheim");
        Detail detail = open("T1003");

        detail.findViewById(R.id.lendnowbutton).performClick();
        // The reservation dialog is only read after the main looper has been idled, unlike the
        // lend confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.email_edit)).setText("leser@example.org");
        click(ask, DialogInterface.BUTTON_POSITIVE);

        AlertDialog reserved = nextDialog(ask);
        assertEquals(detail.getString(R.string.titleReserved), shadowOf(reserved).getMessage().toString());
        assertEquals("T1003", app.getReservedTitles().get(0).titleId);
    }

    @Test
    public void aTitleLentMeanwhileByAnotherPatronIsRefused() throws Exception {
        login("1001", "12345", "geheim");
        Detail detail = open("T1004");

        // the one license of T1004 goes to another patron before the lend is confirmed
        de.lorbevex.ekz.onleihe.services.WSClientAsyncTask other = new de.lorbevex.ekz.onleihe.services.WSClientAsyncTask(app);
        // A second client logs in as another patron of the same library and lends the title with
        // that patron's session.
        other.lendTitle("1001", "T1004", other.login("1001", "54321", "passwort"), "400008");
        // The app's cached list of lent titles is reset so that the final check sees only what
        // this screen's lend adds.
        app.putData("lendedTitles", new java.util.ArrayList<Title>());

        detail.findViewById(R.id.lendnowbutton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = nextDialog(confirm);
        assertEquals(detail.getString(R.string.mediumNotAvailableMessage), shadowOf(refused).getMessage().toString());
        assertTrue(app.getLendedTitles().isEmpty());
    }

    @Test
    public void aReservationTheServiceRefusesShowsItsError() throws Exception {
        login("1001", "12345", "geheim");
        Detail detail = open("T1003");

        // the same patron reserves T1003 elsewhere meanwhile; the service refuses the second reservation
        new de.lorbevex.ekz.onleihe.services.WSClientAsyncTask(app).reserveTitle("1001", "T1003",
                (String) app.getData("userHandle"), "leser@example.org");

        detail.findViewById(R.id.lendnowbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.email_edit)).setText("leser@example.org");
        click(ask, DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = nextDialog(ask);
        assertEquals(detail.getString(R.string.webserviceerror), shadowOf(refused).getMessage().toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "large-land")
    public void onATabletTheResultListStandsBesideTheDetails() throws Exception {
        login("1001", "12345", "geheim");
        // multiFragmentMode with a position, offset and page size opens the screen with the result
        // list and the details side by side. The large-land qualifier gives it a layout that holds
        // both.
        Intent intent = new Intent().putExtra("titleId", "T1011").putExtra("command", "new")
                .putExtra("multiFragmentMode", true).putExtra("position", 0).putExtra("searchOffset", 0).putExtra("pageSize", 20);
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        android.widget.ListView list = detail.findViewById(R.id.listView);
        TextView title = detail.findViewById(R.id.DetailFragment).findViewById(R.id.titletext);
        waitFor(() -> list.getAdapter() != null && title.getText().length() > 0);
        // The list shows exactly one page, which is the 20 given as pageSize.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Die Geschichte der Hanse", title.getText().toString());

        // another title chosen in the list shows beside it
        shadowOf(list).performItemClick(1);
        waitFor(() -> "Die Drachen von Aurel".equals(title.getText().toString()));

        // reserving takes the title shown beside the list, not the one the screen was opened with
        int i = 0;
        // This finds T1003 by its id in the result page. The loop depends on the title being on
        // this page.
        while (!"T1003".equals(((Title) list.getItemAtPosition(i)).id)) {
            i++;
        }
        list.setSelection(i);
        // setSelection scrolls the list to the row. Idling lays it out before the row's child view
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // The child index is the adapter position minus the first visible position. For example,
        // position 7 with row 5 at the top is child 2.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        waitFor(() -> "Die stille Zeugin".equals(title.getText().toString()));
        detail.findViewById(R.id.lendnowbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.email_edit)).setText("leser@example.org");
        click(ask, DialogInterface.BUTTON_POSITIVE);
        nextDialog(ask);
        // Called with no titles to lend, so it only logs in again. The reserved list read next
        // then reflects the new reservation.
        lendAndRelogin();
        assertEquals("T1003", app.getReservedTitles().get(0).titleId);
    }

    @Test
    public void downloadsTheSampleAndOpensIt() throws Exception {
        login("1001", "12345", "geheim");
        // External storage has to be mounted before the sample is downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Detail detail = open("T1001");
        assertEquals("Leseprobe", ((TextView) detail.findViewById(R.id.samplebutton)).getText().toString());

        detail.findViewById(R.id.samplebutton).performClick();
        // peek leaves the intent in place so that getNextStartedActivity can take it next.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        byte[] pdf = Files.readAllBytes(new File(viewer.getData().getPath()).toPath());
        // ISO-8859-1 maps every byte to one character, so binary PDF data decodes without errors
        // and the header can be checked as text.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
    }
}
