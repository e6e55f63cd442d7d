/*
 * Activity that places the PreferencesFragment directly in the window's content view, with no
 * layout of its own.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.os.Bundle;

import de.lorbevex.ekz.onleihe.gui.fragment.PreferencesFragment;

/**
 * Einstellungen: die gespeicherten Büchereien und die Optionen aus
 * xml/preferences, im PreferencesFragment.
 */
public class Preferences extends BaseActivity {

	public static final String TAG = "Preferences";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation. After a recreation the FragmentManager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PreferencesFragment(), PreferencesFragment.class.getName())
					.commit();
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}
}
