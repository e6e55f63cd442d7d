package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

/**
 * Base for an app bar, tabLayout, a toolbar and a content frame. It keeps presenter and viewModel, but
 * declares an abstract setter only for viewModel.
 */
public abstract class TabBarBinding extends ViewDataBinding {

    public final AppBarLayout appbar;
    public final FrameLayout contentFrame;
    public final OnleiheTabLayout tabLayout;
    public final Toolbar toolbar;
    // variables
    protected AudioPlayerPresenter presenter;
    protected ThemeViewModel viewModel;

    // lifecycle
    protected TabBarBinding(Object bindingComponent, View root, int localFieldCount, AppBarLayout appbar, FrameLayout contentFrame, OnleiheTabLayout tabLayout, Toolbar toolbar) {
        // localFieldCount sizes the observable slots the subclass fills.
        super(bindingComponent, root, localFieldCount);
        this.appbar = appbar;
        this.contentFrame = contentFrame;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
    }

    // getters and setters of variables
    public abstract void setViewModel(ThemeViewModel homeViewModel);
}
