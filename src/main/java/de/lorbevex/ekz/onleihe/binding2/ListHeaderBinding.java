/*
 * Binds a list header layout to a ThemeViewModel and a ChapterList. Setters and observed property
 * changes only set bits in dirtyFlags and request a rebind; executeBindings later reads and clears
 * those bits and updates just the views whose inputs changed. The model's placeholder state and
 * busy flag decide whether the header and footer rows show. ChapterListAdapter.attach feeds the
 * list, and the included placeholder binding receives the theme and state. Observable inputs are
 * watched under local field ids 0–3, which onFieldChange maps back to dirty bits.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.reader.ChapterListAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;
import de.lorbevex.ekz.onleihe.reader.items.ChapterList;

public class ListHeaderBinding extends ListHeaderBindingBase {

   private static final IncludedLayouts includes;

   private static final SparseIntArray viewIdMap;
   static {
      // Seven binding slots: 0–3 are tagged views, 4 is the placeholder layout included inside
      // slot 0, and 5–6 are the header row and separator found by id.
      includes = new IncludedLayouts(7);
      includes.setIncludes(0, new String[]{"layout_placeholder"}, new int[]{4}, new int[]{R.layout.layout_placeholder});
      viewIdMap = new SparseIntArray();
      viewIdMap.put(R.id.llHeader, 5);
      viewIdMap.put(R.id.separator, 6);
   }
   // views
   private final FrameLayout rootFrame;
   private final LinearLayout headerLayout2;
   private final LinearLayout footerLayout;
   // dirty flag
   private  long dirtyFlags = -1;

   public ListHeaderBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewIdMap));
   }

   private ListHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // The 4 is the number of observable local fields, matching the four cases in onFieldChange.
      super(bindingComponent, root, 4
            , (RecyclerView) bindings[3]
            , (DualButtonBinding) bindings[4]
            , (LinearLayout) bindings[5]
            , (View) bindings[6]
            );
      // The tags were only needed to find the views while mapping, so they are cleared; setRootTag
      // then marks the root with this binding.
      this.recyclerView.setTag(null);
      this.rootFrame = (FrameLayout) bindings[0];
      this.rootFrame.setTag(null);
      this.headerLayout2 = (LinearLayout) bindings[1];
      this.headerLayout2.setTag(null);
      this.footerLayout = (LinearLayout) bindings[2];
      this.footerLayout.setTag(null);
      setRootTag(root);
      // rebind dirty flags
      invalidateAll();
   }

   @Override
   public void invalidateAll() {
      synchronized (this) {
         // Every view-update mask in executeBindings contains 0x40, so one pass refreshes all
         // views. The placeholder binding is invalidated too, because it runs at the end of that
         // pass.
         dirtyFlags = 0x40L;
      }
      placeholder.invalidateAll();
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized (this) {
         if (dirtyFlags != 0) {
            return true;
         }
      }
      if (placeholder.hasPendingBindings()) {
         return true;
      }
      return false;
   }

   @Override
   public boolean setVariable(int variableId, Object variable) {
      // Returns false for a variable id this layout does not use, so callers can tell it was
      // ignored.
      switch (variableId) {
         case BR.themeVM :
            setItem((ThemeViewModel) variable);
            return true;
         case BR.listViewModel :
            setViewModel((ChapterList) variable);
            return true;
      }
      return false;
   }

   public void setItem(ThemeViewModel item) {
      // Registering under local field 1 sends the new item's property changes to onFieldChange
      // case 1 and replaces the previous registration.
      updateRegistration(1, item);
      this.item = item;
      synchronized (this) {
         dirtyFlags |= 0x2L;
      }
      notifyPropertyChanged(BR.themeVM);
      super.requestRebind();
   }

   @Override
   public void setViewModel(ChapterList viewModel) {
      updateRegistration(2, viewModel);
      this.viewModel = viewModel;
      synchronized (this) {
         dirtyFlags |= 0x4L;
      }
      notifyPropertyChanged(BR.listViewModel);
      super.requestRebind();
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // Bit meanings: 0x1 state object, 0x2 item, 0x4 list model, 0x8 placeholder binding, 0x10
      // state.visible, 0x20 loading, 0x40 full invalidate. A handler returns true only for
      // properties it maps to a bit.
      switch (localFieldId) {
         case 0:
            return onChangeStatus((Placeholder) object, fieldId);
         case 1:
            return onChangeItem((ThemeViewModel) object, fieldId);
         case 2:
            return onChangeViewModel((ChapterList) object, fieldId);
         case 3:
            return onChangePlaceholder((DualButtonBinding) object, fieldId);
      }
      return false;
   }
   private boolean onChangeStatus(Placeholder Status, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x1L;
            }
            return true;
         }
         case BR.visible: {
            synchronized (this) {
               dirtyFlags |= 0x10L;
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
   private boolean onChangeViewModel(ChapterList ViewModel, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x4L;
            }
            return true;
         }
         // A new placeholder property means getState may now return a different object, so 0x1
         // forces the state to be read and registered again.
         case BR.placeholder: {
            synchronized (this) {
               dirtyFlags |= 0x1L;
            }
            return true;
         }
         // 0x20 appears in the masks that re-read busy, so a loading change recomputes both the
         // header and footer rows.
         case BR.loading: {
            synchronized (this) {
               dirtyFlags |= 0x20L;
            }
            return true;
         }
      }
      return false;
   }
   private boolean onChangePlaceholder(DualButtonBinding Placeholder, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x8L;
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
         // Copying and clearing under the lock means changes that arrive during this pass set
         // fresh bits and schedule another pass instead of being lost.
         dirtyFlags = this.dirtyFlags;
         this.dirtyFlags = 0;
      }
      ThemeViewModel item = this.item;
      ChapterList viewModel = this.viewModel;

      boolean viewModelBusy = false;
      int footerLayoutVisibility = 0;
      boolean viewModelBusy1 = false;
      int headerLayout2Visibility = 0;
      boolean stateVisible = false;
      Placeholder state = null;

      // 0x77 is every change bit except 0x8, the placeholder binding's own bit, which needs no
      // value from the models.
      if ((dirtyFlags & 0x77L) != 0) {

         if ((dirtyFlags & 0x75L) != 0) {

            if (viewModel != null) {
               // read viewModel.state
               state = viewModel.getState();
            }

            // Re-registering local field 0 on each pass follows whatever state object the model
            // returns now; a null model or state leaves stateVisible false.
            updateRegistration(0, state);

            if (state != null) {
               // read viewModel.state.visible
               stateVisible = state.isVisible();
            }
            if ((dirtyFlags & 0x75L) != 0) {
               if (stateVisible) {
                  dirtyFlags |= 0x100L;
               } else {
                  dirtyFlags |= 0x80L;
               }
            }
         }
         // The header row shows only while the model is busy: busy true gives VISIBLE, while busy
         // false or a null model gives GONE.
         if ((dirtyFlags & 0x64L) != 0) {

            if (viewModel != null) {
               // read viewModel.busy
               viewModelBusy1 = viewModel.isBusy();
            }
            if ((dirtyFlags & 0x64L) != 0) {
               if (viewModelBusy1) {
                  dirtyFlags |= 0x400L;
               } else {
                  dirtyFlags |= 0x200L;
               }
            }
            if (viewModelBusy1) {
               headerLayout2Visibility = View.VISIBLE;
            }
            else {
               headerLayout2Visibility = View.GONE;
            }
         }
      }
      // 0x80 was set above only when the state is hidden, so busy is read only in that case.
      if ((dirtyFlags & 0x80L) != 0) {

         if (viewModel != null) {
            // read viewModel.busy
            viewModelBusy = viewModel.isBusy();
         }
         if ((dirtyFlags & 0x64L) != 0) {
            if (viewModelBusy) {
               dirtyFlags |= 0x400L;
            } else {
               dirtyFlags |= 0x200L;
            }
         }
      }
      // The footer is GONE when the state is visible or the model is busy. For example, a visible
      // state gives GONE without reading busy, a hidden state with busy true gives GONE, and a
      // hidden state that is not busy gives VISIBLE.
      if ((dirtyFlags & 0x75L) != 0) {

         if (stateVisible) {
            viewModelBusy = true;
         }
         if ((dirtyFlags & 0x75L) != 0) {
            if (viewModelBusy) {
               dirtyFlags |= 0x1000L;
            } else {
               dirtyFlags |= 0x800L;
            }
         }
         if (viewModelBusy) {
            footerLayoutVisibility = View.GONE;
         }
         else {
            footerLayoutVisibility = View.VISIBLE;
         }
      }
      // The adapter is reattached with the current model and theme item whenever either changes
      // (0x46).
      if ((dirtyFlags & 0x46L) != 0) {
         ChapterListAdapter.attach(this.recyclerView, viewModel, item);
      }
      if ((dirtyFlags & 0x42L) != 0) {
         this.placeholder.setViewModel(item);
      }
      // The placeholder binding gets the current state whenever the model or its state object
      // changes; state may be null here.
      if ((dirtyFlags & 0x45L) != 0) {
         this.placeholder.setItemModel(state);
      }
      if ((dirtyFlags & 0x64L) != 0) {
         ViewLayoutBindings.setVisibilityFaded(this.headerLayout2, headerLayout2Visibility);
      }
      if ((dirtyFlags & 0x75L) != 0) {
         ViewLayoutBindings.setVisibilityFaded(this.footerLayout, footerLayoutVisibility);
      }
      // The included binding runs its own pending bindings last, after it has received the theme
      // and state set above.
      executeBindingsOn(placeholder);
   }
}
