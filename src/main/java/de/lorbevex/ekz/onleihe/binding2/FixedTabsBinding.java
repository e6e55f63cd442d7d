/*
 * Abstract binding for R.layout.fragment_fixed_tabs that exposes its ViewPager and an
 * InfoPageViewModel variable. The static inflate methods inflate that layout through
 * inflateInternal and cast the result to this type, the short form using DataBindingUtil's default
 * component.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.InfoPageViewModel;

public abstract class FixedTabsBinding extends ViewDataBinding {

    // views
    public final android.support.v4.view.ViewPager tabPager;
    // variables
    protected InfoPageViewModel fixedTabsModel;

    protected FixedTabsBinding(Object bindingComponent, View root, int localFieldCount
        , android.support.v4.view.ViewPager tabPager
    ) {
        super(bindingComponent, root, localFieldCount);
        this.tabPager = tabPager;
    }
    public static FixedTabsBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot) {
        // Delegates with DataBindingUtil's default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FixedTabsBinding inflate(LayoutInflater inflater,
            ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only if the binding made for this layout extends FixedTabsBinding.
        return (FixedTabsBinding)inflateInternal(inflater, R.layout.fragment_fixed_tabs, root, attachToRoot, bindingComponent);
    }
}
