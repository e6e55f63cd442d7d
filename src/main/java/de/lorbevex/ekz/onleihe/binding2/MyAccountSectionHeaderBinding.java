/*
 * Declares the binding for a section-header row that holds one text item; its inflate methods
 * build it from list_item_my_account_section_header.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public abstract class MyAccountSectionHeaderBinding extends ViewDataBinding {
    // variables
    protected de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem sectionHeader;
    /**
     * _localFieldCount is the number of observed objects the subclass tracks.
     */
    protected MyAccountSectionHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
    public abstract void setSectionHeader(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.TextItem sectionHeader);

    public static MyAccountSectionHeaderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil's default component, so callers need not supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MyAccountSectionHeaderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only when this layout's binding is of this type; any other type throws
        // ClassCastException.
        return (MyAccountSectionHeaderBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_my_account_section_header, root, attachToRoot, bindingComponent);
    }
}
