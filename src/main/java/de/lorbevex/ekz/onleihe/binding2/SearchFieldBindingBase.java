/*
 * Base binding for a search field, holding the text input field and the theme item that subclasses
 * store in setItem and apply when binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class SearchFieldBindingBase extends ViewDataBinding {

   public final TextInputEditText inputField;
   protected ThemeViewModel item;

   protected SearchFieldBindingBase(Object bindingComponent, View root, int localFieldCount, TextInputEditText inputField) {
      super(bindingComponent, root, localFieldCount);
      this.inputField = inputField;
   }
   public abstract void setItem(ThemeViewModel item);
}
