/*
 * Builds the settings screen from the XML preferences resource, then fills the category keyed
 * "libraries" with one entry per library id stored in the app's shared preferences. After those
 * entries it adds an "add library" entry and, if the user is logged in, a logout entry. Each
 * library's name sits under "libraryname"+id and its user data under "libraryuser"+id as a JSON
 * array of an encrypted user, an encrypted password and a third value. Tapping a library copies
 * that data into the active "userkey", "password" and "agbaccepted" keys and starts an autologin.
 * onAttach must run before onCreate, because onCreate reads app.settings and mActivity.
 */
package de.lorbevex.ekz.onleihe.gui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Crypto;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.SelectLibrary;
import de.lorbevex.ekz.onleihe.gui.preferences.LibraryPreference;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * This Class is for creating the Settings View.
 *
 */
public class PreferencesFragment extends PreferenceFragment {
    // Debug-Tag, um LogCat-Ausgaben filtern zu können
    private static final String TAG = "PreferencesFragment";

    /**
     * Host activity captured in onAttach; the listeners use it as context for broadcasts, dialogs
     * and restarting the screen.
     */
    private Activity mActivity;
    private Intent mActivityIntent;

    /**
     * Broadcast intent built once in onCreate and sent only after the user confirms the logout
     * dialog.
     */
    private Intent logoutFromLibrary;

    /**
     * Set in onAttach; every listener below reads and writes persistent data through app.settings.
     */
    public OnleiheApplication app = null;

    /**
     * Action of the broadcast sent on logout, so other components can react to it.
     */
    public static final String BROADCAST_LOGOUT_FROM_LIBRARY =
            "de.lorbevex.ekz.onleihe.gui.settings.logoutfromlibrary";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mActivityIntent = activity.getIntent();
        app = (OnleiheApplication) mActivity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must be inflated first so the loop below has top-level entries to walk.
        addPreferencesFromResource(R.xml.preferences);

