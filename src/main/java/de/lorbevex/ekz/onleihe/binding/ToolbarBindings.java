/*
 * Passes the given drawable to the Toolbar as the icon for its overflow menu.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;

public class ToolbarBindings {

    public static void setOverflowIcon(Toolbar toolbar, Drawable overflowIcon) {
        toolbar.setOverflowIcon(overflowIcon);
    }

}
