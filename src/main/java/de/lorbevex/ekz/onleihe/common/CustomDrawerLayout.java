/*
 * A DrawerLayout subclass that adds no behaviour of its own; its three constructors pass straight
 * to DrawerLayout.
 */
package de.lorbevex.ekz.onleihe.common;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Der DrawerLayout der Screens mit Navigationsleiste.
 */
public class CustomDrawerLayout extends DrawerLayout {

	public CustomDrawerLayout(Context context) {
		super(context);
	}

	/**
	 * Used when the view is inflated from an XML layout, which supplies the attribute set.
	 */
	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
