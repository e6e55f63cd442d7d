/*
 * Abstract base for the facet-entry row binding: holds the theme and facet variables plus the
 * progress bar view, and inflates the matching layout.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetEntryItem;

public abstract class FacetEntryBinding extends ViewDataBinding {

    /**
     * Theme and facet currently bound; subclasses store them in their setters and read them when
     * rebinding.
     */
    protected ThemeViewModel item;
    protected FacetEntryItem facet;

    public final ProgressBar progressBar;

    protected FacetEntryBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ProgressBar progressBar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
    }

    public abstract void setItem(ThemeViewModel item);

    public abstract void setFacet(FacetEntryItem facet);

    public static FacetEntryBinding inflate(LayoutInflater inflater,
                                            ViewGroup root, boolean attachToRoot) {
        // Delegates with the default DataBindingComponent from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FacetEntryBinding inflate(LayoutInflater inflater,
                                            ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // Inflates list_item_facet_entry; with attachToRoot true the inflated view is added to
        // root.
        return ViewDataBinding.<FacetEntryBinding>inflateInternal(inflater, R.layout.list_item_facet_entry, root, attachToRoot, bindingComponent);
    }
}
