/*
 * Declares the binding type for the Adobe ID account row. The inflate methods pass the
 * list_item_my_account_adobe_id layout to ViewDataBinding.inflateInternal and cast the result. The
 * protected fields hold the LoginItem and the ThemeViewModel, which a subclass stores through the
 * abstract setters and reads when it rebinds.
 */
package de.lorbevex.ekz.onleihe.binding2;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public abstract class AdobeIdBinding2 extends android.databinding.ViewDataBinding {
  @android.support.annotation.NonNull
  public static AdobeIdBinding2 inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component for callers that have none.
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @android.support.annotation.NonNull
  @Deprecated
  public static AdobeIdBinding2 inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot, @android.support.annotation.Nullable java.lang.Object bindingComponent) {
    // The cast holds only if the binding class registered for this layout is AdobeIdBinding2 or a
    // subclass.
    return (AdobeIdBinding2)android.databinding.ViewDataBinding.inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_my_account_adobe_id, root, attachToRoot, bindingComponent);
  }
  protected AdobeIdBinding2(java.lang.Object _bindingComponent, android.view.View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
  public abstract void setItem(@android.support.annotation.Nullable AccountOverviewViewModel.LoginItem item);
  public abstract void setAccount(@android.support.annotation.Nullable ThemeViewModel account);
  protected AccountOverviewViewModel.LoginItem item;
  protected ThemeViewModel account;
}
