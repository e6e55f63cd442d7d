/*
 * Feeds a ListView from the library selection view model's display items, which mix section
 * headers and library entries. The list given to ArrayAdapter is empty and unused, because every
 * count, item and view lookup goes to getDisplayItems() instead. A change of the listItems
 * property triggers a full notifyDataSetChanged. SectionIndexer calls are passed to the view
 * model, letting the list jump between sections.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.Observable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SectionHeader;

import java.util.Collections;

public class LibraryListAdapter extends ArrayAdapter<Object> implements SectionIndexer {

   private LibrarySelectionViewModel viewModel;

   public LibraryListAdapter(Context context, LibrarySelectionViewModel viewModel) {
      // Resource id 0 is never inflated because getView is overridden.
      super(context, 0, Collections.emptyList());
      this.viewModel = viewModel;
      viewModel.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, BR.listItems, LibraryListAdapter::onViewModelChanged));
   }

   private static void onViewModelChanged(LibraryListAdapter adapter, Observable observable, int propertyId) {
      adapter.notifyDataSetChanged();
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      int itemViewType = getItemViewType(position);
      ViewDataBinding binding;
      View view;
      // A new row is inflated with the layout for its type. Because getViewTypeCount returns 2,
      // ListView only hands back a convertView of the same type, and that view's existing binding
      // is fetched.
      if (convertView == null) {
         final int layout = itemViewType == 0 ? R.layout.list_section_library : R.layout.list_item_library;
         binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), layout, parent, false);
         view = binding.getRoot();
      } else {
         binding = DataBindingUtil.bind(convertView);
         view = convertView;
      }
      // executePendingBindings applies the item immediately, before ListView measures the reused
      // row.
      binding.setVariable(BR.viewModel, this.viewModel.getDisplayItems().get(position));
      binding.executePendingBindings();
      return view;
   }

   @Override
   public int getItemViewType(int position) {
      if (this.viewModel.getDisplayItems().get(position) instanceof SectionHeader) {
         return 0;
      } else {
         return 1;
      }
   }

   @Override
   public int getViewTypeCount() {
      return 2;
   }

   @Override
   public boolean isEnabled(int position) {
      // Only library entries, type 1, can be clicked; section headers cannot.
      return getItemViewType(position) == 1;
   }

   @Override
   public boolean areAllItemsEnabled() {
      // Returning false makes ListView consult isEnabled row by row, which it skips when all items
      // are enabled.
      return false;
   }

   @Override
   public Object getItem(int position) {
      return this.viewModel.getDisplayItems().get(position);
   }

   @Override
   public int getCount() {
      return this.viewModel.getDisplayItems().size();
   }

   @Override
   public Object[] getSections() {
      return this.viewModel.getSectionTitles();
   }

   @Override
   public int getPositionForSection(int section) {
      return this.viewModel.getPositionForSection(section);
   }

   @Override
   public int getSectionForPosition(int position) {
      return this.viewModel.getSectionForPosition(position);
   }
}
