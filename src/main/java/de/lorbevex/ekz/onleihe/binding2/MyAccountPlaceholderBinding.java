/*
 * Declares the binding for a placeholder list row. It wraps an included DualButtonBinding and
 * holds a theme view model and a message item for subclasses to pass down, and its inflate methods
 * build it from list_item_my_account_placeholder.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;

public abstract class MyAccountPlaceholderBinding extends ViewDataBinding {
    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel account;
    protected de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem placeholder;
    /**
     * Binding of the included layout; it is public and final, and it is set once in the
     * constructor.
     */
    public final de.lorbevex.ekz.onleihe.binding2.DualButtonBinding placeholderBinding;
    protected MyAccountPlaceholderBinding(Object _bindingComponent, View _root, int _localFieldCount
        , de.lorbevex.ekz.onleihe.binding2.DualButtonBinding placeholderBinding    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.placeholderBinding = placeholderBinding;
            // setContainedBinding makes the included binding a child of this one; it reads the
            // field, so it has to run after the assignment above.
            setContainedBinding(this.placeholderBinding);
    }
    public abstract void setAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel account);

    public abstract void setPlaceholder(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.MessageItem placeholder);

    public static MyAccountPlaceholderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil's default component, so callers need not supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static MyAccountPlaceholderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only when this layout's binding is of this type; any other type throws
        // ClassCastException.
        return (MyAccountPlaceholderBinding)ViewDataBinding.inflateInternal(inflater, R.layout.list_item_my_account_placeholder, root, attachToRoot, bindingComponent);
    }
}
