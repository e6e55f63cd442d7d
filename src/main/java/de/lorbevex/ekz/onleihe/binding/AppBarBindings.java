package de.lorbevex.ekz.onleihe.binding;

import android.support.design.widget.TabLayout;

public class AppBarBindings {

    public static void setTintColors(TabLayout layout,
                                     int color) {
        // The one colour is passed as both arguments of setTabTextColors.
        layout.setTabTextColors(color, color);
    }
}
