/*
 * Base class of DetailTabsBinding and DocumentDetailsBinding. It holds the views both layouts
 * expose and the variables their setters store, and it declares the setters each subclass
 * implements with its own dirty bits. Subclasses read the protected fields in executeBindings(). A
 * subclass may pass null for views its layout lacks, as DocumentDetailsBinding does for
 * appBarLayout, collapsingToolbar and toolbar.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class TabbedDetailBinding extends ViewDataBinding {

    // bindings
    public final AppBarLayout appBarLayout;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final ImageView coverImage;
    public final OnleiheTabLayout tabLayout;
    public final Toolbar toolbar;
    public final ViewPager viewPager;
    /**
     * Stored by the subclass setters and copied into locals at the start of a subclass's
     * executeBindings().
     */
    protected android.support.v4.app.FragmentManager fragment;
    protected View.OnClickListener navigationClickListener;
    protected ThemeViewModel model;
    protected DocumentDetailsViewModel details;
    protected View.OnClickListener coverClickListener;

    /**
     * localFieldCount goes to ViewDataBinding and sets how many observed slots updateRegistration
     * may use: 3 in DetailTabsBinding, 4 in DocumentDetailsBinding.
     */
    protected TabbedDetailBinding(Object bindingComponent, View root, int localFieldCount,
                                  AppBarLayout appBarLayout,
                                  CollapsingToolbarLayout collapsingToolbar, ImageView coverImage,
                                  OnleiheTabLayout tabLayout, Toolbar toolbar,
                                  ViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.appBarLayout = appBarLayout;
        this.collapsingToolbar = collapsingToolbar;
        this.coverImage = coverImage;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }

    public abstract void setFragment(android.support.v4.app.FragmentManager fragment);

    public abstract void setNavigationClickListener(View.OnClickListener navigationClickListener);

    public abstract void setCoverClickListener(View.OnClickListener coverClickListener);

    public abstract void setDetails(DocumentDetailsViewModel details);

}
