package de.lorbevex.ekz.onleihe.reader.reader.ui.theme;

import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ReaderSettings;

import java.lang.ref.WeakReference;

/**
 * This class manages the color theme by means of different reading modes. It initializes the current theme and returns the custom theme for it.
 */
public class ThemeManager {

    private ReadingMode currentMode;

    /**
     * Enum with the reading modes supported in this application.
     */
    public enum ReadingMode {
        /**
         * getTheme compares numVal with ReaderSettings.getThemeMode(). Renumbering would map
         * stored settings to a different mode.
         */
        OnleiheMode(0), NightMode(1), SepiaMode(2);
        private int numVal;

        ReadingMode(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    private ReadingTheme mCustomTheme = null;
    WeakReference<ReaderMainActivity> activityRef;

    /**
     * Constructor for the class.
     */
    public ThemeManager(ReaderMainActivity activity) {
        // The activity is held weakly, so get() returns null once the activity has been collected.
        this.activityRef = new WeakReference<ReaderMainActivity>(activity);
    }

    /**
     * This function sets the reading mode with the defined color scheme set in the reader mode.
     */
    public void setReadingMode2(ReadingMode mode) {
        // Passing the current mode does nothing: no new theme object is made and applyTheme is not
        // called.
        if (currentMode != mode) {
            currentMode = mode;
            switch (currentMode) {
                case OnleiheMode:
                    mCustomTheme = new OnleiheTheme();
                    break;
                case NightMode:
                    mCustomTheme = new NightTheme();
                    break;
                case SepiaMode:
                    mCustomTheme = new SepiaTheme();
                    break;
                default:
                    Log.e("de.lorbevex.ekz.onleihe", "Error in setReadingMode(): Invalid areader_popup_theme value.");
            }
            // This runs after mCustomTheme is replaced, so the activity receives the new theme.
            activityRef.get().applyTheme(getTheme());
        }
    }

    /**
     * This function returns a custom theme, creating it from the stored theme mode if none is set yet.
     */
    public ReadingTheme getTheme() {
        // The theme is built lazily from the stored setting. Setting currentMode here keeps a
        // later setReadingMode2 call with the same mode from rebuilding. A stored value that
        // matches no numVal leaves null to return.
        if (mCustomTheme == null) {
            int mode = ReaderSettings.getInstance().getReadingThemeStyle();
            if (mode == ReadingMode.OnleiheMode.getNumVal()) {
                currentMode = ReadingMode.OnleiheMode;
                mCustomTheme = new OnleiheTheme();
            } else if (mode == ReadingMode.NightMode.getNumVal()) {
                currentMode = ReadingMode.NightMode;
                mCustomTheme = new NightTheme();
            } else if (mode == ReadingMode.SepiaMode.getNumVal()) {
                currentMode = ReadingMode.SepiaMode;
                mCustomTheme = new SepiaTheme();
            }
        }
        return mCustomTheme;
    }
}
