/*
 * Shows a filter bar in a RecyclerView: position 0 is always a button bound to the whole
 * FilterCollection, and each later position shows one filter item, shifted by FIRST_ITEM. The
 * static bind reuses an existing FilterBarAdapter by swapping its collection and listener, or
 * creates and installs a new one. A list observer stays registered on the items of whichever
 * collection is current, and swapping collections moves it and diffs old against new. Button
 * clicks pass through the adapter to the listener set last.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.ViewDataBinding;
import android.databinding.ObservableList;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding2.FilterBarButtonBinding;
import de.lorbevex.ekz.onleihe.binding2.FilterBarItemBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

public class FilterBarAdapter extends RecyclerView.Adapter {

   public static void bind(RecyclerView recyclerView, FilterCollection filterCollection, View.OnClickListener listener) {
      DefaultItemAnimator itemAnimator;
      RecyclerView.ItemAnimator tmp = recyclerView.getItemAnimator();
      if (tmp instanceof DefaultItemAnimator) {
         itemAnimator = (DefaultItemAnimator) tmp;
      } else {
         itemAnimator = new DefaultItemAnimator();
         recyclerView.setItemAnimator(itemAnimator);
      }
      // The diff reports every kept item as changed, since areContentsTheSame returns false;
      // without this, those rows would cross-fade on each update.
      itemAnimator.setSupportsChangeAnimations(false);
      if (filterCollection == null) {
         recyclerView.setAdapter((RecyclerView.Adapter) null);
      } else {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter instanceof FilterBarAdapter) {
            FilterBarAdapter fba = (FilterBarAdapter) adapter;
            // Keeps the existing adapter and its holders; only the collection and the listener are
            // replaced.
            fba.setFilterCollection(filterCollection);
            fba.setClickListener(listener);
         } else {
            FilterBarAdapter fba =
                  new FilterBarAdapter(filterCollection, ThemeViewModel.getInstance(recyclerView.getContext()));
            fba.setClickListener(listener);
            recyclerView.setAdapter(fba);
         }
      }
   }

   /**
    * Number of leading rows before the first filter item; adapter position p shows item p minus
    * FIRST_ITEM.
    */
   private static final int FIRST_ITEM = 1;

   private FilterCollection filterCollection;

   private View.OnClickListener clickListener;

   private final ThemeViewModel themeViewModel;

   private final WeakListChangedObserver<? extends ObservableList<FilterCollection.FilterItem>> itemsObserver;

   private FilterBarAdapter(FilterCollection filterCollection, ThemeViewModel themeViewModel) {
      this.filterCollection = filterCollection;
      this.themeViewModel = themeViewModel;
      this.itemsObserver = new WeakListChangedObserver<>(this, 1);
      this.filterCollection.getItems().addOnListChangedCallback(itemsObserver);
   }

   public void setFilterCollection(FilterCollection filterCollection) {
      // An equal collection returns early, leaving the observer where it is and sending no
      // notification.
      if (filterCollection.equals(this.filterCollection)) {
         return;
      }
      FilterCollection oldCollection = this.filterCollection;
      // The observer must leave the old list before joining the new one, or changes to the old
      // collection would still reach this adapter.
      this.filterCollection.getItems().removeOnListChangedCallback(this.itemsObserver);
      this.filterCollection = filterCollection;
      this.filterCollection.getItems().addOnListChangedCallback(this.itemsObserver);
      // Offset 1 keeps the button at position 0 on both sides. Example: an old collection with 2
      // items and a new one with 3 give list sizes 3 and 4, and row 0 matches only row 0.
      FilterDiffCallback diffCallback = new FilterDiffCallback(oldCollection, this.filterCollection, 1);
      DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);

   }

   private void setClickListener(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
   }

   public BindingViewHolder<? extends ViewDataBinding> createHolder(ViewGroup parent, int viewType) {
      LayoutInflater lif = LayoutInflater.from(parent.getContext());
      ViewDataBinding binding;
      switch (viewType) {
         case 1:
         case 0: {
            final FilterBarButtonBinding bbinding = FilterBarButtonBinding.inflate(lif, parent, false);
            binding = bbinding;
            if (viewType == 1) {
               View view = bbinding.getRoot();
               ViewGroup.LayoutParams lp = view.getLayoutParams();
               // The lone button of an empty bar spans the full width.
               lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
               view.setLayoutParams(lp);
            }
            // The button calls onButtonClick rather than the listener itself, so a listener set
            // later through bind also reaches holders created earlier.
            bbinding.setClickListener(this::onButtonClick);
            break;
         }
         default: {
            binding = FilterBarItemBinding.inflate(lif, parent, false);
         }
      }
      // The theme is set once at inflation; bindHolder only sets the viewModel variable.
      binding.setVariable(BR.themeVM, this.themeViewModel);
      return new BindingViewHolder<>(binding);
   }

   void onButtonClick(View button) {
      // Clicks that arrive before any listener is set are dropped.
      if (this.clickListener != null) {
         this.clickListener.onClick(button);
      }
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindHolder((BindingViewHolder<? extends ViewDataBinding>) holder, position);
   }

   public void bindHolder(BindingViewHolder<? extends ViewDataBinding> holder, int position) {
      ViewDataBinding binding = holder.getBinding();
      switch (getItemViewType(position)) {
         case 0:
         case 1: {
            binding.setVariable(BR.viewModel, this.filterCollection);
            break;
         }
         case 2: {
            // Subtracts the button row. Example: position 3 shows the item at index 2.
            binding.setVariable(BR.viewModel, this.filterCollection.getItems().get(position - FIRST_ITEM));

            break;
         }
      }
   }

   @Override
   public int getItemViewType(int position) {
      // A count equal to FIRST_ITEM means the collection is empty. Example: no items give one row
      // of type 1; two items give type 0 at position 0 and type 2 at positions 1 and 2.
      if (position < FIRST_ITEM && getItemCount() == FIRST_ITEM) {
         return 1;
      } else if (position < FIRST_ITEM) {
         return 0;
      } else {
         return 2;
      }
   }

   @Override
   public int getItemCount() {
      // The button row is counted even when the collection has no items, so the bar always has at
      // least one row.
      return this.filterCollection.getItems().size() + FIRST_ITEM;
   }

   private static class FilterDiffCallback extends DiffUtil.Callback {

      private final FilterCollection oldCollection;

      private final FilterCollection newCollection;

      private final int offset;

      FilterDiffCallback(FilterCollection oldCollection, FilterCollection newCollection, int offset) {
         this.oldCollection = oldCollection;
         this.newCollection = newCollection;
         this.offset = offset;
      }

      @Override
      public int getOldListSize() {
         return this.oldCollection.getItemCount() + offset;
      }

      @Override
      public int getNewListSize() {
         return this.newCollection.getItemCount() + offset;
      }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
         // Position 0 is the button on both sides and matches only itself; every other position
         // compares filter items by equals after removing the offset.
         if (oldItemPosition == 0 || newItemPosition == 0) {
            return oldItemPosition == newItemPosition;
         }
         final FilterCollection.FilterItem old = this.oldCollection.getItems().get(oldItemPosition - offset);
         final FilterCollection.FilterItem next = this.newCollection.getItems().get(newItemPosition - offset);
         return old.equals(next);
      }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
         return false;
      }
   }
}
