package de.lorbevex.ekz.onleihe.viewmodel;

import android.view.View;

import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.SearchTab;
import de.lorbevex.ekz.onleihe.util.IntRange;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Contract for a search result view model with tabs, filters, a header and paged items.
 * SelectedTabSearchView wraps one instance, and SearchViewFactory creates them.
 */
public interface SearchView2 extends StateProvider, Lifecycle, ReservationEmailState, Loadable {

    /**
     * Reports through the listener when the entry with termId is found at a different position.
     */
    void search(int index, String termId, OnItemFoundListener l);

    /**
     * add the edit mode listener
     *
     * @param l the listener to be notified when edit mode did change
     */
    void addEditModeListener(OnEditModeChangeListener l);

    void addTabsListener(OnTabsChangeListener l);

    void addTitleListener(OnTitleChangeListener l);

    void selectSortOption(SearchView2.TabItem2 model);

    void setTab(SearchTab tab);

    int getPageSize();

    EnrichedForwardLinkRequest<SearchRequest> getForwardLink();

    IntRange getInvalidatedRange();

    SearchRequest.TopicEnum getTopic();

    boolean isEditMode();

    boolean isSearchEnabled();

    SearchTab getSearchTab();

    int getTotalResultCount();

    List<SearchView2.TabItem2> getSortOptions();

    boolean isTabsVisible();

    boolean isFilterVisible();

    boolean isHeaderVisible();

    boolean isSearchBarVisible();

    boolean isActive();

    FacetFilterManager getFacetManager();

    FilterCollection getFilterCollection();

    /**
     * SelectedTabSearchView passes the same page number as both arguments.
     */
    void loadPages(int firstPage, int lastPage);

    void attachView(View view);

    String getTitle();

    void addItem(SearchEntryViewModel item);

    /**
     * Listeners are passed as weak references, so the view model does not keep them alive.
     * Callbacks must tolerate a collected listener.
     */
    void setItemListener(WeakReference<OnItemAttachListener> itemListener);

    int indexOf(SearchEntryViewModel viewModel);

    void setReloadListener(WeakReference<SearchView2.OnRefreshListener> reloadListener);

    void setPositionListener(WeakReference<OnPositionChangeListener> positionListener);

    void setErrorListener(WeakReference<ErrorListener> errorListener);

    void reload();

    /**
     * May return null. SelectedTabSearchView treats null as an item that is not loaded yet and
     * scrolls to its page.
     */
    SearchEntryViewModel getItem(int position);

    interface OnItemFoundListener {
        void onItemFoundOnDifferentPosition(String termId, int newPosition);
    }

    interface ErrorListener {
        void onError(Throwable error);
    }

    interface OnItemAttachListener {
        void onItemClick(int position, SearchEntryViewModel model);
    }

    interface OnPositionChangeListener {

        /**
         * Reports an item moved from one position to another.
         */
        void onPositionChanged(SearchView2 view, int from, int to);

        void onItemRemoved(SearchView2 view, int index);

    }

    interface OnRefreshListener {
        void openBrowse();
    }

    interface OnTabsChangeListener {

        /**
         * the tabs in the tabs view have changed
         *
         * @param view the view where the tabs have changed
         * @param tabs the new tabs of the view
         */
        void onTabsDidChange(SearchView2 view, List<SearchTab> tabs);
    }

    interface OnEditModeChangeListener {

        /**
         * the edit mode did change
         *
         * @param view the view where the edit mode changed
         * @param mode the new editMode, true if edit mode is now on, false otherwise
         */
        void onEditModeDidChange(SearchView2 view, boolean mode);
    }

    interface OnTitleChangeListener {

        /**
         * the title in the given view did change
         *
         * @param view     the model where the title did change
         * @param newTitle the new Title of the view
         */
        void onTitleDidChange(SearchView2 view, CharSequence newTitle);
    }

    interface TabItem2 {

        CharSequence getTitle();

        boolean isSelected();
    }
}
