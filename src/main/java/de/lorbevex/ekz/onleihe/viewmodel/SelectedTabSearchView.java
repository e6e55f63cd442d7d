/*
 * Wraps another search view and delegates to it, adding one tracked selection index. getItem marks
 * each item it returns as selected or not. setPosition uses getItem to update the old and new
 * items and loads the page of a selection that is not loaded yet. A total-count notification pulls
 * the selection back inside the result list. While the wrapped view is busy with no total, a
 * cached total keeps the list long enough to include the selection. The selection is written to
 * the state bundle before the wrapped state, and restored after it.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.os.Bundle;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Wraps another SearchView2 as a plain list with one selected item, without tabs, filters, header
 * or search bar. Listener methods do nothing here; the state methods keep the selected
 * position. selectedPosition -1 means no selection.
 */
public class SelectedTabSearchView extends ForwardingSearchViewModel implements PositionedView {

    private int selectedPosition;
    /**
     * Last total reported by the wrapped view, used as a fallback while it is loading.
     */
    private int cachedTotal;

    public SelectedTabSearchView(SearchView2 view, int defaultPosition, int cachedTotal) {
        super(view);
        this.selectedPosition = defaultPosition;
        this.cachedTotal = cachedTotal;
    }

    @Override
    public boolean isFilterVisible() {
        return false;
    }

    @Override
    public boolean isSearchBarVisible() {
        return false;
    }

    @Override
    public void addEditModeListener(OnEditModeChangeListener l) {

    }

    @Override
    public void addTabsListener(OnTabsChangeListener l) {

    }

    @Override
    public void addTitleListener(OnTitleChangeListener l) {

    }

    @Override
    public void selectSortOption(TabItem2 model) {
    }

    @Override
    public void addItem(SearchEntryViewModel item) {
        // Instead of adding the item, this moves the selection to the index the wrapped view
        // reports for it.
        this.setPosition(this.indexOf(item));
    }

    @Override
    public List<TabItem2> getSortOptions() {
        return Collections.emptyList();
    }

    @Override
    public void notifyPropertyChanged(int fieldId) {
        int total = 0;
        // Only total-count changes can clamp the selection. For example, a new total of 10 with
        // selection 12 selects 9, while a total of 0 leaves the selection untouched. The
        // BR.position notification from setPosition also passes through here.
        if (fieldId == BR.totalResultCount) {
            total = super.getTotalResultCount();
            if (total > 0 && total <= this.selectedPosition) {
                this.setPosition(total - 1);
            }
        }
        super.notifyPropertyChanged(fieldId);
    }

    @Override
    public int getTotalResultCount() {
        int total = super.getTotalResultCount();
        // While busy and the wrapped view reports no total yet, this returns the cached total if
        // it is ahead of the selection, else one past it. Example: selection 4, cache 2 gives 5.
        // Otherwise the wrapped value is cached, even a negative one.
        if (total < 0 && isBusy()) {
            if (this.cachedTotal > this.selectedPosition) {
                total = this.cachedTotal;
            } else {
                total = this.selectedPosition + 1;
            }
        } else {
            this.cachedTotal = total;
        }
        return total;
    }

    @Override
    public boolean isActive() {
        return false;
    }


    @Override
    public SearchEntryViewModel getItem(int index) {
        // Every fetch rewrites the item's selected flag, so an item always matches the current
        // selection when it is returned.
        SearchEntryViewModel item = super.getItem(index);
        if (item != null) {
            item.setSelected(index == this.selectedPosition);
        }
        return item;
    }

    @Override
    public int getPosition() {
        // Reports 0 when nothing is selected, so callers cannot tell "no selection" from the first
        // item through this getter.
        return this.selectedPosition >= 0 ? this.selectedPosition : 0;
    }

    @Override
    public void setPosition(int position) {
        // Setting the current position again does nothing, not even a notification.
        if (position != this.selectedPosition) {
            int oldSelectedPosition = this.selectedPosition;
            this.selectedPosition = position;
            // getItem updates the selection state of the previously selected item
            this.getItem(oldSelectedPosition);
            if (this.selectedPosition >= 0) {
                // If the newly selected item is not loaded, loads its page. Example: position
                // 45 with page size 20 gives page 2. The page size must be positive.
                if (this.getItem(this.selectedPosition) == null) {
                    int pageNumber = position / super.getPageSize();
                    this.loadPages(pageNumber, pageNumber);
                }
            }
            notifyPropertyChanged(BR.position);
        }
    }

    @Override
    public void clearSelection() {
        // -1 deselects the previous item and skips page loading, because of the non-negative check
        // in setPosition.
        this.setPosition(-1);
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        // When the bundle has no saved position, the current selection is kept; the wrapped view's
        // state is restored first so the selected item can be read.
        this.setPosition(state.getInt("position", this.selectedPosition));
    }

    @Override
    public void saveState(Bundle state) {
        // The key written here is the one restoreState reads back.
        state.putInt("position", this.selectedPosition);
        super.saveState(state);
    }

    @Override
    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public String getEditMenuTitle() {
        return null;
    }

    @Override
    public String getDeleteNotice() {
        return null;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public boolean isTabsVisible() {
        return false;
    }

    @Override
    public boolean isHeaderVisible() {
        return false;
    }

    @Override
    public FacetFilterManager getFacetManager() {
        return null;
    }

    @Override
    public FilterCollection getFilterCollection() {
        return null;
    }

    @Override
    public boolean enterEditMode() {
        return false;
    }

    @Override
    public void deleteSelected() {
    }

    @Override
    public int getSelectedCount() {
        return 0;
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void attachView(View view) {
    }

    @Override
    public void setItemListener(WeakReference<OnItemAttachListener> itemListener) {
    }

    @Override
    public void setReloadListener(WeakReference<OnRefreshListener> reloadListener) {
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void setPositionListener(WeakReference<OnPositionChangeListener> positionListener) {
    }

    @Override
    public void setErrorListener(WeakReference<ErrorListener> errorListener) {
    }

    @Override
    public void setSelectedCount(int selectedCount) {
    }
}
