/*
 * Tests WSClientAsyncTask against a local old web service started on port 8090 before each test
 * and stopped after it. Commands go either through run(), which calls doInBackground on the test
 * thread with a ResultReceiver, or through the client's direct methods. Result codes and the
 * EXTRA_TEXT reason codes are checked as the screens would read them.
 */
package de.lorbevex.ekz.onleihe.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.model.Title;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oldws.OldWebService;

/** The old web service client's rules: paging, filters, refusals and their codes. */
@RunWith(RobolectricTestRunner.class)
public class WSClientAsyncTaskTest {

    private OldWebService ws;
    private OnleiheApplication app;
    private WSClientAsyncTask client;

    @Before
    public void setUp() {
        // A new service per test, so a test that stops or restarts it affects no other test.
        ws = OldWebService.start(8090);
        app = (OnleiheApplication) RuntimeEnvironment.getApplication();
        client = new WSClientAsyncTask(app);
    }

    @After
    public void tearDown() {
        ws.stop();
    }

    /** Runs one command as the screens do and returns what the task reported last. */
    private Bundle run(Intent intent) {
        final List<Bundle> results = new ArrayList<Bundle>();
        // With a null handler, a ResultReceiver calls onReceiveResult on the sending thread. Every
        // report is therefore in the list before doInBackground returns.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The copy lets the code be added without changing the sender's bundle.
                Bundle copy = new Bundle(resultData);
                copy.putInt("code", resultCode);
                results.add(copy);
            }
        });
        new WSClientAsyncTask(app).doInBackground(new Object[]{intent, app});
        // Only the last report counts. This throws if the task reported nothing.
        return results.get(results.size() - 1);
    }

    @Test
    public void aListIsPagedByOffsetWithTotalAndNextOffset() {
        Bundle second = run(new Intent().putExtra("command", "getNewAddedTitles").putExtra("libId", "1001")
                .putExtra("offset", 20).putExtra("pageSize", 20).putExtra("DISABLEFILTER", true));
        assertEquals(2, second.getInt("code"));
        assertEquals("26", second.getString("total"));
        assertEquals("26", second.getString("nextOffset"));
        // With 26 titles in total, offset 20 and page size 20 leave 6. The next offset is 20 + 6 =
        // 26, which equals the total, so there is no further page.
        assertEquals(6, second.getParcelableArrayList("result").size());
    }

    @Test
    public void theMediaTypeFilterNarrowsTheList() {
        // With every other media type turned off, only audio titles remain, and there are 4 of
        // them.
        app.eBooksEpub = false;
        app.eBooksPdf = false;
        app.eMagazine = false;
        app.eMusic = false;
        ArrayList<Title> audio = client.getNewAddedTitles("1001", 0, 20, false);
        assertEquals(4, audio.size());
        for (Title t : audio) {
            assertTrue(t.isAudio());
        }
    }

    @Test
    public void aWrongPasswordGivesNoHandleAndLoginFailedCode() {
        Bundle result = run(new Intent().putExtra("command", "login").putExtra("libId", "1001")
                .putExtra("username", "12345").putExtra("password", "falsch"));
        // Code 3 marks a failure, and its EXTRA_TEXT gives the reason code, here "2".
        assertEquals(3, result.getInt("code"));
        assertEquals("2", result.getString(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnreachableServiceFailsLendingAndReservationWithItsCode() {
        // The service is stopped before the calls, so no connection can be made and both commands
        // report reason "99".
        ws.stop();
        Bundle lend = run(new Intent().putExtra("command", "lendTitle").putExtra("libId", "1001")
                .putExtra("titleId", "T1001").putExtra("userHandle", "h"));
        assertEquals(3, lend.getInt("code"));
        assertEquals("99", lend.getString(Intent.EXTRA_TEXT));
        Bundle reserve = run(new Intent().putExtra("command", "reserveTitle").putExtra("libId", "1001")
                .putExtra("titleId", "T1001").putExtra("userHandle", "h").putExtra("email", "leser@example.org"));
        assertEquals(3, reserve.getInt("code"));
        assertEquals("99", reserve.getString(Intent.EXTRA_TEXT));
    }

    @Test
    public void aServiceRefusingTheAppsCredentialsYieldsNoLibraries() throws Exception {
        ws.stop();
        File data = File.createTempFile("oldws", ".xml");
        String xml = new String(Files.readAllBytes(new File("stubs/oldws/data.xml").toPath()), "UTF-8");
        // The service is restarted on a copy of its data whose password attribute no longer
        // matches the app's, so the service refuses the app. The client then returns an empty
        // library list and no title.
        Files.write(data.toPath(), xml.replace("password=\"app-secret\"", "password=\"other\"").getBytes("UTF-8"));
        ws = OldWebService.start(8090, data);

        assertTrue(client.getLibraryList().isEmpty());
        assertNull(client.getTitle("1001", "T1001"));
    }
}
