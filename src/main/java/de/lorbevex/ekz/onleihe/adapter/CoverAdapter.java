package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import de.lorbevex.ekz.onleihe.model.ListItem;

import java.util.List;

public class CoverAdapter extends ArrayAdapter{
    private LayoutInflater mInflater;
    private Context mContext;
    public CoverAdapter(Context context, List<ListItem> libraries){
        // Passes 0 as the row layout resource, so no default row layout is set.
        super(context, 0, libraries);
        mContext = context;
    }
}
