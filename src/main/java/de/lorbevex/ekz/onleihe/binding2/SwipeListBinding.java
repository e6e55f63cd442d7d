/*
 * Abstract base for a swipe list binding. It exposes the included placeholder binding and the
 * recycler view, and keeps the theme model and the list model for a subclass to bind through
 * setSwipeListViewModel.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountStatisticsViewModel;

public abstract class SwipeListBinding extends ViewDataBinding {
    public final DualButtonBinding placeholder;
    public final RecyclerView recyclerView;
    protected ThemeViewModel stateViewModel;
    protected AccountStatisticsViewModel swipeListViewModel;
    
    protected SwipeListBinding(Object bindingComponent, View root, int localFieldCount
        , DualButtonBinding placeholder
        , RecyclerView recyclerView
    ) {
        super(bindingComponent, root, localFieldCount);
        this.placeholder = placeholder;
        // Registered as a contained binding, so the placeholder's rebind requests go through this
        // binding.
        setContainedBinding(this.placeholder);
        this.recyclerView = recyclerView;
    }

    public abstract void setSwipeListViewModel(AccountStatisticsViewModel swipeListViewModel);
}
