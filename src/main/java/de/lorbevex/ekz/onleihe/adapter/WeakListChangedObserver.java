/*
 * Forwards changes from an ObservableList to a RecyclerView adapter, shifting every position by a
 * fixed offset so the list can sit after other rows. The adapter is held weakly, and the first
 * change that finds it collected unregisters this callback from the list.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.ObservableList;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

class WeakListChangedObserver<T extends ObservableList> extends ObservableList.OnListChangedCallback<T> {

    private final WeakReference<RecyclerView.Adapter> adapterRef;
    /**
     * Added to list positions before notifying; onChanged does not use it because it redraws
     * everything.
     */
    private final int offset;

    WeakListChangedObserver(RecyclerView.Adapter adapter, int offset) {
        this.adapterRef = new WeakReference<>(adapter);
        this.offset = offset;
    }

    @Override
    public void onChanged(T sender) {
        RecyclerView.Adapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            sender.removeOnListChangedCallback(this);
        }
    }

    @Override
    public void onItemRangeChanged(T sender, int positionStart, int itemCount) {
        RecyclerView.Adapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.notifyItemRangeChanged(positionStart + offset, itemCount);
        } else {
            sender.removeOnListChangedCallback(this);
        }
    }

    @Override
    public void onItemRangeInserted(T sender, int positionStart, int itemCount) {
        RecyclerView.Adapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.notifyItemRangeInserted(positionStart + offset, itemCount);
        } else {
            sender.removeOnListChangedCallback(this);
        }
    }

    @Override
    public void onItemRangeMoved(T sender, int fromPosition, int toPosition, int itemCount) {
        RecyclerView.Adapter adapter = adapterRef.get();
        if (adapter != null) {
            for (int i = 0; i < itemCount; i++) {
                adapter.notifyItemMoved(fromPosition + offset + i, toPosition + offset + i);
            }
        } else {
            sender.removeOnListChangedCallback(this);
        }
    }

    @Override
    public void onItemRangeRemoved(T sender, int positionStart, int itemCount) {
        RecyclerView.Adapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(positionStart + offset, itemCount);
        } else {
            sender.removeOnListChangedCallback(this);
        }
    }
}
