/*
 * Lists category rows and headings, with each item drawing its own row, and paints the selected
 * category blue and every other category white. setSelectedItem stores the position and redraws
 * the list. Only rows whose view type is LIST_ITEM count as enabled, so only they can be clicked
 * and get a colour.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.model.ListItem;

import java.util.List;

/**
 * Adapter der Kategorienliste: Überschriften und Kategorien, die gewählte
 * Zeile hervorgehoben.
 */
public class CategoryAdapter extends ArrayAdapter<ListItem> {

	private final LayoutInflater mInflater;
	/**
	 * -1 selects nothing, so every category starts white.
	 */
	private int selectedItem = -1;

	public CategoryAdapter(Context context, List<ListItem> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	public void setSelectedItem(int position) {
		selectedItem = position;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// One view type per ListItemRowType value; every item's getViewType must return an ordinal
		// below this count for row recycling to work.
		return Constants.ListItemRowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).getViewType() == Constants.ListItemRowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getItem(position).getView(mInflater, convertView);
		if (isEnabled(position)) {
			// Both colours are set each time, so a recycled row that was blue turns white again.
			view.setBackgroundColor(getContext().getResources().getColor(
					position == selectedItem ? R.color.blue : R.color.white));
		}
		return view;
	}
}
