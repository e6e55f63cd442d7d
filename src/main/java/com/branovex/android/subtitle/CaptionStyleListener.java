package com.branovex.android.subtitle;

/**
 * Implement this in order to be notified about updates to the caption styles
 */
public interface CaptionStyleListener {

    /**
     * Apply a new caption style
     * @param captionStyle the style or null if unstyled captioning is necessary
     *
     */
    void applyStyle(CaptionStyle captionStyle);
}