        // Library entries are appended before initSummary runs on the same top-level entry, so
        // initSummary also visits the entries added from code.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            addPreferencesFromCode(getPreferenceScreen().getPreference(i));
            initSummary(getPreferenceScreen().getPreference(i));
        }

        // If building the intent throws, a toast shows the exception class and message, and
        // logoutFromLibrary stays null.
        try {
            logoutFromLibrary = new Intent(BROADCAST_LOGOUT_FROM_LIBRARY);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity,
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless p is the category keyed "libraries". That category gets the stored
     * libraries first, then the add entry, then the logout entry.
     */
    private void addPreferencesFromCode(Preference p) {
        if (p instanceof PreferenceCategory) {
            @SuppressWarnings("deprecation")
            PreferenceCategory pCat = (PreferenceCategory) p;

            // hasKey is checked first so that getKey is never called on a category without a key.
            if (pCat.hasKey() && pCat.getKey().equals("libraries")) {
                @SuppressWarnings("deprecation")
                Set<String> libraries = app.settings.getStringSet("libraries", new HashSet<String>());

                // With no stored ids the loop is skipped, but the add and logout entries below are
                // still offered.
                if (libraries != null && !libraries.isEmpty()) {
                    for (String libId : libraries) {
                        // A missing name leaves the entry's default title, because setTitle is
                        // only called when a name is found.
                        String libraryName = app.settings.getString(
                                "libraryname" + libId, null);
                        String libraryUserString = app.settings.getString(
                                "libraryuser" + libId, "");
                        // Stays null when the stored string is empty, the JSON is invalid or
                        // decryption fails, so the entry then gets a null summary.
                        String user = null;
                        if (libraryUserString != null && !libraryUserString.isEmpty()) {
                            JSONArray libraryUser;
                            try {
                                libraryUser = new JSONArray(libraryUserString);
                                if (libraryUser != null && libraryUser.length() > 0) {
                                    Crypto crypto = Crypto.getInstance();
                                    try {
                                        // Only the decrypted user is kept. The password is
                                        // decrypted and the third element read, but both results
                                        // are discarded. Any failure is swallowed, and a user
                                        // already decrypted is kept: a one-element array yields
                                        // the user before getString(1) throws.
                                        String userCrypted = libraryUser.getString(0);
                                        user = crypto.decrypt(userCrypted);
                                        String passwdCrypted = libraryUser.getString(1);
                                        crypto.decrypt(passwdCrypted);
                                        libraryUser.getString(2);
                                    } catch (Exception e1) {
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // The view listener deletes this library. It removes the name and
                        // user-data keys and the id from the "libraries" set, then restarts the
                        // activity so the list is rebuilt.
                        LibraryPreference pref = new LibraryPreference(
                                mActivity.getApplicationContext(),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The library id is read back from the clicked view's tag,
                                        // not from the enclosing loop variable.
                                        String libId = v.getTag().toString();
                                        @SuppressWarnings("deprecation")
                                        SharedPreferences.Editor editor =
                                                app.settings.edit();

                                        if (app.settings
                                                .contains("libraryuser"
                                                        + libId)) {
                                            editor.remove("libraryuser"
                                                    + libId);
                                        }

                                        if (app.settings
                                                .contains("libraryname"
                                                        + libId)) {
                                            editor.remove("libraryname"
                                                    + libId);
                                        }
                                        // The set is read again at click time so that it reflects
                                        // the stored state, not the state when the screen was
                                        // built.
                                        @SuppressWarnings("deprecation")
                                        Set<String> libraries = app.settings.getStringSet("libraries", new HashSet<String>());
                                        if (libraries.contains(libId)) {
                                            libraries.remove(libId);
                                            editor.putStringSet("libraries", libraries);
                                        }

                                        // commit writes synchronously, so the restarted activity
                                        // reads the updated preferences.
                                        editor.commit();
                                        // Must simulate a reload of
                                        // Activity:
                                        final Intent intent = mActivity.getIntent();
                                        // The transition overrides and the no-animation flag
                                        // around finish and startActivity make the restart look
                                        // like an in-place reload.
                                        mActivity.overridePendingTransition(0, 0);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        mActivity.finish();
                                        mActivity.overridePendingTransition(0, 0);
                                        startActivity(intent);
                                    }
                                });
                        pref.setLayoutResource(R.layout.preference_library);
                        if (libraryName != null) {
                            pref.setTitle(libraryName);
                        }
                        // We save the complete Data (user, pass, agb) String:
                        pref.setKey("libraryuser" + libId);
                        pref.setDefaultValue(libId);
                        pref.setLibId(libId);
                        pref.setSummary(user);
                        // User wants to load another User Data set:
                        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Nothing happens when no data is stored under this key, and the
                                // handler just returns false.
                                String libraryUserString = app.settings.getString(preference.getKey(), "");
                                String userCrypted = null;
                                String passwdCrypted = null;
                                String agb = null;
                                if (libraryUserString != null && !libraryUserString.isEmpty()) {
                                    // Get User, password and AGB-state from preferences
                                    JSONArray libraryUser;
                                    try {
                                        libraryUser = new JSONArray(libraryUserString);
                                        if (libraryUser != null && libraryUser.length() > 0) {
                                            Crypto crypto = Crypto.getInstance();
                                            try {
                                                // The values stay encrypted because they are stored
                                                // encrypted. The decrypt results are discarded, but
                                                // if a read or decrypt throws, every later field
                                                // stays null.
                                                userCrypted = libraryUser.getString(0);
                                                crypto.decrypt(userCrypted);
                                                passwdCrypted = libraryUser.getString(1);
                                                crypto.decrypt(passwdCrypted);
                                                agb = libraryUser.getString(2);
                                            } catch (Exception e) {
                                            }
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                    // A local app shadows the field, taken here from the
                                    // application context.
                                    OnleiheApplication app = (OnleiheApplication) (mActivity.getApplicationContext());

                                    // Cached session data of the previous library is dropped
                                    // before switching.
                                    app.removeData("userHandle");
                                    app.removeData("userName");
                                    app.removeData("lendedTitles");
                                    app.removeData("reservedTitles");

                                    @SuppressWarnings("deprecation")
                                    SharedPreferences.Editor editor = app.settings.edit();
                                    editor.remove("userkey");
                                    editor.remove("password");
                                    editor.remove("lendedTitles");
                                    editor.remove("reservedTitles");

                                    // Null values left by a failed parse clear these keys, because
                                    // a null in putString acts as remove.
                                    editor.putString("userkey", userCrypted);
                                    editor.putString("password", passwdCrypted);
                                    editor.putString("agbaccepted", agb);
                                    editor.commit();
                                    // Switches the active library to the id stripped from the key.
                                    app.updateLibrary(preference.getKey()
                                            .replace("libraryuser", ""),
                                            null);

                                    // Pause a running audio playback:
                                    if (app.isAudioServiceRunning) {
                                        // A running audio player is told to pause by a broadcast
                                        // carrying the command "pause".
                                        Intent playerControlIntent = new Intent(
                                                "de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol");
                                        playerControlIntent.putExtra(
                                                "command",
                                                "pause");
                                        mActivity.sendBroadcast(playerControlIntent);
                                    }
                                    // Autologin is enabled explicitly before trying it, so the
                                    // switch logs in with the newly copied credentials.
                                    Util.autoLoginAllowed = true;
                                    Util.tryAutologin(mActivity);
                                }
                                // Returning false leaves the default click handling of the
                                // preference in place.
                                return false;
                            }
                        });
                        // The active library gets a checked icon and cannot be deleted.
                        if (libId.equals(
                                app.getLibraryId())) {
                            pref.setIcon(android.R.drawable.checkbox_on_background);
                            pref.disableDelete();
                        }
                        pCat.addPreference(pref);
                    }
                }

                // Add new Library - not more than 5 allowed:
                if (pCat.getPreferenceCount() < 5) {
                    // The count covers everything already in the category, so the add entry
                    // appears only while fewer than five entries are present.
                    Preference newLib = new Preference(
                            mActivity.getApplicationContext());
                    newLib.setLayoutResource(R.layout.preference_addnewlibrary);
                    newLib.setTitle(getString(R.string.pref_libraries_add_title));
                    newLib.setSummary(getString(R.string.pref_libraries_add_summary));
                    newLib.setIcon(android.R.drawable.ic_input_add);
                    newLib.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Active credentials and cached lists are cleared before choosing a
                            // new library. The stored per-library entries are kept.
                            @SuppressWarnings("deprecation")
                            SharedPreferences.Editor editor = app.settings.edit();
                            editor.remove("userkey");
                            editor.remove("password");
                            editor.remove("lendedTitles");
                            editor.remove("reservedTitles");
                            editor.commit();
                            app.removeData("userHandle");
                            app.removeData("userName");
                            app.removeData("lendedTitles");
                            app.removeData("reservedTitles");
                            // Go to SelectLibrary Activity
                            Intent intent = new Intent(mActivity,
                                    SelectLibrary.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);

                            return false;
                        }
                    });
                    pCat.addPreference(newLib);
                }

                // Only show "logout from library" if we are really logged in:
                if (app.isLoggedIn()) {
                    // Whether the user is logged in is checked once, when the screen is built.
                    Preference logoutLib = new Preference(
                            mActivity.getApplicationContext());
                    logoutLib.setLayoutResource(R.layout.preference_logoutlibrary);
                    logoutLib.setTitle(getString(R.string.pref_libraries_logout_title));
                    logoutLib.setIcon(android.R.drawable.ic_delete);
                    logoutLib.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            // "Yes" sends the logout broadcast and then calls Util.logout. "No"
                            // only closes the dialog.
                            new AlertDialog.Builder(mActivity)
                                    .setMessage(
                                            getString(R.string.logout_confirm))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int id) {
                                                    mActivity.sendBroadcast(logoutFromLibrary);
                                                    Util.logout(mActivity);
                                                }
                                            }
                                    )
                                    .setNegativeButton(getString(R.string.no),
                                            null
                                    )
                                    .show();
                            return false;
                        }
                    });
                    pCat.addPreference(logoutLib);
                }
            }
        }
    }

    /**
     * Walks categories recursively and updates the summary of each leaf preference.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            @SuppressWarnings("deprecation")
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Only EditTextPreference summaries are set, to their current text. All other preference types
     * keep their summary.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
    }
}
