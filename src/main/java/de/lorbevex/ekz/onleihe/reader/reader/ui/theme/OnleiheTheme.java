package de.lorbevex.ekz.onleihe.reader.reader.ui.theme;

import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;

/**
 * This class extends the ReadingTheme class, as another type of onleihe reading mode. All of the required colors, icons and styling functions for the onleihe mode have been set in this class.
 */
class OnleiheTheme extends ReadingTheme {

    @Override
    protected void initColors() {
        // Values are hex digits without "#". Six-digit values such as "fcf8f0" parse with alpha 0.
        // No FOREGROUNDCOLOR entry is put, so getColorHex returns null for it and getColor throws.
        super.initColors();
        colors.put(ColorKey.MEDIA.toString(), "00a79d");   // SDK functionality color
        colors.put(ColorKey.ALARM.toString(), "00a79d");
        colors.put(ColorKey.BOOKMARK.toString(), "00a79d");
        colors.put(ColorKey.BRIGHTNESS.toString(), "00a79d");
        colors.put(ColorKey.FONT.toString(), "00a79d");
        colors.put(ColorKey.SEARCH.toString(), "00a79d");
        colors.put(ColorKey.SEEKBAR_PROGRESS.toString(), "ff006eba");// seekbar inside color
        colors.put(ColorKey.SEEKBAR_BACKGROUND.toString(), "4C000000");// seekbar background
        colors.put(ColorKey.NAVIGATIONBAR.toString(), "fcf8f0");// Navbar colors
        colors.put(ColorKey.POPUPS.toString(), "ff320a10");// Popup colors


        colors.put(ColorKey.MODECOLOR.toString(), "ffffff");//reading mode icons color in menubar

        colors.put(ColorKey.TEXTCOLOR.toString(), "ff000000");//textcolor on the alertdialog
        colors.put(ColorKey.BACKGROUNDCOLOR.toString(), "ffffffff");
        colors.put(ColorKey.SELECTIONCOLOR.toString(), "26000000");
        colors.put(ColorKey.HIGHLIGHTCOLOR.toString(), "FFFFFF00");


    }

    /**
     * Function to store the drawables for their used actions in the reader in the icon dictionary and set with a key.
     */
    @Override
    protected void initIcons() {
        // Every IconKey gets an entry, so getIcon never unboxes null for this theme.
        super.initIcons();
        icons.put(IconKey.BOOKMARK_UNSEL.toString(), R.drawable.rmsdk__ic_mark);
        icons.put(IconKey.BRIGHTNESS_DOWN.toString(), R.drawable.rmsdk__icon_brightness_decrease_lt);
        icons.put(IconKey.BRIGHTNESS_UP.toString(), R.drawable.rmsdk__icon_brightness_increase_lt);
        icons.put(IconKey.FONT.toString(), R.drawable.rmsdk__icon_text_lt);
        icons.put(IconKey.MARGIN_LARGE.toString(), R.drawable.rmsdk__icon_margin_01_dk);
        icons.put(IconKey.MARGIN_MEDIUM.toString(), R.drawable.rmsdk__icon_margin_02_dk);
        icons.put(IconKey.MARGIN_SMALL.toString(), R.drawable.rmsdk__icon_margin_03_dk);
        icons.put(IconKey.THUMB.toString(), R.drawable.rmsdk__icon_scrubber);
        icons.put(IconKey.TEXT.toString(), R.drawable.rmsdk__newicon_textd);
        icons.put(IconKey.THEME.toString(), R.drawable.rmsdk__newicon_brightnessd);
        icons.put(IconKey.SEARCH.toString(), R.drawable.rmsdk__ic_magnifier);
        icons.put(IconKey.FONT_DOWN.toString(), R.drawable.rmsdk__newicon_text_decrease);
        icons.put(IconKey.FONT_UP.toString(), R.drawable.rmsdk__icon_text_lt);

    }

    /**
     * Function to apply the given background and text colors to the reading webview.
     */
    @Override
    public void applyStyles(ReaderBase rb, String bgColor, String fgColor) {
        // The base applyStyles does nothing.
        super.applyStyles(rb, fgColor, bgColor);
        try {
            // A content view that is not a WebView throws here. The catch drops it and leaves the
            // page unstyled.
            WebView readingWebview = (WebView) rb.getContentView();
            if (readingWebview != null) {
                String color = "";
                // A null colour leaves an empty value, not "#null".
                if (bgColor != null) {
                    color = new String("#" + bgColor);
                }
                String bgColorbackup = "";
                if (fgColor != null) {
                    bgColorbackup = new String("#" + fgColor);
                }
                // bgColor goes to backgroundColor and fgColor goes to color, each prefixed with
                // "#". The values sit inside a single-quoted JSON literal, so they must be plain
                // hex digits.
                String jsSetBackgroundColor = new String("ReadiumSDK.reader.setBookStyles(JSON.parse('[{\"selector\": \"body\", \"declarations\": { \"backgroundColor\": \""
                        + color + "\", \"color\": \"" + bgColorbackup + "\"}}]'))");

                String javascript = new String("javascript:(function(){" + jsSetBackgroundColor + "})()");
                readingWebview.loadUrl(javascript);
            }
        } catch (Exception e) {
        }
    }

}
