/*
 * Abstract base for a browse layout's binding: it holds the included player-controls binding, the
 * track list and the toolbar, plus the search-suggestion and theme models that a subclass binds
 * through setBrowseModel.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.view.OnleiheToolbar;
import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class BrowseBinding extends ViewDataBinding {
    public final DualButtonBinding playerControls;
    public final RecyclerView trackList;
    public final OnleiheToolbar toolbar;
    protected SearchSuggestionsViewModel browseModel;
    protected ThemeViewModel trackState;

    protected BrowseBinding(Object bindingComponent, View root, int localFieldCount, DualButtonBinding playerControls, RecyclerView trackList, OnleiheToolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.playerControls = playerControls;
        // Registers the included binding as contained, so its rebind requests go through this
        // binding.
        setContainedBinding(this.playerControls);
        this.trackList = trackList;
        this.toolbar = toolbar;
    }

    public abstract void setBrowseModel(SearchSuggestionsViewModel BrowseModel);

}
