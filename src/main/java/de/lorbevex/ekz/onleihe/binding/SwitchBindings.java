/*
 * Builds a three-entry colour state list for a SwitchCompat thumb and applies it as a tint to the
 * wrapped thumb drawable.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;

import de.lorbevex.ekz.onleihe.R;

public class SwitchBindings {

    public static void setThumbTint(SwitchCompat view, int color) {
        // A ColorStateList uses the first matching entry, so order matters. Disabled wins over
        // everything, then unchecked, and only a checked, enabled thumb takes the bound colour.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}};
        int[] colors = new int[]{
                ContextCompat.getColor(view.getContext(), R.color.textColor_lightGrey2),
                ContextCompat.getColor(view.getContext(), R.color.textColor_middleGrey),
                color};
        ColorStateList stateList = new ColorStateList(states, colors);
        // Wrapping allows tint lists through the compatibility library, and the wrapped drawable
        // is then set back as the thumb.
        Drawable thumbDrawable = DrawableCompat.wrap(view.getThumbDrawable());
        DrawableCompat.setTintList(thumbDrawable, stateList);
        view.setThumbDrawable(thumbDrawable);
    }
}
