/*
 * Abstract binding exposing a tabbed screen's views as public final fields: a coordinator, content
 * frame, view pager, tab layout with five TabItems, toolbar with title and subtitle text, floating
 * action button, back button and an included DualButtonBinding. The constructor only stores what
 * the subclass mapped and registers the include as a contained binding. Five abstract setters
 * accept the theme view model, a TeaReader for the tabs, the back and floating button click
 * listeners and a FragmentManager. The protected fields hold those values for the subclass that
 * binds them.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabItem;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.view.LockableViewPager;
import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class TabbedMainBinding extends ViewDataBinding {

    public final FloatingActionButton fab;
    public final ImageButton backButton;
    public final DualButtonBinding toolbarInclude;
    public final LinearLayout leftContainer;
    public final LinearLayout rightContainer;
    public final RelativeLayout tabContainer;
    public final CoordinatorLayout coordinator;
    public final FrameLayout contentFrame;
    public final LockableViewPager viewPager;
    public final View divider;
    public final TabItem tabFirst;
    public final TabItem tabSecond;
    public final OnleiheTabLayout tabLayout;
    public final TabItem tabThird;
    public final TabItem tabFourth;
    public final TabItem tabFifth;
    public final Toolbar toolbar;
    public final TextView titleText;
    public final TextView subtitleText;
    /**
     * Fields for the values given to the abstract setters below; each is null until a subclass
     * assigns it.
     */
    protected ThemeViewModel viewModel;
    protected TeaReader tabViewModel;
    protected View.OnClickListener backClickListener;
    protected View.OnClickListener fabClickListener;
    protected android.support.v4.app.FragmentManager fragment;

    /**
     * localFieldCount goes to the superclass as the number of observable slots, and every view
     * argument is stored unchanged.
     */
    protected TabbedMainBinding(Object bindingComponent, View view, int localFieldCount, FloatingActionButton fab, ImageButton backButton, DualButtonBinding toolbarInclude, LinearLayout leftContainer, LinearLayout rightContainer, RelativeLayout tabContainer, CoordinatorLayout coordinator, FrameLayout contentFrame, LockableViewPager viewPager, View divider, TabItem tabFirst, TabItem tabSecond, OnleiheTabLayout tabLayout, TabItem tabThird, TabItem tabFourth, TabItem tabFifth, Toolbar toolbar, TextView titleText, TextView subtitleText) {
        super(bindingComponent, view, localFieldCount);
        this.fab = fab;
        this.backButton = backButton;
        this.toolbarInclude = toolbarInclude;
        // Only the included DualButtonBinding is a nested binding, so only it is linked as
        // contained; the TabItems and containers are plain views.
        setContainedBinding(this.toolbarInclude);
        this.leftContainer = leftContainer;
        this.rightContainer = rightContainer;
        this.tabContainer = tabContainer;
        this.coordinator = coordinator;
        this.contentFrame = contentFrame;
        this.viewPager = viewPager;
        this.divider = divider;
        this.tabFirst = tabFirst;
        this.tabSecond = tabSecond;
        this.tabLayout = tabLayout;
        this.tabThird = tabThird;
        this.tabFourth = tabFourth;
        this.tabFifth = tabFifth;
        this.toolbar = toolbar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setTabViewModel(TeaReader tabViewModel);

    public abstract void setBackClickListener(View.OnClickListener backClickListener);

    public abstract void setFabClickListener(View.OnClickListener fabClickListener);

    public abstract void setFragment(android.support.v4.app.FragmentManager fragment);

}
