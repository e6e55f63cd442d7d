package de.lorbevex.ekz.onleihe.util.list;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class ReorderTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback {

    private static final String TAG = "c";
    private final ItemMoveListener listener;
    /**
     * -1 means no drag is in progress; clearView() resets both.
     */
    private int fromPosition = -1;
    private int toPosition = -1;

    public ReorderTouchCallback(ItemMoveListener listener) {

        // drag in all four directions, no swipe
        super(51, 0);
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {

        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {

        return false;
    }

    /**
     * Rejects targets whose item view type differs. fromPosition keeps the first origin of the drag and
     * toPosition the latest target. The result of onItemMove is ignored and the move is always
     * accepted.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        if (this.fromPosition == -1) {
            this.fromPosition = fromPosition;
        }
        this.toPosition = toPosition;
        listener.onItemMove(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    /**
     * Reports one net move per drag: 2→3→4 gives onItemMoved(2, 4), while 2→3→2 reports nothing.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);

        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
            notifyMoved(fromPosition, toPosition);
        }
        toPosition = -1;
        fromPosition = -1;
    }

    private void notifyMoved(int fromPosition, int toPosition) {

        Log.d(TAG, "List item moved from positon " + fromPosition + " to position " + toPosition);
        listener.onItemMoved(fromPosition, toPosition);
    }
}
