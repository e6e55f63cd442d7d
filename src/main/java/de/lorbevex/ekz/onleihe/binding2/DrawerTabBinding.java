/*
 * Declares the views and variables of a screen made of a DrawerLayout, an app bar, a tab layout, a
 * toolbar and a content frame. The constructor only stores the views it is handed, and a subclass
 * finds and binds them. A presenter and a theme view model are kept as fields, but only the view
 * model has an abstract setter, so every subclass must implement setViewModel.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class DrawerTabBinding extends ViewDataBinding {

    public final AppBarLayout appbar;
    public final FrameLayout contentFrame;
    public final DrawerLayout mboundView0;
    public final OnleiheTabLayout tabs;
    public final Toolbar toolbar;
    // variables
    protected AudioPlayerPresenter presenter;
    protected ThemeViewModel viewModel;

    // lifecycle
    protected DrawerTabBinding(Object bindingComponent, View root, int localFieldCount, AppBarLayout appbar, FrameLayout contentFrame, DrawerLayout mboundView0, OnleiheTabLayout tabs, Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.appbar = appbar;
        this.contentFrame = contentFrame;
        this.mboundView0 = mboundView0;
        this.tabs = tabs;
        this.toolbar = toolbar;
    }

    // getters and setters of variables
    public abstract void setViewModel(ThemeViewModel homeViewModel);
}
