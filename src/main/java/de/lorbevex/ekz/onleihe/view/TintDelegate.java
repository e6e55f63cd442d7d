/*
 * Holds one tint list for a host text view. Every compound drawable reaches the host's super
 * setters only after passing through wrapDrawable. Changing the tint re-sets the host's current
 * drawables so the new tint applies to them, and state changes are passed to each stateful
 * drawable.
 */
package de.lorbevex.ekz.onleihe.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Tints the compound drawables of a {@link CompoundDrawableCompat} text view with one colour
 * list: each drawable set through it is wrapped and tinted, then handed to the view's own setter.
 */
class TintDelegate {

    private final CompoundDrawableCompat host;
    private ColorStateList tint;

    TintDelegate(CompoundDrawableCompat host) {
        this.host = host;
    }

    static Drawable wrapDrawable(ColorStateList tint, Drawable drawable) {
        // With no drawable or no tint, the drawable passes through untouched.
        if (drawable == null || tint == null) {
            return drawable;
        }
        // mutate gives the drawable its own state, so tinting it doesn't tint other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }

    ColorStateList getTintColorStateList() {
        return tint;
    }

    void setTintColorList(ColorStateList tint) {
        this.tint = tint;
        // The array holds start, top, end and bottom in that order, matching the arguments below.
        Drawable[] drawables = host.getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    void drawableStateChanged() {
        for (Drawable drawable : host.getCompoundDrawablesRelative()) {
            if (drawable != null && drawable.isStateful()) {
                // The host must also be a View, or this cast throws ClassCastException.
                drawable.setState(((android.view.View) host).getDrawableState());
            }
        }
    }

    void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        host.superSetCompoundDrawablesRelative(wrapDrawable(tint, start), wrapDrawable(tint, top),
                wrapDrawable(tint, end), wrapDrawable(tint, bottom));
    }

    void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        host.superSetCompoundDrawables(wrapDrawable(tint, left), wrapDrawable(tint, top),
                wrapDrawable(tint, right), wrapDrawable(tint, bottom));
    }
}
