/*
 * Declares the binding type for the unsupported-Adobe-ID row, which has no bound variables. The
 * inflate methods pass list_item_my_account_adobe_id_unsupported to
 * ViewDataBinding.inflateInternal and cast the result, and the constructor only forwards to
 * ViewDataBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

public abstract class AdobeIdUnsupportedBinding extends android.databinding.ViewDataBinding {
  @android.support.annotation.NonNull
  public static AdobeIdUnsupportedBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component for callers that have none.
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @android.support.annotation.NonNull
  @Deprecated
  public static AdobeIdUnsupportedBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot, @android.support.annotation.Nullable java.lang.Object bindingComponent) {
    // The cast holds only if the binding class registered for this layout is
    // AdobeIdUnsupportedBinding or a subclass.
    return (AdobeIdUnsupportedBinding)android.databinding.ViewDataBinding.inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_my_account_adobe_id_unsupported, root, attachToRoot, bindingComponent);
  }
  protected AdobeIdUnsupportedBinding(java.lang.Object _bindingComponent, android.view.View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
