/*
 * Base type for the filter bar button layout, holding the FilterCollection, ThemeViewModel and
 * click listener that a subclass binds to the view. The three-argument inflate passes the default
 * binding component to the four-argument one. That overload inflates
 * R.layout.list_item_filter_bar_button through ViewDataBinding.inflateInternal and casts the
 * result.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

public abstract class FilterBarButtonBinding extends ViewDataBinding {
  protected FilterCollection filterItem;
  protected View.OnClickListener clickListener;
  protected ThemeViewModel viewModel;

  protected FilterBarButtonBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent,_root,_localFieldCount);
  }

  public static FilterBarButtonBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses the component from android.databinding.DataBindingUtil.getDefaultComponent(). The deprecated overload takes one
    // explicitly.
    return inflate(inflater,root,attachToRoot,android.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FilterBarButtonBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // The cast throws ClassCastException when the layout's binding is not a
    // FilterBarButtonBinding.
    return (FilterBarButtonBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_filter_bar_button, root, attachToRoot, bindingComponent);
  }

  /**
   * Declared here so callers can set the listener on the base type without knowing the subclass.
   */
  public abstract void setClickListener(View.OnClickListener clickListener);
}
