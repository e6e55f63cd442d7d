/*
 * Binds the text color of a search field to a ThemeViewModel. setItem and observed changes set
 * dirty bits and request a rebind; executeBindings then reads item.primaryColor, watches that
 * ObservableInt under local field 0 and applies its value to the input field.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.support.design.widget.TextInputEditText;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class SearchFieldBinding2 extends SearchFieldBindingBase {

   private static final IncludedLayouts includes;

   private static final SparseIntArray viewIdMap;
   static {
      // With no includes and no id-only views, mapBindings fills two slots from tagged views: the
      // frame at 0 and the input field at 1.
      includes = null;
      viewIdMap = null;
   }
   // views
   private final FrameLayout frame;
   // dirty flag
   private long dirtyFlags = -1;

   public SearchFieldBinding2(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 2, includes, viewIdMap));
   }

   private SearchFieldBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      super(bindingComponent, root, 2
            , (TextInputEditText) bindings[1]
            );
      this.frame = (FrameLayout) bindings[0];
      this.frame.setTag(null);
      this.inputField.setTag(null);
      setRootTag(root);
      // rebind dirty flags
      invalidateAll();
   }

   @Override
   public void invalidateAll() {
      synchronized (this) {
         // 0x4 lies inside the only mask, 0x7, so a full invalidate reapplies the text color.
         dirtyFlags = 0x4L;
      }
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized (this) {
         if (dirtyFlags != 0) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean setVariable(int variableId, Object variable) {
      switch (variableId) {
         case BR.themeVM :
            setItem((ThemeViewModel) variable);
            return true;
      }
      return false;
   }

   @Override
   public void setItem(ThemeViewModel item) {
      // Local field 1 watches the item itself; local field 0 is registered in executeBindings for
      // its primaryColor.
      updateRegistration(1, item);
      this.item = item;
      synchronized (this) {
         dirtyFlags |= 0x2L;
      }
      notifyPropertyChanged(BR.themeVM);
      super.requestRebind();
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      switch (localFieldId) {
         case 0:
            return onChangeTextColor((android.databinding.ObservableInt) object, fieldId);
         case 1:
            return onChangeItem((ThemeViewModel) object, fieldId);
      }
      return false;
   }
   private boolean onChangeTextColor(android.databinding.ObservableInt TextColor, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x1L;
            }
            return true;
         }
      }
      return false;
   }
   private boolean onChangeItem(ThemeViewModel Item, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x2L;
            }
            return true;
         }
      }
      return false;
   }

   @Override
   protected void executeBindings() {
      long dirtyFlags = 0;
      synchronized (this) {
         // Copying and clearing under the lock lets changes that arrive mid-pass schedule another
         // pass instead of being lost.
         dirtyFlags = this.dirtyFlags;
         this.dirtyFlags = 0;
      }
      android.databinding.ObservableInt TextColorPrimaryColor = null;
      int viewModelTextColorPrimaryColor = 0;
      ThemeViewModel item = this.item;

      if ((dirtyFlags & 0x7L) != 0) {

            if (item != null) {
               // read item.primaryColor
               TextColorPrimaryColor = item.primaryColor;
            }

            // Re-registering local field 0 each pass moves the listener to the current
            // primaryColor, so a later change to it triggers onChangeTextColor and another pass.
            updateRegistration(0, TextColorPrimaryColor);


            // With no item or no primaryColor the value stays 0, and 0 is still passed to
            // setTextColor, which treats it as a fully transparent ARGB color.
            if (TextColorPrimaryColor != null) {
               // read item.primaryColor.get()
               viewModelTextColorPrimaryColor = TextColorPrimaryColor.get();
            }
      }
      if ((dirtyFlags & 0x7L) != 0) {

         this.inputField.setTextColor(viewModelTextColorPrimaryColor);
      }
   }
}
