/*
 * Lists every MediaCategory in a spinner-style adapter, with an extra first row that means no
 * selection. Positions 1 to n map to categories 0 to n−1, and position 0 or any position outside
 * that range yields null. The closed view and the drop-down rows share one layout and one binding
 * routine, which differ only in the dropDown variable.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.media.MediaCategories;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.Collections;

public class MediaCategoryAdapter extends ArrayAdapter {

   private MediaCategories.MediaCategory[] categories = MediaCategories.MediaCategory.values();

   public MediaCategoryAdapter(Context context) {
      super(context, R.layout.list_item_media_type, Collections.emptyList());
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView, parent, true);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      return bindView(position, convertView, parent, false);
   }


   @Override
   public Object getItem(int position) {
      return getCategory(position);
   }

   public MediaCategories.MediaCategory getCategory(int position) {
      // Example: with 3 categories getCount is 4, position 1 gives the first category, and
      // positions 0 and 4 give null.
      if (position < 1 || position > this.categories.length) return null;
      return this.categories[position - 1];
   }

   @Override
   public int getCount() {
      return this.categories.length + 1;
   }

   /**
    * A reused row keeps the binding created when it was inflated, fetched through getBinding. Each
    * call resets all four variables so no value from the previous position survives.
    */
   private View bindView(int position, View convertView, ViewGroup parent, boolean dropdown) {
      final ViewDataBinding binding;
      final View rowView;
      if (convertView == null) {
         binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.list_item_media_type, parent, false);
         rowView = binding.getRoot();
      } else {
         binding = DataBindingUtil.getBinding(convertView);
         rowView = convertView;
      }
      binding.setVariable(BR.themeVM, ThemeViewModel.getInstance(getContext()));
      binding.setVariable(BR.dropDown, dropdown);
      MediaCategories.MediaCategory category = getCategory(position);
      final String text;
      // Rows with a category are marked selected and show its title; the no-selection row is
      // unmarked and shows the no_selection string.
      if (category != null) {
         binding.setVariable(BR.selected, true);
         text = getContext().getString(category.getTitleRes());
      } else {
         binding.setVariable(BR.selected, false);
         text = getContext().getString(R.string.no_selection);
      }
      binding.setVariable(BR.label, text);
      binding.executePendingBindings();
      return rowView;
   }
}
