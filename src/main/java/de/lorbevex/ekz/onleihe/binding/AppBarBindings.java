package de.lorbevex.ekz.onleihe.binding;

import android.support.design.widget.s;

public class AppBarBindings {

    public static void setTintColors(s layout,
                                     int color) {
        // The one colour is passed as both arguments of r.
        layout.r(color, color);
    }
}
