/*
 * Contract for list entries that report a view type and build their row view.
 */
package de.lorbevex.ekz.onleihe.model;

import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {

	int getViewType();

	View getView(LayoutInflater inflater, View convertView);
}
