/*
 * Keeps reader preferences, namely the default activated user and the reading-mode theme number,
 * in a private SharedPreferences file behind a lazily created singleton. The constructor opens the
 * file through ReaderMainActivity.getContext and writes a version entry.
 */
package de.lorbevex.ekz.onleihe.reader;

import android.content.Context;
import android.content.SharedPreferences;

import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager;

public class ReaderSettings {

	private static ReaderSettings instance;

	private SharedPreferences preferences = null;

	/**
	 * Needs the JNI bridge to hold an application context; PrefsVersion is rewritten on each
	 * construction.
	 */
	ReaderSettings() {
		this.preferences =
				ReaderMainActivity.getContext()
				.getSharedPreferences(
						"com.adobe.reader.preferences",
						Context
						.MODE_PRIVATE);
		this.putString("PrefsVersion", "1.0");
	}

	public static ReaderSettings getInstance() {
		if (ReaderSettings.instance == null) {
			ReaderSettings.instance = new ReaderSettings();
		}

		return ReaderSettings.instance;
	}

	private void putString(final String key, final String value) {
		final SharedPreferences.Editor editPrefs = this.preferences.edit();
		editPrefs.putString(key, value);
		// apply writes to disk asynchronously, but reads see the value at once.
		editPrefs.apply();
	}

	private void putInt(final String key, final int value) {
		final SharedPreferences.Editor editPrefs = this.preferences.edit();
		editPrefs.putInt(key, value);
		editPrefs.apply();
	}

	public void setDefaultActivatedUser(final String string) {
		this.putString("RunningStatusDefaultActivatedUser", string);
	}

	public String getDefaultActivatedUser() {
		return this.preferences.getString(
				"RunningStatusDefaultActivatedUser", null);
	}

	public void setReadingThemeStyle(final ThemeManager.ReadingMode htmlTheme) {
		this.putInt("ReadingModeTheme", htmlTheme.getNumVal());
	}

	public int getReadingThemeStyle() {
		// Returns 0 when no reading mode has been stored.
		return this.preferences.getInt("ReadingModeTheme", 0);
	}

}
