/*
 * Declares the typed binding for a layout whose only tagged view is a clickable recycler view. Its
 * visibility, filter collection and click listener variables are set through abstract setters that
 * a subclass implements.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.view.ClickableRecyclerView;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

public abstract class ClickableListBinding extends ViewDataBinding  {
    public final ClickableRecyclerView recyclerView;
    protected ClickableListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ClickableRecyclerView recyclerView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerView;
    }
    /**
     * The setters write the protected fields below, which the implementation reads while binding.
     */
    public abstract void setVisible(boolean visible);
    public abstract void setViewModel(FilterCollection viewModel);
    public abstract void setClickListener(View.OnClickListener clickListener);
    protected boolean visible;
    protected FilterCollection viewModel;
    protected View.OnClickListener clickListener;
}
