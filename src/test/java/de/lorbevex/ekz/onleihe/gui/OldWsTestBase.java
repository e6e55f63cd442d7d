package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import oldws.OldWebService;

/**
 * The old screens against their web service replacement on this machine (the port of the ws_url setting).
 */
public abstract class OldWsTestBase {

    protected OldWebService ws;
    protected OnleiheApplication app;

    @Before
    public void startWebService() {
        ws = OldWebService.start(8090);
        app = (OnleiheApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopWebService() {
        ws.stop();
    }

    /**
     * Runs the main looper until the condition holds; the web service calls run on AsyncTask threads. The
     * looper clock moves on meanwhile, faster than the real time waited (some background tasks wait on the clock).
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lends titles for the logged-in patron, then logs in again so the app holds the new lists. */
    protected void lendAndRelogin(String... titleIdAndMediaType) throws Exception {
        WSClientAsyncTask ws = new WSClientAsyncTask(app);
        String handle = (String) app.getData("userHandle");
        for (int i = 0; i < titleIdAndMediaType.length; i += 2) {
            ws.lendTitle(app.getLibraryId(), titleIdAndMediaType[i], handle, titleIdAndMediaType[i + 1]);
        }
        app.putData("userHandle", ws.login(app.getLibraryId(), (String) app.getData("userName"), "geheim"));
    }

    /** Logs in through the Login screen, as a patron does. */
    protected void login(String libId, String user, String password) {
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("libId", libId)).setup().get();
        waitFor(() -> app.getLibrary() != null && libId.equals(app.getLibrary().id));
        app.removeData("userHandle");
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(app::isLoggedIn);
        // the screens the login opened are not part of what a test looks at
        shadowOf(app).clearNextStartedActivities();
    }
}
