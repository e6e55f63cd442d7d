/*
 * Declares the binding type for the add-account list row. The inflate methods pass the
 * list_item_my_account_add layout to ViewDataBinding.inflateInternal and cast the result. Two
 * protected fields hold the action item and the theme view model: a subclass stores them through
 * the abstract setters and reads them when it rebinds the views.
 */
package de.lorbevex.ekz.onleihe.binding2;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public abstract class AccountAddBinding extends android.databinding.ViewDataBinding {
  @android.support.annotation.NonNull
  public static AccountAddBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot) {
    // The three-argument form supplies DataBindingUtil's default component, so callers without a
    // component can still inflate.
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @android.support.annotation.NonNull
  @Deprecated
  public static AccountAddBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot, @android.support.annotation.Nullable java.lang.Object bindingComponent) {
    // The cast holds only if the binding class registered for this layout is AccountAddBinding or
    // a subclass; any other type fails here with a ClassCastException.
    return (AccountAddBinding)android.databinding.ViewDataBinding.inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_my_account_add, root, attachToRoot, bindingComponent);
  }
  protected AccountAddBinding(java.lang.Object _bindingComponent, android.view.View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
  public abstract void setItem(@android.support.annotation.Nullable AccountOverviewViewModel.AccountActionItem item);
  public abstract void setAccount(@android.support.annotation.Nullable ThemeViewModel account);
  protected AccountOverviewViewModel.AccountActionItem item;
  protected ThemeViewModel account;
}
