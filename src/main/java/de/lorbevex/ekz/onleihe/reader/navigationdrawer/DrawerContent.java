/*
 * Pairs a drawer list's adapter with the click handler for its items.
 */
package de.lorbevex.ekz.onleihe.reader.navigationdrawer;

import android.widget.AdapterView;
import android.widget.ListAdapter;

public interface DrawerContent {

	AdapterView.OnItemClickListener getItemClickListener();

	ListAdapter getAdapter();
}
