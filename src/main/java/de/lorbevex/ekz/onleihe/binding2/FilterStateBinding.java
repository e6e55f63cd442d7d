package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.LibraryItem;

/**
 * Base binding whose only variable is the LibraryItem held in item.
 */
public abstract class FilterStateBinding extends ViewDataBinding {
  protected LibraryItem item;

  protected FilterStateBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent,_root,_localFieldCount);
  }

}
