/*
 * Holds the drawer layout's three views as public final fields, set once through the subclass
 * constructor, and passes the observation slot count on to ViewDataBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

public abstract class DrawerBindingBase extends ViewDataBinding {
    public final DrawerLayout drawerLayout;
    public final Toolbar toolbar;
    public final FrameLayout contentFrame;

    protected DrawerBindingBase(Object _bindingComponent, View _root, int _localFieldCount
            , DrawerLayout drawerLayout
            , Toolbar toolbar
            , FrameLayout contentFrame
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.contentFrame = contentFrame;
    }
}
