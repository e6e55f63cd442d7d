/*
 * Renders NavigationDrawerItem entries as list rows that show a label and an icon, reusing
 * recycled rows where the list offers them.
 */
package de.lorbevex.ekz.onleihe.reader.navigationdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.reader.ResourceIds;

import java.util.ArrayList;

public class NavigationDrawerItemAdapter extends ArrayAdapter<NavigationDrawerItem> {

	public NavigationDrawerItemAdapter(Context context, ArrayList<NavigationDrawerItem> items) {
		// The -1 layout id is never used, because getView always inflates or reuses its own row
		// layout.
		super(context, -1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		NavigationDrawerItem item = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			// parent is passed for layout parameters only; attachToRoot is false because the
			// ListView adds the row itself.
			convertView = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.rmsdk__layout_navigationdrawer_item, parent, false);
		}
		TextView itemText = (TextView) convertView.findViewById(ResourceIds.IdRes.rmsdk__ndItemText);
		itemText.setText(item.getText());

		ImageView itemLogo = (ImageView) convertView.findViewById(ResourceIds.IdRes.rmsdk__ndItemLogo);
		itemLogo.setImageResource(item.getIconId());

		View itemSeparator = convertView.findViewById(ResourceIds.IdRes.rmsdk__ndItemSeparator);
		// Only the second-to-last row shows a separator: with 5 items that is position 3, and with
		// 1 item getCount() - 2 is -1, so no row shows one. Both branches set visibility because a
		// recycled row may still carry the previous state.
		if (position == getCount() - 2) {
			itemSeparator.setVisibility(View.VISIBLE);
		} else {
			itemSeparator.setVisibility(View.GONE);
		}

		return convertView;
	}

}
