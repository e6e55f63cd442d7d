/*
 * Abstract data binding for a screen with an app bar, a collapsing toolbar, a cover image, a
 * scrolling content column and an included chapter-button layout. The constructor takes views that
 * have already been located and keeps them as public final fields. Subclasses implement the two
 * setters, which store the theme and player state in the protected fields that the bindings read.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class CollapsingToolbarBinding extends ViewDataBinding {

    public final AppBarLayout appBarLayout;
    public final ImageView coverImage;
    public final LinearLayout contentLayout;
    public final ChapterListBindingBase buttonsLayout;
    public final Toolbar toolbar;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final NestedScrollView scrollView;

    /**
     * Filled by the subclass's setViewModel and setViewState and read when the bindings execute;
     * both stay null until those setters run.
     */
    protected ThemeViewModel viewModel;
    protected AudioPlayerPresenter viewState;

    protected CollapsingToolbarBinding(Object bindingComponent, View root, int localFieldCount,
            AppBarLayout appBarLayout, ImageView coverImage, LinearLayout contentLayout,
            ChapterListBindingBase buttonsLayout, Toolbar toolbar,
            CollapsingToolbarLayout collapsingToolbar, NestedScrollView scrollView) {
        super(bindingComponent, root, localFieldCount);
        this.appBarLayout = appBarLayout;
        this.coverImage = coverImage;
        this.contentLayout = contentLayout;
        this.buttonsLayout = buttonsLayout;
        // Registers the included layout's binding as contained in this one, so its rebinds are
        // driven through this binding.
        setContainedBinding(this.buttonsLayout);
        this.toolbar = toolbar;
        this.collapsingToolbar = collapsingToolbar;
        this.scrollView = scrollView;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setViewState(AudioPlayerPresenter viewState);

}
