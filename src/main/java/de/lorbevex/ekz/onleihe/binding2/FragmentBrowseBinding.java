/*
 * Abstract data-binding class for the browse fragment layout. It holds that layout's RecyclerView,
 * its SwipeRefreshLayout and the binding of an included dual-button layout, plus two variables: a
 * ThemeViewModel and a BrowseViewModel handler. Subclasses implement the two setters and the work
 * of pushing those values into the views. Callers get an instance through the static inflate
 * methods, which inflate R.layout.fragment_browse and cast the result to this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.viewmodel.BrowseViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class FragmentBrowseBinding extends android.databinding.ViewDataBinding {

    @NonNull
    public final DualButtonBinding includedBinding;
    @NonNull
    public final android.support.v7.widget.RecyclerView recyclerView;
    @NonNull
    public final android.support.v4.widget.SwipeRefreshLayout swipeRefreshLayout;
    // variables
    protected ThemeViewModel viewModel;
    protected BrowseViewModel handler;

    /**
     * The views arrive already found by the concrete subclass, and localFieldCount tells the base
     * class how many observable slots to track.
     */
    protected FragmentBrowseBinding(Object bindingComponent, View root, int localFieldCount
        , DualButtonBinding includedBinding
        , android.support.v7.widget.RecyclerView recyclerView
        , android.support.v4.widget.SwipeRefreshLayout swipeRefreshLayout
        ) {
        super(bindingComponent, root, localFieldCount);
        this.includedBinding = includedBinding;
        // Registers the included layout's binding as contained in this one, so the base binding
        // class handles it together with this binding.
        setContainedBinding(this.includedBinding);
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }
    public abstract void setViewModel(@Nullable ThemeViewModel viewModel);
    @NonNull
    public static FragmentBrowseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Convenience overload that passes the default binding component set through
        // DataBindingUtil, or null if none was set.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static FragmentBrowseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast holds only because inflateInternal builds the binding class generated for the
        // fragment_browse layout.
        return (FragmentBrowseBinding)android.databinding.ViewDataBinding.inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.fragment_browse, root, attachToRoot, bindingComponent);
    }
    public abstract void setHandler(@Nullable BrowseViewModel handler);
}
