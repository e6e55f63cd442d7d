/*
 * Covers the two-step entry into the app: choosing a library from the list, then logging in. One
 * test walks through both screens and checks that the library id, the encrypted user key and the
 * list of known libraries are stored in settings, and that the start screen follows. The other
 * gives a wrong password and expects the login error dialog with no session.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends OldWsTestBase {

    @Test
    public void choosingALibraryAndLoggingInStoresTheLibrary() throws Exception {
        SelectLibrary select = Robolectric.buildActivity(SelectLibrary.class).setup().get();
        ListView list = select.findViewById(android.R.id.list);
        // The library list is filled asynchronously. The two-entry count comes from the test
        // service.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Gemeindebücherei Beispielhausen", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(0);
        Intent toLogin = shadowOf(select).getNextStartedActivity();
        // Only the chosen library's id is passed to the login screen.
        assertEquals("1001", toLogin.getStringExtra("libId"));

        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        // The login screen loads the library from the id before the form is filled.
        waitFor(() -> app.getLibrary() != null);
        ((EditText) login.findViewById(R.id.login_username)).setText("12345");
        ((EditText) login.findViewById(R.id.login_password)).setText("geheim");
        login.findViewById(R.id.login_button).performClick();
        waitFor(app::isLoggedIn);

        assertEquals("1001", app.getLibraryId());
        // The user number is stored encrypted under userkey, and decrypting it gives the entered
        // value back.
        assertEquals("12345", Crypto.getInstance().decrypt(app.settings.getString("userkey", "")));
        Set<String> stored = app.settings.getStringSet("libraries", null);
        assertTrue(stored.contains("1001"));
        // A successful login goes on to the Start screen.
        assertEquals(Start.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // The library list is skipped here, and the login screen is given the library id directly.
        Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("libId", "1001")).setup().get();
        waitFor(() -> app.getLibrary() != null);
        ((EditText) login.findViewById(R.id.login_username)).setText("12345");
        ((EditText) login.findViewById(R.id.login_password)).setText("falsch");
        login.findViewById(R.id.login_button).performClick();
        // Any alert dialog ends the wait. The message is then checked to be the login error.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertFalse(app.isLoggedIn());
        assertEquals(login.getString(R.string.loginerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
