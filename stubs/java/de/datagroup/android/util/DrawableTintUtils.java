// Stand-in for de.datagroup.android.util.DrawableTintUtils, which no registry serves.
package de.datagroup.android.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class DrawableTintUtils {

    /** Returns a mutated copy of drawable that draws in tint's colour for its state. */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }
}
