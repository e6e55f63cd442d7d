/*
 * Base binding for a list header layout. It holds the list, the included placeholder binding, the
 * header row and the divider as final fields, plus the theme item and ChapterList model that a
 * subclass stores in its setters and reads when binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.ChapterList;

public abstract class ListHeaderBindingBase extends ViewDataBinding {

   public final RecyclerView recyclerView;
   public final DualButtonBinding placeholder;
   public final android.widget.LinearLayout headerLayout;
   public final View divider;
   protected ThemeViewModel item;
   protected ChapterList viewModel;

   protected ListHeaderBindingBase(Object bindingComponent, View root, int localFieldCount, RecyclerView recyclerView, DualButtonBinding placeholder, android.widget.LinearLayout headerLayout, View divider) {
      super(bindingComponent, root, localFieldCount);
      this.recyclerView = recyclerView;
      this.placeholder = placeholder;
      // Making the placeholder a contained binding routes its rebind requests through this
      // binding.
      setContainedBinding(this.placeholder);
      this.headerLayout = headerLayout;
      this.divider = divider;
   }
   public abstract void setViewModel(ChapterList viewModel);
}
