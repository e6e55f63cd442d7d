/*
 * Base binding for a layout with two Toolbars and a ViewPager, which are exposed as final public
 * fields and set once in the constructor. It also holds a PositionedView, a FragmentManager and a
 * click listener, whose abstract setters concrete subclasses must implement.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;

public abstract class ToolbarPagerBinding extends ViewDataBinding {
  protected PositionedView filterModel;
  protected android.support.v4.app.FragmentManager fragmentManager;
  public final android.support.v7.widget.Toolbar toolbar;
  public final android.support.v7.widget.Toolbar secondaryToolbar;
  public final ViewPager viewPager;
  protected View.OnClickListener clickListener;

  /**
   * The subclass passes in the three views; this class does not look them up itself.
   */
  protected ToolbarPagerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, android.support.v7.widget.Toolbar toolbar,
      android.support.v7.widget.Toolbar secondaryToolbar,
      ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.secondaryToolbar = secondaryToolbar;
    this.viewPager = viewPager;
  }

  public abstract void setFilterModel(PositionedView filterModel);

  public abstract void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager);

  public abstract void setClickListener(View.OnClickListener clickListener);

}
