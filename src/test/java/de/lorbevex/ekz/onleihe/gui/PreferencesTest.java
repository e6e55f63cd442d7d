/*
 * Drives the Preferences screen after logging in at two libraries through the Login screen, and
 * checks its "libraries" category. Clicking a stored library's row starts Login with that
 * library's stored patron and the autoLogin extra. Removing a library goes through the delete icon
 * on its row, which the active library's row hides. Each test logs in at 1001 first and 1002
 * second, so 1002 is the active library and 1001 the other one.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;

import de.lorbevex.ekz.onleihe.gui.fragment.PreferencesFragment;
import de.lorbevex.ekz.onleihe.gui.preferences.LibraryPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends OldWsTestBase {

    /**
     * Each call builds and sets up a new Preferences activity, so the category shows the settings
     * as they stand after the logins. The fragment is found by its class name, which serves as its
     * tag.
     */
    private PreferenceCategory libraries() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferencesFragment fragment = (PreferencesFragment) screen.getFragmentManager().findFragmentByTag(PreferencesFragment.class.getName());
        return (PreferenceCategory) fragment.findPreference("libraries");
    }

    @Test
    public void listsTheStoredLibrariesAndSwitchesBetweenThem() {
        // Both logins store their library and patron in the settings; the order decides which
        // library stays active when the test starts.
        login("1001", "12345", "geheim");
        login("1002", "777", "test");

        PreferenceCategory libraries = libraries();
        // both libraries, "add" and "log out"
        assertEquals(4, libraries.getPreferenceCount());
        // Row keys are "libraryuser" followed by the library id; the title is the library's name
        // and the summary is its stored user name.
        Preference musterstadt = libraries.findPreference("libraryuser1001");
        assertEquals("Stadtbücherei Musterstadt", musterstadt.getTitle().toString());
        assertEquals("12345", musterstadt.getSummary().toString());

        // choosing the other library logs in there with its stored patron
        musterstadt.getOnPreferenceClickListener().onPreferenceClick(musterstadt);
        // The click only starts Login and logs the app out; Robolectric does not run started
        // activities, so the test builds Login itself from this intent.
        Intent autoLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), autoLogin.getComponent().getClassName());
        assertEquals("true", autoLogin.getStringExtra("autoLogin"));
        assertFalse(app.isLoggedIn());

        // Built from the captured intent, Login logs in with the patron stored for 1001 and needs
        // no typed password.
        Robolectric.buildActivity(Login.class, autoLogin).setup();
        waitFor(() -> app.isLoggedIn());
        assertEquals("1001", app.getLibraryId());
        assertEquals("12345", app.getData("userName"));
    }

    @Test
    public void aStoredLibraryCanBeRemovedButNotTheActiveOne() {
        login("1001", "12345", "geheim");
        login("1002", "777", "test");

        PreferenceCategory libraries = libraries();
        LibraryPreference active = (LibraryPreference) libraries.findPreference("libraryuser1002");
        // The row view is taken straight from the preference's getView, as no list hosts it here;
        // the active library's delete icon must be GONE.
        View activeRow = active.getView(null, null);
        assertEquals(View.GONE, activeRow.findViewById(de.lorbevex.ekz.onleihe.R.id.icon_delete).getVisibility());

        LibraryPreference other = (LibraryPreference) libraries.findPreference("libraryuser1001");
        other.getView(null, null).findViewById(de.lorbevex.ekz.onleihe.R.id.icon_delete).performClick();
        // Removal takes the id out of the "libraries" string set and drops the "libraryuser1001"
        // entry, while 1002 stays stored.
        assertFalse(app.settings.getStringSet("libraries", null).contains("1001"));
        assertTrue(app.settings.getStringSet("libraries", null).contains("1002"));
        assertNull(app.settings.getString("libraryuser1001", null));
    }
}
