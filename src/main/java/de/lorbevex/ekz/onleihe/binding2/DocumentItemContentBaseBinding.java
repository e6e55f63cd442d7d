/*
 * Declares the common shape of a binding that wraps one included DocumentItemBaseBinding2, with
 * fields for the theme model, item and list model that subclass setters fill and forward into the
 * include.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class DocumentItemContentBaseBinding extends ViewDataBinding {
  public final DocumentItemBaseBinding2 contentBinding;
  protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel;
  protected de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item;
  protected de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel;
  protected DocumentItemContentBaseBinding(Object bindingComponent, View root_, int localFieldCount
      , DocumentItemBaseBinding2 contentBinding) {
    super(bindingComponent, root_, localFieldCount);
    this.contentBinding = contentBinding;
    // Ties the include's rebinds to this binding's cycle instead of leaving it independent.
    setContainedBinding(this.contentBinding);
  }
}
