/*
 * Declares the account row binding used by code that inflates the list_item_my_account_account
 * layout. It exposes the action button, the selection icon and the name and email text views, and
 * leaves the theme model and account row to the concrete setters. Both inflate overloads end in
 * ViewDataBinding.inflateInternal, which returns the binding object for that layout, cast to this
 * type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.datagroup.android.view.TintableImageView;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public abstract class ListItemMyAccountAccountBinding extends ViewDataBinding {

    protected ThemeViewModel model;
    protected AccountOverviewViewModel.AccountRowItem account;
    public final ImageButton actionButton;
    public final TintableImageView selectedIcon;
    public final TextView nameView;
    public final TextView emailView;

    protected ListItemMyAccountAccountBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageButton actionButton, TintableImageView selectedIcon, TextView nameView, TextView emailView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.selectedIcon = selectedIcon;
        this.nameView = nameView;
        this.emailView = emailView;
    }
    public abstract void setModel(ThemeViewModel model);
    public abstract void setAccount(AccountOverviewViewModel.AccountRowItem account);
    public static ListItemMyAccountAccountBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component registered through DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ListItemMyAccountAccountBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // attachToRoot follows LayoutInflater: when true, the inflated row is added to root at
        // once.
        return (ListItemMyAccountAccountBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_my_account_account, root, attachToRoot, bindingComponent);
    }
}
