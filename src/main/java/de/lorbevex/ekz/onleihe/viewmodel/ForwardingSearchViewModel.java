/*
 * Presents another SearchView2 as its own observable object by handing every interface call,
 * unchanged, to the wrapped delegate. All search, paging, tab, edit-mode, listener and lifecycle
 * behaviour therefore lives in the delegate. The wrapper keeps its own BaseObservable callback
 * registry. The constructor subscribes to the delegate's property changes and re-raises each one
 * under the same property id, so binding code attached to the wrapper sees the delegate's changes.
 * The only state held is the delegate reference.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.databinding.BaseObservable;
import android.databinding.Observable;
import android.os.Bundle;
import android.view.View;

import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.model.SearchTab;
import de.lorbevex.ekz.onleihe.util.IntRange;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

import java.lang.ref.WeakReference;
import java.util.List;

public class ForwardingSearchViewModel extends BaseObservable implements SearchView2 {

    /**
     * Set once in the constructor and never replaced, so the wrapper stays tied to one delegate
     * for its whole lifetime.
     */
    private final SearchView2 delegate;

    public ForwardingSearchViewModel(SearchView2 delegate) {
        this.delegate = delegate;
        // This subscription links the two registries. Callbacks added to the wrapper through
        // addOnPropertyChangedCallback go to the wrapper's own registry, so without it they would
        // never hear the delegate's changes. The handler is a static method reference that
        // receives the wrapper as its target argument, so the reference itself captures no
        // instance.
        delegate.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(ForwardingSearchViewModel.this,
                        ForwardingSearchViewModel::onDelegateChanged));
    }

    private static void onDelegateChanged(ForwardingSearchViewModel target, Observable sender,
                                          int propertyId) {
        // Re-raises the delegate's change with its original property id. The sender argument is
        // dropped, so the wrapper's listeners see the wrapper as the source rather than the
        // delegate.
        target.notifyPropertyChanged(propertyId);
    }

    @Override
    public int getPageSize() {
        return delegate.getPageSize();
    }

    @Override
    public void reload() {
        delegate.reload();
    }

    @Override
    public EnrichedForwardLinkRequest<SearchRequest> getForwardLink() {
        return delegate.getForwardLink();
    }

    @Override
    public void addItem(SearchEntryViewModel item) {
        delegate.addItem(item);
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public int getTotalResultCount() {
        return delegate.getTotalResultCount();
    }

    @Override
    public IntRange getInvalidatedRange() {
        return delegate.getInvalidatedRange();
    }

    @Override
    public SearchEntryViewModel getItem(int index) {
        return delegate.getItem(index);
    }

    @Override
    public int indexOf(SearchEntryViewModel item) {
        return delegate.indexOf(item);
    }

    @Override
    public SearchRequest.TopicEnum getTopic() {
        return delegate.getTopic();
    }

    @Override
    public boolean isSearchEnabled() {
        return delegate.isSearchEnabled();
    }

    @Override
    public void attachView(View view) {
        delegate.attachView(view);
    }

    @Override
    public void setItemListener(WeakReference<OnItemAttachListener> listener) {
        // The setters that take a WeakReference pass the caller's reference object straight
        // through, so the wrapper adds no strong hold of its own. The add* methods below pass
        // their listeners through as plain references.
        delegate.setItemListener(listener);
    }

    @Override
    public void setReloadListener(WeakReference<OnRefreshListener> listener) {
        delegate.setReloadListener(listener);
    }

    @Override
    public void addTitleListener(OnTitleChangeListener listener) {
        delegate.addTitleListener(listener);
    }

    @Override
    public void addTabsListener(OnTabsChangeListener listener) {
        delegate.addTabsListener(listener);
    }

    @Override
    public void addEditModeListener(OnEditModeChangeListener listener) {
        delegate.addEditModeListener(listener);
    }

    @Override
    public void setPositionListener(WeakReference<OnPositionChangeListener> listener) {
        delegate.setPositionListener(listener);
    }

    @Override
    public void setErrorListener(WeakReference<ErrorListener> listener) {
        delegate.setErrorListener(listener);
    }

    @Override
    public SearchTab getSearchTab() {
        return delegate.getSearchTab();
    }

    @Override
    public void setTab(SearchTab tab) {
        delegate.setTab(tab);
    }

    /**
     * Tab items are read from the delegate.
     */
    @Override
    public List<TabItem2> getSortOptions() {
        return delegate.getSortOptions();
    }

    @Override
    public boolean isTabsVisible() {
        return delegate.isTabsVisible();
    }

    @Override
    public boolean isFilterVisible() {
        return delegate.isFilterVisible();
    }

    @Override
    public boolean isEditable() {
        return delegate.isEditable();
    }

    @Override
    public boolean isEditMode() {
        return delegate.isEditMode();
    }

    @Override
    public String getEditMenuTitle() {
        return delegate.getEditMenuTitle();
    }

    @Override
    public String getDeleteNotice() {
        return delegate.getDeleteNotice();
    }

    @Override
    public boolean enterEditMode() {
        return delegate.enterEditMode();
    }

    @Override
    public void deleteSelected() {
        delegate.deleteSelected();
    }

    @Override
    public void setEditable(boolean value) {
        delegate.setEditable(value);
    }

    @Override
    public int getSelectedCount() {
        return delegate.getSelectedCount();
    }

    @Override
    public void setSelectedCount(int selectedCount) {
        delegate.setSelectedCount(selectedCount);
    }

    @Override
    public boolean isHeaderVisible() {
        return delegate.isHeaderVisible();
    }

    @Override
    public void selectSortOption(TabItem2 item2) {
        delegate.selectSortOption(item2);
    }

    @Override
    public boolean isSearchBarVisible() {
        return delegate.isSearchBarVisible();
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public FacetFilterManager getFacetManager() {
        return delegate.getFacetManager();
    }

    @Override
    public FilterCollection getFilterCollection() {
        return delegate.getFilterCollection();
    }

    @Override
    public void loadPages(int firstPage, int lastPage) {
        // Page bounds go through untouched; any range check or ordering rule for firstPage and
        // lastPage belongs to the delegate.
        delegate.loadPages(firstPage, lastPage);
    }

    @Override
    public void search(int pos, String text, OnItemFoundListener listener) {
        delegate.search(pos, text, listener);
    }

    @Override
    public boolean isBusy() {
        return delegate.isBusy();
    }

    @Override
    public Placeholder getState() {
        return delegate.getState();
    }

    /**
     * Only the delegate saves and restores state, so the wrapper adds no keys of its own to the
     * Bundle.
     */
    @Override
    public void saveState(Bundle outState) {
        delegate.saveState(outState);
    }

    @Override
    public void restoreState(Bundle state) {
        delegate.restoreState(state);
    }

    @Override
    public void start() {
        // The wrapper has no running state of its own to start or pause; the lifecycle reaches the
        // delegate only through these calls.
        delegate.start();
    }

    @Override
    public void pause() {
        delegate.pause();
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        // Registers on the wrapper's own registry, not on the delegate. These callbacks fire only
        // through the re-notification set up in the constructor or through notifyPropertyChanged
        // on the wrapper.
        super.addOnPropertyChangedCallback(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        // Removes the callback only from the wrapper's registry; the constructor's subscription on
        // the delegate stays in place.
        super.removeOnPropertyChangedCallback(callback);
    }
}
