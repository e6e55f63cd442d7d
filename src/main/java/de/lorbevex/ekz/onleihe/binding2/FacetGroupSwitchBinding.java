/*
 * Abstract base for the switch-style facet group binding: keeps the theme and filter-item
 * variables and the SwitchCompat view, and inflates list_item_facet_group_switch.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterItem;

public abstract class FacetGroupSwitchBinding extends ViewDataBinding {

    protected ThemeViewModel item;
    /**
     * Here the group is a FacetFilterItem, unlike the FacetGroupHolder used by the default group
     * header.
     */
    protected FacetFilterItem group;

    public final SwitchCompat switchView;

    protected FacetGroupSwitchBinding(Object _bindingComponent, View _root, int _localFieldCount
        , SwitchCompat switchView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.switchView = switchView;
    }

    public static FacetGroupSwitchBinding inflate(LayoutInflater inflater,
                                                  ViewGroup root, boolean attachToRoot) {
        // Delegates with the default DataBindingComponent from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FacetGroupSwitchBinding inflate(LayoutInflater inflater,
                                                  ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // With attachToRoot true the inflated view is added to root; with false, root only
        // supplies layout parameters.
        return ViewDataBinding.<FacetGroupSwitchBinding>inflateInternal(inflater, R.layout.list_item_facet_group_switch, root, attachToRoot, bindingComponent);
    }
}
