/*
 * Adapts the data-binding OnItemSelected callback to an ItemSelectedHandler and passes along the
 * position fixed at construction, so one handler can serve many rows and still tell them apart.
 */
package de.lorbevex.ekz.onleihe.listeners;

import android.view.View;
import android.widget.AdapterView;

public final class ItemSelectedListener
        implements android.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected {

    final ItemSelectedHandler handler;
    final int position;

    public ItemSelectedListener(ItemSelectedHandler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int newPosition, long id) {
        // position is the row this listener was built for, while newPosition is the item just
        // picked in the AdapterView.
        handler.onItemSelected(position, parent, view, newPosition, id);
    }

    public interface ItemSelectedHandler {

        void onItemSelected(int position, AdapterView<?> parent, View view, int newPosition, long id);
    }
}
