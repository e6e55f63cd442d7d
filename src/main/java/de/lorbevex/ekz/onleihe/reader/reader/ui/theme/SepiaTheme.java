package de.lorbevex.ekz.onleihe.reader.reader.ui.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;

/**
 * This class extends the ReadingTheme class, as another type of onleihe reading mode. All of the required colors, icons and styling functions for the sepia mode have been set in this class.
 */
class SepiaTheme extends ReadingTheme {

    @Override
    protected void initColors() {
        // Values are hex digits without "#". BACKGROUNDCOLOR matches the multiplier used in
        // transformBitmap. No FOREGROUNDCOLOR entry is put, so getColorHex returns null for it and
        // getColor throws.
        super.initColors();
        colors.put(ColorKey.MEDIA.toString(), "00a79d");   // SDK functionality color
        colors.put(ColorKey.ALARM.toString(), "00a79d");
        colors.put(ColorKey.BOOKMARK.toString(), "00a79d");
        colors.put(ColorKey.BRIGHTNESS.toString(), "00a79d");
        colors.put(ColorKey.FONT.toString(), "00a79d");
        colors.put(ColorKey.SEARCH.toString(), "00a79d");

        colors.put(ColorKey.SEEKBAR_PROGRESS.toString(), "ff006eba");// seekbar inside color
        colors.put(ColorKey.SEEKBAR_BACKGROUND.toString(), "4C000000");// seekbar background
        colors.put(ColorKey.NAVIGATIONBAR.toString(), "00a79d");        // Navbar colors
        colors.put(ColorKey.POPUPS.toString(), "ff320a10");// Popup colors

        colors.put(ColorKey.MODECOLOR.toString(), "00a79d");

        colors.put(ColorKey.BACKGROUNDCOLOR.toString(), "e5e1cc");
        colors.put(ColorKey.TEXTCOLOR.toString(), "ff000000");
        colors.put(ColorKey.SELECTIONCOLOR.toString(), "ff0000ff");
        colors.put(ColorKey.HIGHLIGHTCOLOR.toString(), "ffff00");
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
        icons.put(IconKey.FONT.toString(), R.drawable.rmsdk__icon_text_dk);
        icons.put(IconKey.MARGIN_LARGE.toString(), R.drawable.rmsdk__icon_margin_01_dk);
        icons.put(IconKey.MARGIN_MEDIUM.toString(), R.drawable.rmsdk__icon_margin_02_dk);
        icons.put(IconKey.MARGIN_SMALL.toString(), R.drawable.rmsdk__icon_margin_03_dk);
        icons.put(IconKey.THUMB.toString(), R.drawable.rmsdk__icon_scrubber);
        icons.put(IconKey.THEME.toString(), R.drawable.rmsdk__newicon_brightnessd);
        icons.put(IconKey.TEXT.toString(), R.drawable.rmsdk__newicon_textd);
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
            // A content view that is not a WebView throws here. The catch drops it and any other
            // exception, leaving the page unstyled.
            WebView readingWebview = (WebView) rb.getContentView();
            if (readingWebview != null) {
                String color = "";
                // A null colour leaves an empty value in the declaration.
                if (bgColor != null) {
                    color = new String("#" + bgColor);
                }
                String bgColorbackup = "";
                if (fgColor != null) {
                    bgColorbackup = new String("#" + fgColor);
                }
                // bgColor goes to backgroundColor and fgColor goes to color. For example, "e5e1cc"
                // and "000000" become "#e5e1cc" and "#000000". Only plain hex digits keep the JSON
                // literal valid.
                String jsSetBackgroundColor = new String("ReadiumSDK.reader.setBookStyles(JSON.parse('[{\"selector\": \"body\", \"declarations\": { \"backgroundColor\": \""
                        + color + "\", \"color\": \"" + bgColorbackup + "\"}}]'))");

                String javascript = new String("javascript:(function(){" + jsSetBackgroundColor + "})()");
                readingWebview.loadUrl(javascript);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tints the bitmap with the sepia background color.
     */
    @Override
    public Bitmap transformBitmap(Bitmap sourceBitmap) {
        // The copy is a mutable bitmap of the same size as the source, so the canvas can draw on it.
        Bitmap grayscaleBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Each channel is multiplied by its byte of the multiplier over 255, then 0x000001 is
        // added, which adds 1 to blue. White (255,255,255) becomes (229,225,205).
        ColorFilter filter = new LightingColorFilter(0xe5e1cc, 1);
        paint.setColorFilter(filter);
        Canvas myCanvas = new Canvas(grayscaleBitmap);
        myCanvas.drawBitmap(sourceBitmap, 0, 0, paint);
        return grayscaleBitmap;
    }

}
