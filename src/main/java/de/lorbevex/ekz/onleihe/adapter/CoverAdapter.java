/*
 * Feeds a list of ListItem objects to a list view, letting each item build its own row and report
 * its own row type, so that recycled rows are only handed back to items of the same type. The
 * number of view types is the count of Constants.ListItemRowType values, so each item's
 * getViewType must return a value below that count.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.model.ListItem;

import java.util.List;

public class CoverAdapter extends ArrayAdapter{
    private LayoutInflater mInflater;
    private Context mContext;
    public CoverAdapter(Context context, List<ListItem> libraries){
        // No row layout is set: each row is the item's own view (getView below).
        super(context, 0, libraries);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return Constants.ListItemRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return ((ListItem) getItem(position)).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled row, which may be null, is passed to the item together with the shared
        // inflater; parent is not passed on, so the item inflates without it.
        return ((ListItem) getItem(position)).getView(mInflater, convertView);
    }
}
