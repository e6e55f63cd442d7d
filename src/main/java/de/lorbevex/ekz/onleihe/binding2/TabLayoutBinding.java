/*
 * Declares the views of a tab screen (an app bar, a frame, a tab layout and a toolbar) and a theme
 * view model. The constructor only stores the views passed in, and subclasses implement
 * setViewModel to apply the theme.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class TabLayoutBinding extends ViewDataBinding {

    public final AppBarLayout appbar;
    /**
     * Holds whichever FrameLayout the subclass passes; TabLayoutBindingImpl passes the view with
     * id contentFrame.
     */
    public final FrameLayout navDrawer;
    public final OnleiheTabLayout tabs;
    public final Toolbar toolbar;
    // variables
    protected ThemeViewModel viewModel;

    // lifecycle
    protected TabLayoutBinding(Object bindingComponent, View root, int localFieldCount, AppBarLayout appbar, FrameLayout navDrawer, OnleiheTabLayout tabs, Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.appbar = appbar;
        this.navDrawer = navDrawer;
        this.tabs = tabs;
        this.toolbar = toolbar;
    }

    // getters and setters of variables
    public abstract void setViewModel(ThemeViewModel homeViewModel);
}
