/*
 * Applies tint colours to a FloatingActionButton. setImageTint recolours its current icon
 * drawable, and setBackgroundTint replaces the background tint with a single-colour state list.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;

public class FabBindings {

    @SuppressLint("ResourceAsColor")
    public static void setImageTint(FloatingActionButton view, int color) {
        // The icon is wrapped for compatibility tinting and mutated, so the tint lands on this
        // button's copy rather than on state shared with other users of the same drawable.
        Drawable originalDrawable = DrawableCompat.wrap(view.getDrawable());
        Drawable wrappedDrawable = originalDrawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        view.setImageDrawable(wrappedDrawable);
    }

    @SuppressLint("ResourceAsColor")
    public static void setBackgroundTint(FloatingActionButton view, int color) {
        view.setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
