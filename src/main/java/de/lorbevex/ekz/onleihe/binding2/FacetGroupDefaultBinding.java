/*
 * Abstract base for the default facet-group header binding: keeps the click handler, theme and
 * group variables and the title view, and inflates its layout.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.FacetsBinder.FacetsAdapter;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetGroupHolder;

public abstract class FacetGroupDefaultBinding extends ViewDataBinding {

    /**
     * Click target for the row; the subclass reads it when a click arrives rather than while
     * binding.
     */
    protected FacetsAdapter groupHandler;
    protected ThemeViewModel item;
    protected FacetGroupHolder group;

    public final TextView title;

    protected FacetGroupDefaultBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView title
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.title = title;
    }

    public static FacetGroupDefaultBinding inflate(LayoutInflater inflater,
                                                   ViewGroup root, boolean attachToRoot) {
        // Delegates with the default DataBindingComponent from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FacetGroupDefaultBinding inflate(LayoutInflater inflater,
                                                   ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // Inflates list_item_facet_group_default and returns the binding created for it.
        return ViewDataBinding.<FacetGroupDefaultBinding>inflateInternal(inflater, R.layout.list_item_facet_group_default, root, attachToRoot, bindingComponent);
    }
}
