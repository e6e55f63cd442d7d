/*
 * A list row that shows one section title in the category list.
 */
package de.lorbevex.ekz.onleihe.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;

/**
 * Überschrift eines Bereichs in der Kategorienliste.
 */
public class CategoryHeader implements ListItem {

	private final String name;

	public CategoryHeader(String name) {
		this.name = name;
	}

	@Override
	public int getViewType() {
		// The HEADER_ITEM ordinal lets the adapter keep header rows apart from category rows when
		// it recycles views.
		return Constants.ListItemRowType.HEADER_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view = convertView;
		// A recycled header view is reused as it is; the section_header layout is inflated only
		// when none is passed in.
		if (view == null) {
			view = inflater.inflate(R.layout.section_header, null);
		}
		((TextView) view.findViewById(R.id.list_item_section_text)).setText(name);
		// Hidden on every bind, recycled views included.
		view.findViewById(R.id.sonstigelabel).setVisibility(View.GONE);
		return view;
	}
}
