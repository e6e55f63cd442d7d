/*
 * Stand-in for the expandable RecyclerView adapter (an outside library no registry serves) that
 * adapter/NavigationAdapter extends, written from its callers: a flat list of items in which each
 * header (type 1000) owns the items below it up to the next header; a header's holder expands and
 * collapses them. Mode 1 keeps one header expanded at a time.
 */
package com.a.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class a_2<T extends a_2.b_2> extends RecyclerView.Adapter<a_2.c_2> {

    public static final int TYPE_HEADER = 1000;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ACCORDION = 1;

    protected Context mContext;
    /** all items */
    protected List<T> bPy = new ArrayList<>();
    /** the items shown: headers, and the items of expanded headers */
    protected List<T> bPz = new ArrayList<>();
    private final Set<T> expanded = new HashSet<>();
    private int mode = MODE_NORMAL;

    public a_2(Context context) {
        mContext = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setItems(List<T> items) {
        bPy = items;
        expanded.clear();
        updateVisible();
    }

    @Override
    public int getItemCount() {
        return bPz.size();
    }

    @Override
    public int getItemViewType(int position) {
        return bPz.get(position).bPG;
    }

    protected boolean isExpanded(T header) {
        return expanded.contains(header);
    }

    protected void toggle(int position) {
        T header = bPz.get(position);
        if (!expanded.remove(header)) {
            if (mode == MODE_ACCORDION) {
                expanded.clear();
            }
            expanded.add(header);
        }
        updateVisible();
    }

    private void updateVisible() {
        List<T> visible = new ArrayList<>();
        boolean open = true;
        for (T item : bPy) {
            if (item.bPG == TYPE_HEADER) {
                open = expanded.contains(item);
                visible.add(item);
            } else if (open) {
                visible.add(item);
            }
        }
        bPz = visible;
        notifyDataSetChanged();
    }

    /** An item of the list, with its view type. */
    public static class b_2 {
        public int bPG;

        public b_2(int itemType) {
            this.bPG = itemType;
        }
    }

    public static class c_2 extends RecyclerView.ViewHolder {
        public c_2(View view) {
            super(view);
        }
    }

    /** The holder of a header: OY() expands or collapses its items, the arrow shows which. */
    public class a_3 extends c_2 {
        private final ImageView arrow;

        public a_3(View view, ImageView arrow) {
            super(view);
            this.arrow = arrow;
        }

        public void ln(int position) {
            arrow.setRotation(isExpanded(bPz.get(position)) ? 180f : 0f);
        }

        protected void OY() {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                toggle(position);
            }
        }
    }
}
