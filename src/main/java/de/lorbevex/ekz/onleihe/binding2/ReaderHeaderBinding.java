/*
 * Binds a reader header layout to a ThemeViewModel, a click listener and a BookmarkList. Setters
 * and observed property changes set bits in dirtyFlags and request a rebind; executeBindings reads
 * and clears them and updates only the affected views. From the BookmarkList it reads the
 * placeholder state, the busy flag and a TeaReader controller, each watched under its own local
 * field id so that property changes come back through onFieldChange. These values decide the list,
 * toggle-row and details-row visibility, the action button's visibility, and the top margins of
 * the action frame and list. MixedItemAdapter.attach feeds the list, and the included placeholder
 * binding gets the theme and state.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.reader.MixedItemAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class ReaderHeaderBinding extends ItemDetailBinding2 {

   private static final IncludedLayouts includes;

   private static final SparseIntArray viewIdMap;
   static {
      // Nine slots: 0–3 are tagged container views, 4 is the action button, 5 the list, 6 the
      // placeholder layout included inside slot 1, and 7–8 the header row and divider found by id.
      includes = new IncludedLayouts(9);
      includes.setIncludes(1, new String[]{"layout_placeholder"}, new int[]{6}, new int[]{R.layout.layout_placeholder});
      viewIdMap = new SparseIntArray();
      viewIdMap.put(R.id.llHeader, 7);
      viewIdMap.put(R.id.vHeaderDivider, 8);
   }
   // views
   private final FrameLayout headerFrame;
   private final FrameLayout actionFrame;
   private final LinearLayout detailsLayout;
   private final LinearLayout toggleLayout;
   // dirty flag
   private long dirtyFlags = -1;

   public ReaderHeaderBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 9, includes, viewIdMap));
   }

   private ReaderHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Five observable local fields, matching cases 0–4 of onFieldChange. The list, button and
      // placeholder passed here are the recyclerView, actionButton and placeholder fields that
      // this class reads from its superclass.
      super(bindingComponent, root, 5
            , (RecyclerView) bindings[5]
            , (ImageButton) bindings[4]
            , (DualButtonBinding) bindings[6]
            , (LinearLayout) bindings[7]
            , (View) bindings[8]
            );
      this.recyclerView.setTag(null);
      this.actionButton.setTag(null);
      this.headerFrame = (FrameLayout) bindings[0];
      this.headerFrame.setTag(null);
      this.actionFrame = (FrameLayout) bindings[1];
      this.actionFrame.setTag(null);
      this.detailsLayout = (LinearLayout) bindings[2];
      this.detailsLayout.setTag(null);
      this.toggleLayout = (LinearLayout) bindings[3];
      this.toggleLayout.setTag(null);
      setRootTag(root);
      // rebind dirty flags
      invalidateAll();
   }

   @Override
   public void invalidateAll() {
      synchronized (this) {
         // Every view-update mask in executeBindings contains 0x400, so the first pass after
         // construction sets every view.
         dirtyFlags = 0x400L;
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
      switch (variableId) {
         case BR.themeVM :
            setItem((ThemeViewModel) variable);
            return true;
         case BR.contextMenuClickListener :
            setClickListener((View.OnClickListener) variable);
            return true;
         case BR.listViewModel :
            setPresenter((BookmarkList) variable);
            return true;
      }
      return false;
   }

   public void setItem(ThemeViewModel item) {
      updateRegistration(1, item);
      this.item = item;
      synchronized (this) {
         dirtyFlags |= 0x2L;
      }
      notifyPropertyChanged(BR.themeVM);
      super.requestRebind();
   }

   @Override
   public void setClickListener(View.OnClickListener clickListener) {
      // The listener is not observable, so no registration is made; bit 0x20 drives only the
      // setOnClickListener call.
      this.clickListener = clickListener;
      synchronized (this) {
         dirtyFlags |= 0x20L;
      }
      notifyPropertyChanged(BR.contextMenuClickListener);
      super.requestRebind();
   }

   @Override
   public void setPresenter(BookmarkList presenter) {
      // Local field 4 watches the BookmarkList. Its readerVM, placeholder and loading changes map
      // to the controller, state and busy bits.
      updateRegistration(4, presenter);
      this.presenter = presenter;
      synchronized (this) {
         dirtyFlags |= 0x10L;
      }
      notifyPropertyChanged(BR.listViewModel);
      super.requestRebind();
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      switch (localFieldId) {
         case 0:
            return onChangeStatus((Placeholder) object, fieldId);
         case 1:
            return onChangeItem((ThemeViewModel) object, fieldId);
         case 2:
            return onChangePlaceholder((DualButtonBinding) object, fieldId);
         case 3:
            return onChangeStatusViewModel((TeaReader) object, fieldId);
         case 4:
            return onChangeViewModel((BookmarkList) object, fieldId);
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
               dirtyFlags |= 0x40L;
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
   private boolean onChangePlaceholder(DualButtonBinding Placeholder, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x4L;
            }
            return true;
         }
      }
      return false;
   }
   private boolean onChangeStatusViewModel(TeaReader StatusViewModel, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x8L;
            }
            return true;
         }
         // listActionMode (0x80) feeds only the top margins and pagingAvailable (0x100) only the
         // action button, so each change redoes just its own part.
         case BR.listActionMode: {
            synchronized (this) {
               dirtyFlags |= 0x80L;
            }
            return true;
         }
         case BR.pagingAvailable: {
            synchronized (this) {
               dirtyFlags |= 0x100L;
            }
            return true;
         }
      }
      return false;
   }
   private boolean onChangeViewModel(BookmarkList ViewModel, int fieldId) {
      switch (fieldId) {
         case BR._all: {
            synchronized (this) {
               dirtyFlags |= 0x10L;
            }
            return true;
         }
         // A readerVM change can mean getController returns a different object, so 0x8 makes the
         // controller be read and registered again.
         case BR.readerVM: {
            synchronized (this) {
               dirtyFlags |= 0x8L;
            }
            return true;
         }
         case BR.placeholder: {
            synchronized (this) {
               dirtyFlags |= 0x1L;
            }
            return true;
         }
         // 0x200 appears in the busy masks 0x610 and 0x651, so a loading change redoes the details
         // and toggle rows.
         case BR.loading: {
            synchronized (this) {
               dirtyFlags |= 0x200L;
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
      View.OnClickListener clickListener = this.clickListener;
      BookmarkList presenter = this.presenter;

      float actionFrameMarginTop = 0f;
      float recyclerViewMarginTop = 0f;
      boolean viewModelBusy = false;
      boolean stateVisible = false;
      Placeholder state = null;
      boolean viewModelBusy1 = false;
      boolean stateVisible1 = false;
      TeaReader presenterController = null;
      int actionButtonVisibility = 0;
      int detailsLayoutVisibility = 0;
      int recyclerViewPlaceholderVisibility = 0;
      boolean viewModelBusy2 = false;
      int toggleLayoutVisibility = 0;

      // 0x7db covers every change bit that a derived value depends on; only 0x4 and 0x20 are left
      // out, since they need no model reads.
      if ((dirtyFlags & 0x7dbL) != 0) {

         if ((dirtyFlags & 0x651L) != 0) {

            if (presenter != null) {
               // read presenter.state
               state = presenter.getState();
            }

            // Re-registering local field 0 each pass follows the state object the presenter
            // returns now; with no presenter or no state, stateVisible stays false.
            updateRegistration(0, state);

            if (state != null) {
               // read presenter.state.visible
               stateVisible = state.isVisible();
            }
            if ((dirtyFlags & 0x451L) != 0) {
               if (stateVisible) {
                  dirtyFlags |= 0x4000L;
               } else {
                  dirtyFlags |= 0x2000L;
               }
            }
            if ((dirtyFlags & 0x651L) != 0) {
               if (stateVisible) {
                  dirtyFlags |= 0x40000L;
               } else {
                  dirtyFlags |= 0x20000L;
               }
            }
            // When applied (mask 0x451), the list is GONE while the placeholder state is visible
            // and VISIBLE otherwise.
            if ((dirtyFlags & 0x451L) != 0 && stateVisible) {
               recyclerViewPlaceholderVisibility = View.GONE;
            }
            else {
               recyclerViewPlaceholderVisibility = View.VISIBLE;
            }
         }
         // The details row shows only while the presenter is busy; a null presenter counts as not
         // busy and gives GONE.
         if ((dirtyFlags & 0x610L) != 0) {

            if (presenter != null) {
               // read presenter.busy
               viewModelBusy = presenter.isBusy();
            }
            if ((dirtyFlags & 0x610L) != 0) {
               if (viewModelBusy) {
                  dirtyFlags |= 0x400000L;
               } else {
                  dirtyFlags |= 0x200000L;
               }
            }
            if (viewModelBusy) {
               detailsLayoutVisibility = View.VISIBLE;
            }
            else {
               detailsLayoutVisibility = View.GONE;
            }
         }
         if ((dirtyFlags & 0x598L) != 0) {

            if (presenter != null) {
               // read presenter.controller
               presenterController = presenter.getController();
            }

            // Local field 3 follows the current controller, so its listActionMode and
            // pagingAvailable changes reach onChangeStatusViewModel.
            updateRegistration(3, presenterController);
            if ((dirtyFlags & 0x498L) != 0) {

               if (presenterController != null) {
                  // read presenter.controller.listActionMode
                  viewModelBusy2 = presenterController.isListActionMode();
               }
               if ((dirtyFlags & 0x498L) != 0) {
                  if (viewModelBusy2) {
                     dirtyFlags |= 0x1000L;
                     dirtyFlags |= 0x1000000L;
                  } else {
                     dirtyFlags |= 0x800L;
                     dirtyFlags |= 0x800000L;
                  }
               }
               // viewModelBusy2 holds controller.listActionMode. When it is true, both the action
               // frame and the list move down by the action bar size. Otherwise the frame uses
               // margin_normal and the list margin stays 0.
               if (viewModelBusy2) {
                  actionFrameMarginTop = actionFrame.getResources().getDimension(R.dimen.tea_reader_action_bar_size);
               }
               else {
                  actionFrameMarginTop = actionFrame.getResources().getDimension(R.dimen.margin_normal);
               }
               if (viewModelBusy2) {
                  recyclerViewMarginTop = recyclerView.getResources().getDimension(R.dimen.tea_reader_action_bar_size);
               }
            }
            if ((dirtyFlags & 0x518L) != 0) {

               if (presenterController != null) {
                  // read presenter.controller.isPagingAvailable()
                  stateVisible1 = presenterController.isPagingAvailable();
               }
               if ((dirtyFlags & 0x518L) != 0) {
                  if (stateVisible1) {
                     dirtyFlags |= 0x100000L;
                  } else {
                     dirtyFlags |= 0x80000L;
                  }
               }
               // The action button shows only when the controller reports paging available; a null
               // controller leaves the flag false and gives GONE.
               if (stateVisible1) {
                  actionButtonVisibility = View.VISIBLE;
               }
               else {
                  actionButtonVisibility = View.GONE;
               }
            }
         }
      }
      // 0x20000 was set above only when the state is hidden, so busy is read only in that case.
      if ((dirtyFlags & 0x20000L) != 0) {

         if (presenter != null) {
            // read presenter.busy
            viewModelBusy1 = presenter.isBusy();
         }
         if ((dirtyFlags & 0x610L) != 0) {
            if (viewModelBusy1) {
               dirtyFlags |= 0x400000L;
            } else {
               dirtyFlags |= 0x200000L;
            }
         }
      }
      // The toggle row is GONE if the state is visible or the presenter is busy. For example, a
      // hidden state with busy false gives VISIBLE, a hidden state with busy true gives GONE, and
      // a visible state gives GONE without reading busy.
      if ((dirtyFlags & 0x651L) != 0) {

         if (stateVisible) {
            viewModelBusy1 = true;
         }
         if ((dirtyFlags & 0x651L) != 0) {
            if (viewModelBusy1) {
               dirtyFlags |= 0x10000L;
            } else {
               dirtyFlags |= 0x8000L;
            }
         }
         if (viewModelBusy1) {
            toggleLayoutVisibility = View.GONE;
         }
         else {
            toggleLayoutVisibility = View.VISIBLE;
         }
      }
      // Both margins are set under the same mask from one listActionMode value, so the list and
      // the action frame never reflect different modes.
      if ((dirtyFlags & 0x498L) != 0) {
         ViewLayoutBindings.setTopMargin(this.recyclerView, recyclerViewMarginTop);
         ViewLayoutBindings.setTopMargin(this.actionFrame, actionFrameMarginTop);
      }
      if ((dirtyFlags & 0x451L) != 0) {
         ViewLayoutBindings.setVisibilityFaded(this.recyclerView, recyclerViewPlaceholderVisibility);
      }
      if ((dirtyFlags & 0x412L) != 0) {
         // The adapter is reattached with the current presenter and theme item whenever either
         // changes (0x412).
         MixedItemAdapter.attach(this.recyclerView, presenter, item);
      }
      if ((dirtyFlags & 0x420L) != 0) {
         this.actionButton.setOnClickListener(clickListener);
      }
      if ((dirtyFlags & 0x518L) != 0) {
         this.actionButton.setVisibility(actionButtonVisibility);
      }
      if ((dirtyFlags & 0x402L) != 0) {
         this.placeholder.setViewModel(item);
      }
      // The placeholder binding receives the state whenever the presenter or its state object
      // changes; state may be null.
      if ((dirtyFlags & 0x411L) != 0) {
         this.placeholder.setItemModel(state);
      }
      if ((dirtyFlags & 0x610L) != 0) {
         ViewLayoutBindings.setVisibilityFaded(this.detailsLayout, detailsLayoutVisibility);
      }
      if ((dirtyFlags & 0x651L) != 0) {
         ViewLayoutBindings.setVisibilityFaded(this.toggleLayout, toggleLayoutVisibility);
      }
      // The included binding runs its own pending bindings last, after receiving the theme and
      // state set above.
      executeBindingsOn(placeholder);
   }
}
