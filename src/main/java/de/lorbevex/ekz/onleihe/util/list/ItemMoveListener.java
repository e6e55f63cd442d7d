package de.lorbevex.ekz.onleihe.util.list;

/**
 * Implementing class listens to item moves.
 * <p/>
 *
 */
public interface ItemMoveListener {

    /**
     * Called on each step of a drag; onItemMoved comes once, after the drag ends, with the net
     * positions.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position);

    boolean onItemMoved(int fromPosition, int toPosition);
}
