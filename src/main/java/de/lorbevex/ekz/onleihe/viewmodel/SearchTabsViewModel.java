/*
 * Holds the tab list of a search screen, where each tab wraps its own SearchView2 built by a
 * SearchViewFactory. A single tab is created up front. When a tab's view model reports a new tab
 * list, onTabsChanged rebuilds the list. It reuses the reporting view model for the active tab and
 * an earlier view model whose topic matches at the same index, and it creates and wires new view
 * models for everything else. The screen title comes from the topic at construction and then from
 * title changes the tabs report.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchFilterRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.SearchTab;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;

import java.util.Collections;
import java.util.List;

public final class SearchTabsViewModel extends BaseViewModel {

    /**
     * The three listeners are kept in fields so the same instances are registered on the first
     * view model and on each view model created in resolveTab.
     */
    private final SearchView2.OnTabsChangeListener onTabSelected =
            this::onTabsChanged;

    private final SearchView2.OnTitleChangeListener onTabTitleChanged =
            this::onTitleChanged;

    private final SearchView2.OnEditModeChangeListener onTabLoaded =
            this::onTabLoadedChanged;

    public SearchViewFactory tabFactory;

    private List<SearchTabItem> tabs;
    private CharSequence title;

    private SearchTabsViewModel(Context context, SearchRequest.TopicEnum topic,
                                EnrichedForwardLinkRequest<SearchRequest> request,
                                SearchViewFactory searchViewFactory, List<String> tabValues) {
        super(context);
        this.tabFactory =
                searchViewFactory == null ? new SearchViewFactory.DefaultSearchViewFactory(context)
                        : searchViewFactory;
        SearchView2 searchTabViewModel;
        // Without tab values the first view model is built for the topic. The list-of-ids
        // constructor passes its ids here and gets a plain search view for its media-filter
        // request.
        if (tabValues == null) {
            searchTabViewModel = tabFactory.createTopicSearchView(topic, request);
        } else {
            searchTabViewModel = tabFactory.createSearchView(request);
        }
        searchTabViewModel.addTabsListener(onTabSelected);
        searchTabViewModel.addTitleListener(onTabTitleChanged);
        searchTabViewModel.addEditModeListener(onTabLoaded);
        this.tabs = Collections.singletonList(new SearchTabItem(searchTabViewModel));
        // Only my-media topics get a title here. Other screens start with an empty title until a
        // tab reports one.
        if ((topic != null) && topic.isMyMedia()) {
            title = context.getString(R.string.my_media_toolbar_title);
        } else {
            title = "";
        }
    }

    private void onTabsChanged(SearchView2 sender, List<SearchTab> tabs) {
        onTabsChanged(tabs, sender);
    }

    private void onTitleChanged(SearchView2 sender, CharSequence title) {
        updateTitle(title);
    }

    private void onTabLoadedChanged(SearchView2 target, boolean updateEditable) {
        // An edit-mode change in any tab only re-evaluates pagingEnabled; the boolean argument is
        // not used.
        notifyPropertyChanged(BR.pagingEnabled);
    }

    public SearchTabsViewModel(Context context, SearchRequest.TopicEnum topic,
                               SearchRequest suggestRequest, SearchViewFactory searchViewFactory) {
        this(context, topic, new EnrichedForwardLinkRequest<>(suggestRequest),
                searchViewFactory, null);
    }

    public SearchTabsViewModel(Context context, List<String> searchInIds,
                               SearchViewFactory searchViewFactory) {
        // Builds a request that filters the media field by the given ids. The same ids act as
        // tabValues, so a null list takes the topic branch with a null topic.
        this(context, null, new EnrichedForwardLinkRequest<>(buildRequest(searchInIds)),
                searchViewFactory, searchInIds);
    }

    public SearchTabsViewModel(Context context, SearchRequest.TopicEnum topic, ForwardLink requestLink,
                               SearchViewFactory searchViewFactory) {
        this(context, topic, new EnrichedForwardLinkRequest<>(new SearchRequest(), requestLink),
                searchViewFactory, null);
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putCharSequence("title", title);
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        updateTitle(state.getCharSequence("title"));
    }

    private static SearchRequest buildRequest(List<String> searchInIds) {
        SearchRequest buildRequest = new SearchRequest();
        SearchFilterRequest srcFilter = new SearchFilterRequest();
        srcFilter.srcField = "media";
        srcFilter.srcValue = searchInIds;
        buildRequest.filter = Collections.singletonList(srcFilter);
        return buildRequest;
    }

    public List<SearchTabItem> getTabs() {
        return tabs;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Returns false as soon as any tab's view model reports edit mode, and true otherwise,
     * including for an empty tab list.
     */
    public boolean hasNoResults() {
        for (SearchTabItem tab : tabs) {
            if (tab.getViewModel().isEditMode()) {
                return false;
            }
        }
        return true;
    }

    private void updateTitle(CharSequence title) {
        this.title = title;
        notifyPropertyChanged(BR.title);
    }

    private void onTabsChanged(List<SearchTab> tabItems, SearchView2 tab) {
        final List<SearchTabItem> previously = tabs;
        // A one-element array lets the lambda passed to mapIndexed record that something changed.
        final boolean[] changed = {false};
        // A null list keeps the current tabs but still notifies bindings.
        if (tabItems == null) {
            changed[0] = true;
        } else {
            tabs = CollectionUtils.mapIndexed(tabItems, (i, item) -> resolveTab(tab, changed, previously, i, item));
            if (tabs.size() != previously.size()) {
                changed[0] = true;
            }
        }
        if (changed[0]) {
            notifyPropertyChanged(BR.tabs);
        }
    }

    private SearchTabItem resolveTab(SearchView2 originator, boolean[] changed,
                                     List<SearchTabItem> previously, int i, SearchTab item) {
        // The active entry always maps to the view model that sent the list. That view model gets
        // the new tab only if it differs, and a fresh wrapper is created around it every time.
        if (item.active) {
            if ((originator.getSearchTab() == null) || !originator.getSearchTab().equals(item)) {
                originator.setTab(item);
                changed[0] = true;
            }
            return new SearchTabItem(originator);
        }
        SearchTabItem prev;
        // An inactive entry reuses the earlier tab at the same index when that view model's topic
        // equals the entry's topic. For example, old tabs [X, Y] and new entries [X active, Y, Z]
        // reuse Y at index 1 and create a new view model only for Z at index 2.
        if ((previously.size() > i) && ((prev = previously.get(i)).getViewModel().getTopic() != null) &&
                (prev.getViewModel().getTopic() == item.tabtopic)) {
            if ((prev.getViewModel().getSearchTab() == null) ||
                    !prev.getViewModel().getSearchTab().equals(item)) {
                prev.getViewModel().setTab(item);
                changed[0] = true;
            }
            return prev;
        }
        changed[0] = true;
        // A new view model is built from the tab's own request, wired to the shared listeners and
        // given the tab before it is returned.
        SearchView2 tabViewModel =
                tabFactory.createTopicSearchView(item.tabtopic, new EnrichedForwardLinkRequest<>(item));
        tabViewModel.addTabsListener(onTabSelected);
        tabViewModel.addTitleListener(onTabTitleChanged);
        tabViewModel.addEditModeListener(onTabLoaded);
        tabViewModel.setTab(item);
        return new SearchTabItem(tabViewModel);
    }

    public static final class SearchTabItem extends BaseObservable {

        private SearchView2 viewModel;

        public SearchView2 getViewModel() {
            return viewModel;
        }

        public String getTitle() {
            // The tab's own title takes precedence; a view model without a tab falls back to its
            // own title.
            if (viewModel.getSearchTab() != null) {
                return viewModel.getSearchTab().title;
            } else {
                return viewModel.getTitle();
            }
        }

        public int getIcon() {
            SearchTab tab = viewModel.getSearchTab();
            if ((tab != null) && (tab.icon != null)) {
                // Maps each listed icon to a drawable. No tab, no icon or an icon not listed here
                // gives 0.
                switch (tab.icon) {
                    case MYMEDIA:
                        return R.drawable.ic_arrow_down;
                    case LEND:
                        return R.drawable.ic_mark;
                    case WISHLIST:
                        return R.drawable.ic_paper;
                    case RESERVE:
                        return R.drawable.ic_bell;
                    case SHORT_TERM_RESERVATIONS:
                        return R.drawable.ic_clock;
                }
            }
            return 0;
        }

        private SearchTabItem(SearchView2 viewModel) {
            this.viewModel = viewModel;
        }
    }
}
