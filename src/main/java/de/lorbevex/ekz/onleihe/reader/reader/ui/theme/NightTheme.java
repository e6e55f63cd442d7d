/*
 * Supplies the night reading theme by filling the inherited color and icon maps with dark values,
 * inverting bitmap colors and pushing body colors into the reader's web view as a script.
 * ReadingTheme's getters call initColors or initIcons before every lookup, so these maps are
 * filled lazily and refilled on each access. applyStyles uses only the colors passed in, not the
 * maps.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;

/**
 * The night mode reading mode class includes the color, icons and style for the night mode.
 */
public class NightTheme extends ReadingTheme {

    @Override
    protected void initColors() {
        // The base hook puts nothing, so every color here comes from the puts below, and a later
        // put for the same key overwrites an earlier one.
        super.initColors();
        colors.put(ColorKey.MEDIA.toString(), "e58f8f");
        colors.put(ColorKey.ALARM.toString(), "e58f8f");
        colors.put(ColorKey.BOOKMARK.toString(), "e58f8f");
        colors.put(ColorKey.BRIGHTNESS.toString(), "e58f8f");
        colors.put(ColorKey.FONT.toString(), "e58f8f");
        colors.put(ColorKey.SEARCH.toString(), "e58f8f");
        // Eight-digit values put alpha first, so after ReadingTheme.parseHex "4Cffffff" becomes
        // 0x4CFFFFFF, white at alpha 0x4C; six-digit values get alpha 0.
        colors.put(ColorKey.SEEKBAR_PROGRESS.toString(), "ff006eba");// seekbar inside color
        colors.put(ColorKey.SEEKBAR_BACKGROUND.toString(), "4Cffffff");// seekbar background
        colors.put(ColorKey.NAVIGATIONBAR.toString(), "ff2f3534");// navbar color
        colors.put(ColorKey.POPUPS.toString(), "ff320a10");// Popup colors

        colors.put(ColorKey.MODECOLOR.toString(), "000000");

        colors.put(ColorKey.TEXTCOLOR.toString(), "ffffffff");
        colors.put(ColorKey.BACKGROUNDCOLOR.toString(), "000000");
        colors.put(ColorKey.FOREGROUNDCOLOR.toString(), "ffffff");
        colors.put(ColorKey.SELECTIONCOLOR.toString(), "66ffffff");
        colors.put(ColorKey.HIGHLIGHTCOLOR.toString(), "ffff00");

    }


    /**
     * Returns a copy of the bitmap with its RGB channels inverted; alpha is kept.
     */
    @Override
    public Bitmap transformBitmap(Bitmap sourceBitmap) {
        // Each RGB output is 255 minus the input and alpha is copied, so pixel (200, 50, 0)
        // becomes (55, 205, 255).
        float[] colorTransform = {
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f};

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(new ColorMatrix(colorTransform));
        // A new mutable ARGB_8888 bitmap of the source's size is the canvas target, so the source
        // bitmap is only read.
        Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint();

        paint.setColorFilter( colorFilter );
        // The paint's filter is applied while drawing, which writes the inverted pixels into the
        // new bitmap.
        canvas.drawBitmap( sourceBitmap, 0, 0, paint );

        return bitmap;
    }

    /**
     * Function to store the drawables for their used actions in the reader in the icon dictionary and set with a key.
     */
    @Override
    protected void initIcons() {
        // FONT, TEXT and FONT_UP all map to the same drawable.
        super.initIcons();
        icons.put(IconKey.BOOKMARK_UNSEL.toString(), R.drawable.rmsdk__ic_mark);
        icons.put(IconKey.BRIGHTNESS_DOWN.toString(), R.drawable.rmsdk__icon_brightness_decrease_lt);
        icons.put(IconKey.BRIGHTNESS_UP.toString(), R.drawable.rmsdk__icon_brightness_increase_lt);
        icons.put(IconKey.FONT.toString(), R.drawable.rmsdk__icon_text_lt);
        icons.put(IconKey.MARGIN_LARGE.toString(), R.drawable.rmsdk__icon_margin_01_lt);
        icons.put(IconKey.MARGIN_MEDIUM.toString(), R.drawable.rmsdk__icon_margin_02_lt);
        icons.put(IconKey.MARGIN_SMALL.toString(), R.drawable.rmsdk__icon_margin_03_lt);
        icons.put(IconKey.THUMB.toString(), R.drawable.rmsdk__icon_scrubber);
        icons.put(IconKey.TEXT.toString(), R.drawable.rmsdk__icon_text_lt);
        icons.put(IconKey.THEME.toString(), R.drawable.rmsdk__icon_brightness_decrease_lt);
        icons.put(IconKey.SEARCH.toString(), R.drawable.rmsdk__ic_magnifier);
        icons.put(IconKey.FONT_DOWN.toString(), R.drawable.rmsdk__newicon_text_decrease);
        icons.put(IconKey.FONT_UP.toString(), R.drawable.rmsdk__icon_text_lt);

    }

    /**
     * Function to apply the given background and text colors to the reading webview.
     */
    @Override
    public void applyStyles(ReaderBase rb, String bgColor, String fgColor) {
        super.applyStyles(rb, fgColor, bgColor);
        try {
            // A failed cast or any other exception ends in the empty catch, so styling is just
            // skipped.
            WebView readingWebview = (WebView) rb.getContentView();
            if (readingWebview != null) {
                // A null color leaves an empty string in the script rather than "#null".
                String color = "";
                if (bgColor != null) {
                    color = new String("#" + bgColor);
                }
                String bgColorbackup = "";
                if (fgColor != null) {
                    bgColorbackup = new String("#" + fgColor);
                }
                // For bgColor "000000" and fgColor "ffffff" this builds setBookStyles for selector
                // body with backgroundColor "#000000" and color "#ffffff".
                String jsSetBackgroundColor = new String("ReadiumSDK.reader.setBookStyles(JSON.parse('[{\"selector\": \"body\", \"declarations\": { \"backgroundColor\": \""
                        + color + "\", \"color\": \"" + bgColorbackup + "\"}}]'))");

                String javascript = new String("javascript:(function(){" + jsSetBackgroundColor + "})()");
                // A javascript: URL runs the wrapped function in the page already loaded instead
                // of navigating away.
                readingWebview.loadUrl(javascript);
            }
        } catch (Exception e) {
        }
    }

}
