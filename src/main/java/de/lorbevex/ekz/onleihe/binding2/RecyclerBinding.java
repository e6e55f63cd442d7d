/*
 * Abstract base for a binding over a layout with one RecyclerView, exposed as a public final
 * field. It also keeps a protected list model that a concrete subclass receives through
 * setListViewModel.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public abstract class RecyclerBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    protected AccountOverviewViewModel listViewModel;
    
    protected RecyclerBinding(Object bindingComponent, View root, int localFieldCount
        , RecyclerView recyclerView
    ) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
    }

    public abstract void setListViewModel(AccountOverviewViewModel listViewModel);
}
