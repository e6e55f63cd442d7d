package de.lorbevex.ekz.onleihe.viewmodel;

/**
 * Search view that also keeps, reports and clears a selected position.
 */
public interface PositionedView extends SearchView2 {

    void setPosition(int position);

    void clearSelection();

    int getPosition();
}
