/*
 * Base type for one filter bar item layout, holding the ThemeViewModel and the
 * FilterCollection.FilterItem that a subclass binds. inflate without a component delegates to the
 * overload that inflates R.layout.list_item_filter_bar_item through
 * ViewDataBinding.inflateInternal and casts the result to this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

public abstract class FilterBarItemBinding extends ViewDataBinding {
  protected ThemeViewModel viewModel;
  /**
   * The item shown by this layout; FilterBarItemBindingImpl reads its text and calls remove() on
   * it.
   */
  protected FilterCollection.FilterItem itemPresenter;

  protected FilterBarItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent,_root,_localFieldCount);
  }

  public static FilterBarItemBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses android.databinding.DataBindingUtil.getDefaultComponent() as the component. A layout bound to another binding type
    // throws ClassCastException in the overload below.
    return inflate(inflater,root,attachToRoot,android.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FilterBarItemBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    return (FilterBarItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_filter_bar_item, root, attachToRoot, bindingComponent);
  }
}
