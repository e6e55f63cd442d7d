/*
 * Base binding for a layout with an image button, an included placeholder binding, a header row, a
 * list and a divider. It keeps those views as final fields and leaves the theme item, click
 * listener and list model for subclasses to store and push into the views.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationList;

public abstract class ActionButtonBindingBase extends ViewDataBinding {

   public final android.widget.ImageButton button;
   public final DualButtonBinding placeholder;
   public final android.widget.LinearLayout headerLayout;
   public final RecyclerView recyclerView;
   public final View divider;
   protected ThemeViewModel item;
   protected View.OnClickListener clickListener;
   protected AnnotationList buttonViewModel;

   protected ActionButtonBindingBase(Object bindingComponent, View root, int localFieldCount, android.widget.ImageButton button, DualButtonBinding placeholder, android.widget.LinearLayout headerLayout, RecyclerView recyclerView, View divider) {
      super(bindingComponent, root, localFieldCount);
      this.button = button;
      this.placeholder = placeholder;
      // Making the placeholder a contained binding links the included layout's binding to this
      // one, so its rebind requests go through the parent.
      setContainedBinding(this.placeholder);
      this.headerLayout = headerLayout;
      this.recyclerView = recyclerView;
      this.divider = divider;
   }
   public abstract void setClickListener(View.OnClickListener clickListener);
   public abstract void setButtonViewModel(AnnotationList buttonViewModel);
}
