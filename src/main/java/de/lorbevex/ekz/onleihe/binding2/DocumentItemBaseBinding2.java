/*
 * Defines the typed view references and three bindable variables for a document list card: a theme
 * model for images and backgrounds, the search entry shown, and the list model that drives the
 * bottom bar. Concrete subclasses implement the three setters and decide how each value reaches
 * the views and the two included bindings. The constructor stores each view and registers both
 * includes as contained bindings, which ties their rebinds to this binding. The item field is the
 * only variable that can be read back, through getItem.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.view.MultilineEllipsizeTextView;

public abstract class DocumentItemBaseBinding2 extends ViewDataBinding {
  public final LinearLayout bodyLayout;
  public final ImageButton moveButton;
  public final ImageView coverView;
  protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel;
  public final DocumentItemBottomBarBinding headBinding;
  public final RelativeLayout contentLayout;
  public final DocumentItemBottomBarBinding2 bottomBarBinding;
  protected de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item;
  protected de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel;
  public final MultilineEllipsizeTextView descriptionView;
  public final TextView titleView;
  protected DocumentItemBaseBinding2(Object bindingComponent, View root_, int localFieldCount
      , LinearLayout bodyLayout, ImageButton moveButton, ImageView coverView
      , DocumentItemBottomBarBinding headBinding, RelativeLayout contentLayout
      , DocumentItemBottomBarBinding2 bottomBarBinding
      , MultilineEllipsizeTextView descriptionView, TextView titleView) {
    super(bindingComponent, root_, localFieldCount);
    this.bodyLayout = bodyLayout;
    this.moveButton = moveButton;
    this.coverView = coverView;
    this.headBinding = headBinding;
    setContainedBinding(this.headBinding);
    this.contentLayout = contentLayout;
    this.bottomBarBinding = bottomBarBinding;
    setContainedBinding(this.bottomBarBinding);
    this.descriptionView = descriptionView;
    this.titleView = titleView;
  }
  public abstract void setImageModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel);
  public abstract void setItem(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item);
  /**
   * Returns the stored item field, which the shown subclass assigns in setItem; it is null before
   * any item is set.
   */
  public de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel getItem() {
    return item;
  }
  public abstract void setBottomBarModel(de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel);
}
