/*
 * Base of the reading themes: it holds string-keyed maps of hex color strings and drawable ids,
 * which subclasses fill in initColors and initIcons. The getters call those hooks before every
 * lookup. Here the hooks do nothing, applyStyles does nothing and bitmaps pass through unchanged.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui.theme;

import android.graphics.Bitmap;

import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;

import java.util.HashMap;
import java.util.Map;

public class ReadingTheme {

    protected Map<String, String> colors = new HashMap();
    protected Map<String, Integer> icons = new HashMap();

    /**
     * Reads digits most significant first, so eight digits wrap into a signed int with the first
     * pair as alpha: "ff000000" gives 0xFF000000, while six digits leave alpha 0.
     */
    public static int parseHex(String value) {
        char[] sourceChars = value.toUpperCase().toCharArray();
        int result = 0;
        String hexDigits = "0123456789ABCDEF";

        for (int i = 0; i < sourceChars.length; i++) {
            result = result * 16 + hexDigits.indexOf(sourceChars[i]);
        }
        return result;
    }

    public enum IconKey {
        BOOKMARK_UNSEL, BRIGHTNESS_DOWN, BRIGHTNESS_UP, FONT, FONT_UP, FONT_DOWN, SEARCH, THUMB, MARGIN_SMALL, MARGIN_MEDIUM, MARGIN_LARGE, TEXT, THEME
    }

    public enum ColorKey {
        //Popup and Media box color
        MEDIA, ALARM, BOOKMARK, BRIGHTNESS, FONT, SEARCH,
        //Seekbar colors
        SEEKBAR_PROGRESS, SEEKBAR_BACKGROUND,
        //Navigationbar colors
        NAVIGATIONBAR,
        POPUPS,
        //Reading mode icon color
        MODECOLOR,
        //AlertDialog TextColor
        TEXTCOLOR,
        //WebView text color
        FOREGROUNDCOLOR,
        BACKGROUNDCOLOR, SELECTIONCOLOR, HIGHLIGHTCOLOR
    }

    /**
     * A key the subclass never put yields null, which throws when unboxed to int.
     */
    public int getIcon(IconKey key) {
        initIcons();
        return icons.get(key.toString());
    }

    /**
     * A missing key gives null, and parseHex then throws on toUpperCase.
     */
    public int getColor(ColorKey key) {
        initColors();
        return parseHex(colors.get(key.toString()));
    }

    public String getColorHex(ColorKey key) {
        initColors();
        return colors.get(key.toString());
    }

    protected void initColors() {
    }

    protected void initIcons() {
    }

    public void applyStyles(ReaderBase rb, String fgColor, String bgColor) {
        return;
    }

    public Bitmap transformBitmap(Bitmap drawable) {
        return drawable;
    }

}
