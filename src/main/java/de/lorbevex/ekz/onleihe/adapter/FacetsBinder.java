/*
 * Binds a facet filter manager's groups to a RecyclerView, one row per group, with a switch layout
 * for FacetFilterItem groups and a default layout for all others. The static bind installs a new
 * instance, or clears the adapter when no manager is given. The instance keeps a snapshot of the
 * group list. When the manager reports a groups change, the old snapshot is diffed against the
 * fresh list and only the differing rows are notified. Each row binding gets its group, the theme
 * view model and the shared FacetsAdapter listener.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.ViewDataBinding;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.FacetGroupDefaultBinding;
import de.lorbevex.ekz.onleihe.binding2.FacetGroupSwitchBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterItem;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FacetGroupHolder;

import java.util.List;

public class FacetsBinder extends RecyclerView.Adapter {

   public static void bind(RecyclerView recyclerView, FacetFilterManager filterCollection, ThemeViewModel themeViewModel,
                           FacetsAdapter listener) {
      if (filterCollection != null) {
         recyclerView.setAdapter(new FacetsBinder(filterCollection, themeViewModel, listener));
      } else {
         recyclerView.setAdapter((RecyclerView.Adapter) null);
      }
   }

   private final FacetFilterManager filterManager;

   /**
    * Last list handed to RecyclerView, kept only as the old side of the next diff; binding and
    * counting read the manager's current list instead.
    */
   private List<FacetGroupHolder> groups;

   private final ThemeViewModel themeViewModel;

   private final FacetsAdapter listener;

   public FacetsBinder(FacetFilterManager filterCollection, ThemeViewModel themeViewModel, FacetsAdapter selectionAdapter) {
      this.filterManager = filterCollection;
      this.groups = this.filterManager.getGroups();
      this.themeViewModel = themeViewModel;
      this.listener = selectionAdapter;

      this.filterManager.addOnPropertyChangedCallback(
            new WeakPropertyChangedCallback<>(this, BR.groups, FacetsBinder::onGroupsChanged));
   }

   private static void onGroupsChanged(FacetsBinder adapter, FacetFilterManager filterCollection, int propertyId) {
      // Java evaluates arguments left to right, so the first argument is the previous snapshot and
      // the second both stores and passes the new list; swapping them would diff the new list
      // against itself.
      FacetsDiffCallback diffCallback = new FacetsDiffCallback(adapter.groups, adapter.groups = filterCollection.getGroups());
      // Because areContentsTheSame always returns false, every group kept across the change is
      // also dispatched as changed and rebound.
      DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(adapter);
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
   }

   public BindingViewHolder<? extends ViewDataBinding> createHolder(ViewGroup parent, int viewType) {
      LayoutInflater lif = LayoutInflater.from(parent.getContext());
      ViewDataBinding binding;
      switch (viewType) {
         case 0: {
            binding = FacetGroupSwitchBinding.inflate(lif, parent, false);
            break;
         }
         default: {
            binding = FacetGroupDefaultBinding.inflate(lif, parent, false);
         }
      }
      return new BindingViewHolder<>(binding);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindHolder((BindingViewHolder<? extends ViewDataBinding>) holder, position);
   }

   public void bindHolder(BindingViewHolder<? extends ViewDataBinding> holder, int position) {
      final FacetGroupHolder facetGroup = this.filterManager.getGroups().get(position);
      ViewDataBinding binding = holder.getBinding();
      binding.setVariable(BR.viewModel, facetGroup);
      binding.setVariable(BR.themeVM, this.themeViewModel);
      binding.setVariable(BR.listener, listener);
      // Applies the three variables at once rather than on the next frame, so the row shows its
      // new group before it is measured.
      binding.executePendingBindings();
   }

   @Override
   public int getItemCount() {
      return this.filterManager.getGroups().size();
   }

   @Override
   public int getItemViewType(int position) {
      // Type 0 selects the switch layout in createHolder; every other group gets 1 and the default
      // layout.
      return (this.filterManager.getGroups().get(position) instanceof FacetFilterItem) ? 0 : 1;
   }


   public interface FacetsAdapter {

      void onGroupSelected(FacetGroupHolder group);
   }

   /**
    * Matches groups by equals, so a group equal to one in the old list keeps its row and may be
    * reported as moved instead of removed and inserted.
    */
   private static class FacetsDiffCallback<T> extends DiffUtil.Callback {

      private final List<T> oldList;

      private final List<T> newList;

      FacetsDiffCallback(List<T> oldList, List<T> newList) {
         this.oldList = oldList;
         this.newList = newList;
      }

      @Override
      public int getOldListSize() {
         return this.oldList.size();
      }

      @Override
      public int getNewListSize() {
         return this.newList.size();
      }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
         return this.oldList.get(oldItemPosition).equals(this.newList.get(newItemPosition));
      }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
         return false;
      }
   }
}
