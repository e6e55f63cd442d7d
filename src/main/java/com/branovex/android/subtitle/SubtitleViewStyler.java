/*
 * Converts a CaptionStyle into ExoPlayer's CaptionStyleCompat and sets it on the SubtitleView
 * given at construction. Only the six instance fields are passed on; the static defaults and
 * textScale are not read.
 */
package com.branovex.android.subtitle;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;

public class SubtitleViewStyler implements CaptionStyleListener {
    private final SubtitleView subtitleView;

    public SubtitleViewStyler(SubtitleView subtitleView) {
        this.subtitleView = subtitleView;
    }

    /**
     * Null selects CaptionStyleCompat.DEFAULT, as the listener contract allows null for unstyled captions.
     */
    @Override
    public void applyStyle(CaptionStyle style) {
        CaptionStyleCompat captionStyle;
        if (style != null) {
            // The argument order follows CaptionStyleCompat: foreground, background, window, edge
            // type, edge color, typeface.
            captionStyle = new CaptionStyleCompat(
                    style.foregroundColor,
                    style.backgroundColor,
                    style.windowColor,
                    style.edgeType,
                    style.edgeColor,
                    style.typeface
            );
        } else {
            //Unstyled style
            captionStyle = CaptionStyleCompat.DEFAULT;
        }

        this.subtitleView.setStyle(captionStyle);
    }
}
