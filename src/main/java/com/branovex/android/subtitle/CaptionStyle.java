package com.branovex.android.subtitle;

import android.graphics.Typeface;

/**
 * The static defaults are process-wide and mutable; a new instance does not take them, its ints
 * start at 0 and its typeface at null.
 */
public class CaptionStyle {


    /**
     * The font scale to apply to caption text.
     * <p>
     * The default value is 1.0.
     */
    public static float textScale = 1f;

    /**
     * The default text size in pixels.
     * <p>
     * The default value is 0.
     */
    public static int defaultTextSize = 0;

    /**
     * The default text font style.
     * <p>
     * The default value is 0.
     */
    public static int defaultFontStyle = 0;

    /**
     * The default text color.
     * <p>
     * The default value is 0xFFFFFFFF (white).
     */
    public static int defaultForegroundColor = 0xFFFFFFFF;

    /**
     * The default text background color.
     * <p>
     * The default value is 0x00000000 (transparent black).
     */
    public static int defaultBackgroundColor = 0x00000000;

    /**
     * The default window color.
     * <p>
     * The default value is 0x00000000 (transparent black).
     */
    public static int defaultWindowColor = 0x00000000;

    /**
     * The default bottom margin in pixels.
     * <p>
     * The default value is 0.
     */
    public static int defaultMarginBottom = 0;

    /**
     * The default top margin in pixels.
     * <p>
     * The default value is 0.
     */
    public static int defaultMarginTop = 0;

    /**
     * The default edge color.
     * <p>
     * The default value is 0x00000000 (transparent black).
     */
    public static int defaultEdgeColor = 0x00000000;

    /**
     * The default edge type.
     * <p>
     * The default value is 0 (no edge).
     */
    public static int defaultEdgeType = 0;

    /**
     * The default text alignment.
     * <p>
     * The default value is 0.
     */
    public static int defaultTextAlignment = 0;

    /**
     * The default font typeface.
     * <p>
     * The default value is {@link Typeface#DEFAULT}.
     */
    public static Typeface defaultTypeface = Typeface.DEFAULT;

    /**
     * Whether the font typeface is mapped to bold.
     * <p>
     * The default value is false.
     */
    public static boolean defaultBold = false;



    /**
     * The style settings.
     */
    public int edgeColor;
    /**
     * Colors are ARGB ints like the static defaults: 0xFFFFFFFF is opaque white, 0x00000000 fully
     * transparent.
     */
    public int foregroundColor;
    public  int backgroundColor;
    public int edgeType;
    public  int windowColor;
    /**
     * Stays null unless set, and SubtitleViewStyler passes it on unchanged.
     */
    public  Typeface typeface;



}
