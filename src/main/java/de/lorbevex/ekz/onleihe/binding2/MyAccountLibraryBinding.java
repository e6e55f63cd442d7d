/*
 * Declares the binding for a library list row. It holds a theme view model and a contact-method
 * item, which subclasses push into the row's views, and its static inflate methods build it from
 * the list_item_my_account_library layout.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public abstract class MyAccountLibraryBinding extends ViewDataBinding {
    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel account;
    protected de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem library;

    protected MyAccountLibraryBinding(Object _bindingComponent, View _root, int _localFieldCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
    public abstract void setAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel account);

    public abstract void setLibrary(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem library);

    public static MyAccountLibraryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil's default component, so callers need not supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MyAccountLibraryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only when this layout's binding is of this type; any other type throws
        // ClassCastException.
        return (MyAccountLibraryBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_my_account_library, root, attachToRoot, bindingComponent);
    }
}
