/*
 * Pages search results from a SearchService into a sparse list of item view models and reports
 * every change to bound views through data-binding property notifications. start, loadPages,
 * reload and the change listeners all lead to loadDocuments, which rewrites the shared
 * forwardRequest, submits one cancellable search and routes the response to applyResponse, which
 * merges results into mItems and updates title, tabs, sort options, facets and the total. isBusy
 * simply means a cancel token is held, and pause drops it. For an editable wishlist, edit mode
 * clears sort and filters, reloads, enters selection mode through a one-shot callback, and sends
 * moves and deletions to BookListRepository, reloading after any failure. Library, account and
 * topic changes each trigger a fresh load.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.BookListRepository;
import de.lorbevex.ekz.onleihe.backend.OnDeviceSearchProvider;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.model.SearchSort;
import de.lorbevex.ekz.onleihe.model.SearchTab;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.IntRange;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.util.list.ItemMoveListener;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;
import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;
import de.lorbevex.ekz.onleihe.placeholder.SearchEmptyPlaceholder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SearchResultsViewModel extends StateViewModel implements SearchView2, EntryViewModel.EntryListener,
        TopicRegistry.TopicChangeListener, ItemMoveListener {

    /**
     * Log tag for the warning written when a forward-link body cannot be parsed.
     */
    private static final String TAG = "ao";

    /**
     * Adapts a SearchSort to the tab row; selectSortOption writes its sortValue into the request,
     * and setEditable builds one from savedSort alone to restore a sort.
     */
    private static class SortOptionItem implements TabItem2 {
        final SearchSort sort;

        SortOptionItem(SearchSort sort) {
            this.sort = sort;
        }

        @Override
        public CharSequence getTitle() {
            return this.sort.title;
        }

        @Override
        public boolean isSelected() {
            return this.sort.active;
        }

        String getSortKey() {
            return this.sort.sortValue;
        }
    }

    /**
     * May be null; a null topic still needs a library in checkPrerequisites and produces a plain
     * results event in createStartEvent.
     */
    private final SearchRequest.TopicEnum topic;
    private final TopicRegistry topicRegistry;
    private final LibraryAccounts accounts;
    private final PreferenceStore preferenceStore;
    /**
     * Both listeners route to applyFilters, which reloads only when the filter set really differs.
     */
    private final FacetFilterManager.FilterListener filterListener = this::applyFilters;
    private final FilterCollection.FilterCallback filterCallback = this::applyFilters;
    private       SearchService                   searchService;
    private       BookListRepository              bookListRepository;
    private       DefaultEntryStatus              entryStatus;
    
    /**
     * Shared, mutable request: loadDocuments overwrites its baseRequest fields on every load, so a
     * sort set by selectSortOption stays in force for later pages.
     */
    private EnrichedForwardLinkRequest<SearchRequest> forwardRequest;
    private ItemViewModelFactory                      itemFactory;
    /**
     * True until a full, non-update response is applied; while it is set and total is 0,
     * getTotalResultCount reports -1.
     */
    private boolean                                   needsReload    = true;
    private boolean                                   started;
    /**
     * Start and size of the load in flight, with loadFrom at -1 once its response is applied;
     * loadDocuments uses them to drop repeated requests, and trimDuplicateAt reads loadFrom.
     */
    private int                                       loadFrom       = -1;
    private int                                       loadSize;
    private int                                       pageSize;
    /**
     * Set by search; the next full response checks that this document sits at targetIndex, and
     * both are cleared once it does.
     */
    private String                                    targetDocumentId;
    private int                                       targetIndex    = -1;
    /**
     * The last range handed to bound views through the invalidatedRange and totalResultCount
     * notices.
     */
    private IntRange range;
    private List<SearchView2.TabItem2> sortOptions = Collections.emptyList();
    /**
     * Indexed by absolute result position; slots not yet loaded, or blanked for a refresh, hold
     * null, so callers must expect null items.
     */
    private ArrayList<SearchEntryViewModel> mItems    = new ArrayList<>();
    private List<SearchFilter>              filters;
    private int          total = 0;
    private SearchEntryPresenter   presenter;
    private CurrentLibrary         currentLibrary;
    private Account                currentAccount;
    private SearchTab              searchTab;
    private boolean                editMode;
    private int                    selectionCount;
    private boolean                selectionMode;
    private String                 savedSort;
    private FacetFilterManager     facetManager;
    private FilterCollection       filterCollection;
    /**
     * Non-null exactly while a load is in progress; isBusy reads nothing else.
     */
    private Cancelable             cancellable;
    /**
     * Taken from the forward link's body; once set, loads stop asking for tabs.
     */
    private String                 resultRid;
    private String                 mTitle         = "";
    private OnTabsChangeListener   tabsListener;
    private OnTitleChangeListener  titleListener;
    private WeakReference<OnRefreshListener> reloadListener;
    private OnItemFoundListener    itemFoundListener;
    private OnEditModeChangeListener editModeListener;
    private WeakReference<OnItemAttachListener>   itemListener;
    private WeakReference<ErrorListener>          errorListener;
    private WeakReference<OnPositionChangeListener> positionListener;
    // switches into selection mode once the reloaded items arrive
    private final WeakPropertyChangedCallback<SearchResultsViewModel, SearchResultsViewModel> selectionCallback =
            new WeakPropertyChangedCallback<>(this, BR.totalResultCount, (vm, v, i) -> vm.enterSelectionMode());
    // keeps the selection count in sync with the selected items
    private final WeakPropertyChangedCallback<SearchView2, SearchEntryViewModel>   itemSelectionCallback =
            new WeakPropertyChangedCallback<>(this, BR.selected, (vm, v, i) -> vm.setSelectedCount(
                    vm.getSelectedCount() + (v.isSelected() ? 1 : -1)));

    public SearchResultsViewModel(Context context, SearchRequest.TopicEnum topic,
                                  EnrichedForwardLinkRequest<SearchRequest> forwardRequest,
                                  ServiceLocator serviceLocator,
                                  SearchService searchService,
                                  BookListRepository bookListRepository,
                                  SupportedMediaVersionTypesStorage supportedMediaVersionTypes,
                                  PreferenceStore preferenceStore,
                                  MediaOperationQueue mediaQueue,
                                  ReaderProvider readerProvider,
                                  TopicRegistry topicRegistry,
                                  LibraryAccounts accounts,
                                  OnDeviceStorage onDeviceStorage) {
        super(context);
        // Topics that need the whole list get 1000 per page so one request covers it; all others
        // use the page size from resources.
        pageSize = (topic != null && topic.isRequiringFetchAll()) ? 1000 : context.getResources().getInteger(
                R.integer.loading_page_size);
        this.searchService = searchService;
        this.bookListRepository = bookListRepository;
        this.entryStatus = new DefaultEntryStatus(readerProvider, supportedMediaVersionTypes, onDeviceStorage);
        this.presenter = new SearchEntryPresenter(context, topic, entryStatus, readerProvider, preferenceStore,
                                                  serviceLocator, topicRegistry, onDeviceStorage);
        this.topicRegistry = topicRegistry;
        this.accounts = accounts;
        // Item view models receive this wrapper in place of this view model and report updates and
        // registrations through it.
        EntryViewModel.EntryListener entryListener = new EntryViewModel.WeakEntryListener(this);

        this.forwardRequest = forwardRequest;
        // The factory closes over the listener and media queue, so addResults supplies only the
        // entry and whether it is editable.
        itemFactory = (entry, editable) -> createItem(entryListener, mediaQueue, entry, editable);
        this.topic = topic;
        // Only supported topics listen for invalidation and title changes, and the registry
        // receives a WeakReference to this.
        if (topicRegistry.isSupported(topic)) {
            topicRegistry.addListener(new WeakReference<TopicRegistry.TopicChangeListener>(this));
        }
        this.preferenceStore = preferenceStore;
        // Library and account are read before any load, so the first checkPrerequisites sees the
        // current state.
        this.preferenceStore.registerListener("currentLibrary", this::onLibraryChanged);
        accounts.addListener(accountListener);
        refreshLibrary();
        updateAccount();
    }

    private SearchEntryViewModel createItem(EntryViewModel.EntryListener entryListener, MediaOperationQueue mediaQueue,
                                            MobileSearchEntry entry, boolean editable) {
        return new EntryViewModel(mContext, entry, entryListener, presenter, entryStatus, mediaQueue, editable);
    }

    /**
     * A changed library makes every loaded entry stale, so the library is reread and the list
     * rebuilt.
     */
    private void onLibraryChanged(String propertyName) {
        refreshLibrary();
        reload();
    }

    /**
     * Stores the filters without reloading, unlike applyFilters.
     */
    public void setFilters(List<SearchFilter> filters) {
        this.filters = filters;
    }

    /**
     * Ignores order: [a,b] replacing [b,a] is the same set with the same size and does not reload,
     * while null replacing an empty list reloads. The same list instance returns at once.
     */
    private void applyFilters(List<SearchFilter> filters) {
        if (this.filters == filters) {
            return;
        }
        if (this.filters == null || filters == null || filters.size() != this.filters.size()
                || !new HashSet<>(filters).equals(new HashSet<>(this.filters))) {
            this.filters = filters;
            reload();
        }
    }

    /**
     * Always notifies editable, since isEditable depends on currentAccount, and returns true only
     * when the active account differs from the one held before.
     */
    private boolean updateAccount() {
        Account previous = currentAccount;
        this.currentAccount = accounts.getActiveAccount();
        notifyPropertyChanged(BR.editable);
        return !LibraryAccounts.getInstance(mContext).isSameAccount(previous, currentAccount);
    }

    private void refreshLibrary() {
        currentLibrary = preferenceStore.getObject("currentLibrary", CurrentLibrary.class);
    }


    @Override
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Invalidates what was shown before clearing. With total 50 and 20 loaded items the range
     * starts at 0 with count 20. needsReload is raised only when total is 0, so a non-empty list
     * keeps reporting its old count meanwhile. Loading starts here only once started; otherwise
     * start finds the list empty and loads then.
     */
    @Override
    public void reload() {
        if (total == 0) {
            needsReload = true;
        }
        range = new IntRange(0, Math.min(total, mItems.size()));
        mItems.clear();
        notifyPropertyChanged(BR.invalidatedRange);
        if (started) {
            loadRange(0, pageSize);
        }
    }

    @Override
    public EnrichedForwardLinkRequest<SearchRequest> getForwardLink() {
        return forwardRequest;
    }

    /**
     * Outside edit mode a tap becomes an item click carrying the item's current index, and an item
     * not in the list is ignored; in edit mode the tap flips selection, which
     * itemSelectionCallback counts while selection mode is on.
     */
    @Override
    public void addItem(SearchEntryViewModel vm) {
        if (!editMode) {
            if (itemListener != null) {
                OnItemAttachListener listener = itemListener.get();
                if (listener != null) {
                    int index = mItems.indexOf(vm);
                    if (index >= 0) {
                        listener.onItemClick(index, vm);
                    }
                }
            }
        } else {
            vm.setSelected(!vm.isSelected());
        }
    }

    /**
     * Sends totalResultCount after clearing, so bound views rebuild from an empty list, and raises
     * needsReload so the next full response sends it again.
     */
    private void reset() {
        needsReload = true;
        mItems.clear();
        notifyPropertyChanged(BR.totalResultCount);

    }

    /**
     * Loads the first page only when idle and the items are missing or stale. A page shown again
     * tells its title again, since another page's may stand in its place.
     */
    @Override
    public void start() {
        super.start();
        // A load already running is not restarted, and a list that is loaded and not stale is
        // shown as it is.
        if (!isBusy() && (needsReload || mItems.isEmpty())) {
            loadRange(0, pageSize);
        }
        started = true;
        if (!TextUtils.isEmpty(mTitle) && (titleListener != null)) {
            titleListener.onTitleDidChange(this, mTitle);
        }
    }

    /**
     * Returns false after setting a placeholder: no library when the topic needs one (a null topic
     * always does), or not logged in when the topic needs a user context without a stored
     * password. For my-media topics the tabs from topicRegistry are still published while logged
     * out.
     */
    private boolean checkPrerequisites() {
        if (currentLibrary == null && (topic == null || topic.isRequiringLibrary())) {
            setState(new NoLibraryPlaceholder(mContext));
            return false;
        } else if ((topic != null) && topic.isRequiringUserContext() && !accounts.hasActivePassword()) {
            setState(new NotLoggedInPlaceholder(mContext, topic));
            if (topic.isMyMedia()) {
                OnTabsChangeListener listener = this.tabsListener;
                if (listener != null) {
                    listener.onTabsDidChange(this, topicRegistry.createMyMediaTabs(topic));
                }

            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public void pause() {
        super.pause();
        started = false;
        cancelLoading();
    }

    private void cancelLoading() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
    }

    /**
     * Loads the given documents into the slots starting at startPosition; the request size is the
     * number of ids.
     */
    private void loadDocuments(List<String> documentIds, int startPosition) {
        loadDocuments(documentIds, startPosition, documentIds.size());
    }

    private void loadRange(int from, int size) {
        loadDocuments(null, from, size);
    }

    /**
     * Two kinds of requests are dropped. A document refresh is skipped while a load runs that
     * began at or before startPosition with a size at least the number of ids: loadFrom 0 and
     * loadSize 20 skip three ids at position 5. A range load is skipped when the same range is
     * already running.
     */
    private void loadDocuments(List<String> documentIds, int startPosition, int length) {
        if (documentIds != null && isBusy() && loadFrom >= 0 && loadFrom <= startPosition &&
                loadSize >= documentIds.size()) {
            return;
        }
        if (isBusy() && loadFrom >= 0 && loadFrom == startPosition && loadSize == length) {
            return;
        }
        // The loading notice is still sent, so bound views reread isBusy after a placeholder is
        // shown.
        if (!checkPrerequisites()) {
            notifyPropertyChanged(BR.loading);
            return;
        }
        // Any earlier load is cancelled before a new token is made; holding the token is what
        // makes isBusy true from here on.
        cancelLoading();
        resetState();
        cancellable = CancelToken.createCancelable();
        loadFrom = startPosition;
        loadSize = length;
        // The base request is created on first use and reused afterwards, so each field a load
        // depends on is set anew below.
        if (forwardRequest.baseRequest == null) {
            forwardRequest.baseRequest = new SearchRequest();
        }
        if (currentLibrary != null) {
            forwardRequest.baseRequest.cid = currentLibrary.cid;
            forwardRequest.baseRequest.lid = currentLibrary.lid;
        }
        forwardRequest.baseRequest.lang = TaskRunner.getLanguageCode(mContext);
        // A document refresh asks only for the listed ids, always from 0, with no tabs, facets,
        // sort options or filters; their slots are chosen by startPosition in applyResponse.
        if (documentIds != null) {
            forwardRequest.baseRequest.returnTabs = false;
            forwardRequest.baseRequest.fac = false;
            forwardRequest.baseRequest.from = 0;
            forwardRequest.baseRequest.size = length;
            forwardRequest.baseRequest.dids = documentIds;
            forwardRequest.baseRequest.sortOptions = false;
            forwardRequest.baseRequest.filter = Collections.emptyList();
        } else {
            // The body is parsed on every range load; a parse failure only logs a warning, and a
            // rid found earlier is kept.
            if (forwardRequest.forwardLink != null) {
                try {
                    SearchRequest searchRequest =
                            Serialization.getGson().fromJson(forwardRequest.forwardLink.body, SearchRequest.class);
                    if (searchRequest != null && searchRequest.rid != null) {
                        resultRid = searchRequest.rid;
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            forwardRequest.baseRequest.returnTabs = (resultRid == null);
            forwardRequest.baseRequest.fac = true;
            forwardRequest.baseRequest.from = startPosition;
            forwardRequest.baseRequest.size = length;
            forwardRequest.baseRequest.dids = null;
            forwardRequest.baseRequest.sortOptions = true;
            // Active filters are converted into their request form for every range load.
            forwardRequest.baseRequest.filter =
                    CollectionUtils.mapList(filters, FacetFilterManager::toFilterRequest);
        }
        // done applies the page, fail shows an error or login placeholder, and always clears busy
        // state; the positions and ids are captured so each callback knows which slots the
        // response belongs to.
        TaskRunner.submitOn(SearchService.SearchEndpoints.search(searchService, forwardRequest),
                            cancellable.getToken()).done((org.jdeferred.DoneCallback<SearchResponse>) response -> onPageLoaded(
                startPosition, documentIds, response)).fail((org.jdeferred.FailCallback<Throwable>) error -> onLoadFailed(documentIds,
                                                                                                    startPosition,
                                                                                                    length,
                                                                                                    error)).always(
                this::onRequestComplete);

        // Sent after the token is set, so bound views read isBusy as true.
        notifyPropertyChanged(BR.loading);
    }

    /**
     * A response to a document-id request is an update: it fills slots but leaves title, tabs,
     * sort options, facets and total untouched.
     */
    private void onPageLoaded(int startPosition, List<String> documentIds, SearchResponse response) {
        applyResponse(startPosition, response, (documentIds != null));
    }

    private void onLoadFailed(List<String> documentIds, int startPosition, int length, Throwable error) {

        // Service errors change nothing here; auth errors show the login placeholder, and any
        // other error shows a placeholder whose retry repeats the same request.
        if (!ErrorHelper.isServiceError(error)) {
            if (ErrorHelper.isAuthError(error)) {
                setState(new NotLoggedInPlaceholder(mContext, topic));
            } else {
                setState(new ErrorPlaceholder(mContext,
                                              error,
                                              view -> this.retryLoad(documentIds, startPosition, length, view)));
            }
        }
    }

    private void retryLoad(List<String> documentIds, int startPosition, int length, View v) {
        loadDocuments(documentIds, startPosition, length);
    }

    private void onRequestComplete(org.jdeferred.Promise.State state, SearchResponse response, Throwable error) {
        // Except for service errors, drops the token so isBusy turns false, then notifies loading.
        if (!ErrorHelper.isServiceError(error)) {
            cancellable = null;
            notifyPropertyChanged(BR.loading);
        }
    }


    private void applyResponse(int startPosition, SearchResponse response, boolean isUpdate) {
        // Only a full response carries page metadata, so updates skip it.
        if (!isUpdate) {
            setTitle(response.title);
            setTabs(response.tabs);
            setSortOptions(response.sortInfo);
            applyFacets(response);
        }
        // Results are merged before the total changes; the returned count is the number of results
        // received, not slots changed.
        int length = addResults(startPosition, response.results);
        int lastCount = total;
        if (!isUpdate) {
            total = response.total != null ? response.total : 0;
        }
        // The range is from startPosition with a count, shrunk or extended by trimDuplicateAt.
        length = trimDuplicateAt(startPosition, length);
        range = new IntRange(startPosition, length);
        // The first full response, or any change in total, rebuilds the bound list: total 120
        // after 0 sends totalResultCount, a later page with the same total sends only
        // invalidatedRange.
        if (needsReload || total != lastCount) {
            needsReload = false;
            notifyPropertyChanged(BR.totalResultCount);
        } else {
            notifyPropertyChanged(BR.invalidatedRange);
        }
        // An empty result shows the empty placeholder, with an add-more button when
        // isSearchEnabled.
        if (total == 0) {
            showAddMoreFooter();
        }
        // Cleared here, while the token stays until the always callback, so a following document
        // refresh is not dropped as covered by this load.
        loadFrom = -1;
        // When a target is set and lies in the fresh range but holds a different document, the
        // list is searched for it. If found and a listener exists, the new position is reported
        // and nothing else happens. Otherwise the target slot is blanked, a copy found elsewhere
        // is removed, and the one document is reloaded into targetIndex.
        if (!isUpdate && (targetIndex >= 0) && (targetDocumentId != null)) {
            SearchEntryViewModel model = getItem(targetIndex);
            if ((range.contains(targetIndex) && (model != null))) {
                if (!targetDocumentId.equals(model.getEntry().documentId)) {
                    int found = -1;
                    for (int i = 0; i < mItems.size(); ++i) {
                        SearchEntryViewModel entry = mItems.get(i);
                        if ((entry != null) && targetDocumentId.equals(entry.getEntry().documentId)) {
                            found = i;
                            break;
                        }
                    }
                    if ((found >= 0) && (itemFoundListener != null)) {
                        itemFoundListener.onItemFoundOnDifferentPosition(targetDocumentId, found);
                        return;
                    }
                    mItems.set(targetIndex, null);
                    if (found >= 0) {
                        mItems.remove(found);
                    }
                    notifyPropertyChanged(BR.totalResultCount);
                    // Dropping the token first makes cancelLoading in the call below a no-op, so
                    // the request whose response is being applied is not cancelled.
                    cancellable = null;
                    loadDocuments(Collections.singletonList(targetDocumentId), targetIndex);
                } else {
                    targetDocumentId = null;
                    targetIndex = -1;
                }
            }
        }

    }

    private void setTitle(String title) {
        // A null title stays null, and the listener hears only of non-empty titles of a shown
        // (started) page; a page off screen (loaded on an account change) keeps its own.
        mTitle = title != null ? title.replace("¬", "") : null;
        notifyPropertyChanged(BR.title);
        if (started && !TextUtils.isEmpty(mTitle) && (titleListener != null)) {
            titleListener.onTitleDidChange(this, mTitle);
        }
    }

    /**
     * A facet manager exists only when the response has a non-empty facet list, and
     * isSearchBarVisible follows it.
     */
    private void applyFacets(SearchResponse response) {
        if ((response.facets != null) && (response.facets.facets != null) && !response.facets.facets.isEmpty()) {
            facetManager = new FacetFilterManager(mContext,
                                                  response,
                                                  searchService,
                                                  filterListener);
        } else {
            facetManager = null;
        }
        notifyPropertyChanged(BR.filterable);
        notifyPropertyChanged(BR.facetsViewModel);
        // The filters echoed by the server replace the local ones, with an empty list when none
        // are sent, so applyFilters later compares against this list.
        filters = response.filters != null ? response.filters : Collections.emptyList();
        // The filter bar model is rebuilt for every full response, even without facets.
        filterCollection = new FilterCollection(mContext, response, filterCallback);
        notifyPropertyChanged(BR.filterBarViewModel);

    }

    /**
     * The button appears only where isSearchEnabled holds; tapping it calls attachView, which asks
     * the refresh listener to open browsing.
     */
    private void showAddMoreFooter() {
        BasePlaceholder.SimpleButton action = isSearchEnabled() ? new BasePlaceholder.SimpleButton(R.drawable.ic_plus,
                                                                                           mContext.getText(
                                                                                                   R.string.result_list_add_more),
                                                                                           this::attachView) : null;
        setState(new SearchEmptyPlaceholder(mContext, topic, null, action));
    }

    /**
     * @param startPosition absolute position of start entry
     * @param entries       number of added entries
     * @return length of the updated range (equals to passed if no duplicate is found)
     */
    private int trimDuplicateAt(int startPosition, int entries) {
        // Example: startPosition 20, 20 entries and 41 items, where items 39 and 40 share a
        // document id. Item 40 is removed, and with total 100 and loadFrom 20 the result is 80.
        if (mItems.size() > startPosition + entries && entries > 0) {
            SearchEntryViewModel nextItem = mItems.get(startPosition + entries);
            SearchEntryViewModel lastItem = mItems.get(startPosition + entries - 1);
            if (lastItem != null //
                    && nextItem != null //
                    && lastItem.getEntry().documentId.equals(nextItem.getEntry().documentId)) {
                mItems.remove(startPosition + entries);
                // The range then runs from the load start to total, covering every item the
                // removal shifted left by one.
                return total - loadFrom;
            }
        }
        return entries;
    }

    /**
     * Pads with nulls up to startPosition, overwrites slots that already exist and appends the
     * rest. With 10 items, start 20 and 5 results, ten nulls are added, then all five appended;
     * with 30 items, start 20 and 20 results, slots 20 to 29 are replaced and ten results
     * appended.
     */
    private int addResults(int startPosition, List<MobileSearchEntry> results) {
        int count = results != null ? results.size() : 0;
        if (count != 0) {
            int i = mItems.size();
            while (i < startPosition) {
                mItems.add(null);
                ++i;
            }
            // Items are editable only in edit mode with the default sort or the sort value "p".
            boolean editable = isEditMode() && forwardRequest.baseRequest != null && (forwardRequest.baseRequest.sort == null || "p".equals(
                    forwardRequest.baseRequest.sort));
            for (i = 0; i < count; ++i) {
                if ((startPosition + i) >= mItems.size()) {
                    break;
                }
                mItems.set(startPosition + i, itemFactory.createItemViewModel(results.get(i), editable));
            }
            for (i = mItems.size() - startPosition; i < count; ++i) {
                mItems.add(itemFactory.createItemViewModel(results.get(i), editable));
            }
        }
        return count;
    }

    /**
     * An empty list hides the header, since isHeaderVisible depends on it, and optionsMenuEnabled
     * is notified with it.
     */
    private void setSortOptions(List<SearchSort> sortInfo) {
        if (sortInfo != null) {
            sortOptions = CollectionUtils.mapList(sortInfo, SortOptionItem::new);
        } else {
            sortOptions = Collections.emptyList();
        }
        notifyPropertyChanged(BR.sortOptions);
        notifyPropertyChanged(BR.optionsMenuEnabled);
    }

    private void setTabs(List<SearchTab> tabs) {
        if (tabs != null) {
            for (SearchTab tab : tabs) {
                if ((tab.tabtopic == null) && (tab.fragment != null) &&
                        tab.fragment.startsWith("local://onMyDevice")) {
                    tab.tabtopic = SearchRequest.TopicEnum.OnDevice;
                }
                if (topicRegistry.isSupported(tab.tabtopic)) {
                    topicRegistry.updateTopicTitle(tab.tabtopic, tab.title);
                    tab.title = topicRegistry.getTopicTitle(tab.tabtopic);
                }
            }
        }

        if ((tabs != null) && (tabsListener != null)) {
            tabsListener.onTabsDidChange(this, tabs);
        }
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public SearchTab getSearchTab() {
        return searchTab;
    }

    @Override
    public void setTab(SearchTab tab) {
        this.searchTab = tab;
        notifyPropertyChanged(BR.tab);
    }

    @Override
    public boolean isTabsVisible() {
        // Tabs show whenever sort options exist or the list can be edited.
        return isHeaderVisible() || isEditable();
    }

    @Override
    public boolean isFilterVisible() {
        return !editMode;
    }

    @Override
    public boolean isEditable() {
        // Only the wishlist with an active account can be edited.
        return (currentAccount != null) && SearchRequest.TopicEnum.Wishlist.equals(topic);
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Notifies the dependent properties and the listener only when the value really changes.
     */
    private void setEditMode(boolean editMode) {
        if (editMode != this.editMode) {
            this.editMode = editMode;
            notifyPropertyChanged(BR.editMode);
            notifyPropertyChanged(BR.reloadable);
            notifyPropertyChanged(BR.actionAvailable);
            notifyPropertyChanged(BR.moreAvailable);
            notifyPropertyChanged(BR.actionsAvailable);
            if (editModeListener != null) {
                editModeListener.onEditModeDidChange(this, this.editMode);
            }
        }
    }

    /**
     * Removes the one-shot callback first, so selection mode is entered once per reset. Only items
     * already loaded get the counting callback.
     */
    public void enterSelectionMode() {
        removeOnPropertyChangedCallback(selectionCallback);
        for (SearchEntryViewModel item : mItems) {
            if (item != null) {
                item.addOnPropertyChangedCallback(itemSelectionCallback);
            }
        }
        notifyPropertyChanged(BR.selectedCount);
        selectionMode = true;
        notifyPropertyChanged(BR.editModeReady);
    }

    /**
     * When idle, already in the default sort and without filters, the loaded items are reused as
     * they are. Otherwise the list is reset, the current sort is saved for setEditable, sort and
     * filters are cleared, and the list is reloaded. selectionCallback then enters selection mode
     * once the reset items arrive.
     */
    @Override
    public boolean enterEditMode() {
        if (!isEditable()) {
            return false;
        }
        setEditMode(true);
        // Read before cancelLoading drops the token, which would make isBusy false.
        boolean wasBusy = isBusy();
        cancelLoading();
        resetState();
        if (!wasBusy && (forwardRequest.baseRequest != null) && (forwardRequest.baseRequest.sort == null) &&
                (filters == null || filters.isEmpty())) {
            // just switch into selection mode as current sort is the same
            for (SearchEntryViewModel item : mItems) {
                if (item != null) {
                    item.setMovable(true);
                }
            }
            enterSelectionMode();
        } else {
            // The callback is registered after reset's own totalResultCount notice, so it fires on
            // the one from the next full response. The current sort is saved only when a base
            // request exists.
            reset();
            addOnPropertyChangedCallback(selectionCallback);
            if (forwardRequest.baseRequest != null) {
                savedSort = forwardRequest.baseRequest.sort;
                forwardRequest.baseRequest.sort = null;
            }
            filters = null;
            reload();
        }
        return true;
    }

    /**
     * Swaps during a drag and tells the position listener; nothing is sent to the server until
     * onItemMoved.
     */
    @Override
    public boolean onItemMove(int from, int to) {
        Collections.swap(mItems, from, to);
        if (positionListener != null) {
            OnPositionChangeListener listener = positionListener.get();
            if (listener != null) {
                listener.onPositionChanged(this, from, to);
            }
        }
        return true;
    }

    @Override
    public boolean onItemMoved(int from, int to) {
        persistItemMove(from, to);
        return true;
    }

    /**
     * Sends the moved document's new index to the repository for the current library, which must
     * be set. CancelToken.NONE means pause does not cancel this call.
     */
    public void persistItemMove(int from, int to) {
        resetState();
        SearchEntryViewModel item = mItems.get(to);
        if (item != null) {
            String documentId = item.getEntry().documentId;
            bookListRepository.updateEntryPosition(currentLibrary.cid,
                                                   CancelToken.NONE,
                                                   documentId,
                                                   to).fail((org.jdeferred.FailCallback<Throwable>) this::onMoveFailed);
        }
    }

    /**
     * Reports the error, then rebuilds the list from the server and re-enters selection mode when
     * the fresh items arrive.
     */
    private void onMoveFailed(Throwable error) {
        if (errorListener != null) {
            ErrorListener listener = errorListener.get();
            if (listener != null) {
                listener.onError(error);
            }
        }
        reset();
        addOnPropertyChangedCallback(selectionCallback);
        reload();
    }

    /**
     * Acts only in selection mode. i counts non-null items kept so far, so with A selected, B kept
     * and C selected, A is reported at 0 and C at 1. total drops by one for each removed item.
     */
    @Override
    public void deleteSelected() {
        if (selectionMode) {
            resetState();
            List<MobileSearchEntry> documents = new ArrayList<>();
            int i = 0;
            Iterator<SearchEntryViewModel> iter = mItems.iterator();
            while (iter.hasNext()) {
                SearchEntryViewModel item = iter.next();
                if (item != null) {
                    if (item.isSelected()) {
                        item.setSelected(false);
                        documents.add(item.getEntry());
                        iter.remove();
                        --total;
                        if (positionListener != null) {
                            OnPositionChangeListener listener = positionListener.get();
                            if (listener != null) {
                                listener.onItemRemoved(this, i);
                            }
                        }
                        continue;
                    }
                    ++i;
                }
            }
            // All removed entries go to the repository in a single addEntries call for the current
            // library; a failure rebuilds the list.
            bookListRepository.addEntries(currentLibrary.cid,
                                          CancelToken.NONE,
                                          documents.toArray(new MobileSearchEntry[documents.size()])).fail((org.jdeferred.FailCallback<Throwable>) this::onDeleteFailed);
        }
    }


    private void onDeleteFailed(Throwable error) {
        if (errorListener != null) {
            ErrorListener listener = errorListener.get();
            if (listener != null) {
                listener.onError(error);
            }
        }
        reset();
        addOnPropertyChangedCallback(selectionCallback);
        reload();
    }

    /**
     * Without editDone, the selection is cleared, the sort saved by enterEditMode is restored
     * through selectSortOption, which reloads, and edit mode ends.
     */
    @Override
    public void setEditable(boolean editDone) {
        // With editDone true, selection mode ends and item callbacks are removed, but edit mode
        // and item selections stay.
        selectionMode = false;
        notifyPropertyChanged(BR.editModeReady);
        for (SearchEntryViewModel item : mItems) {
            if (item != null) {
                item.removeOnPropertyChangedCallback(itemSelectionCallback);
            }
        }
        if (!editDone) {
            setSelectedCount(0);
            for (SearchEntryViewModel item : mItems) {
                if (item != null) {
                    item.setSelected(false);
                }
            }
            // The SearchSort only carries savedSort; selectSortOption writes it into the request,
            // where null restores the default, and reloads.
            SearchSort dummy = new SearchSort();
            dummy.sortValue = savedSort;
            selectSortOption(new SortOptionItem(dummy));
            setEditMode(false);
        }
    }

    @Override
    public String getEditMenuTitle() {
        return mContext.getString(R.string.wishlist_edit_menu);
    }

    @Override
    public String getDeleteNotice() {
        return mContext.getString(R.string.wishlist_edit_delete_notice);
    }

    @Override
    public int getSelectedCount() {
        return selectionCount;
    }

    /**
     * Called by itemSelectionCallback with the old count plus or minus one for each selection
     * change.
     */
    @Override
    public void setSelectedCount(int selectionCount) {
        this.selectionCount = selectionCount;
        notifyPropertyChanged(BR.selectedCount);
    }

    @Override
    public boolean isHeaderVisible() {
        return !getSortOptions().isEmpty();
    }

    @Override
    public List<TabItem2> getSortOptions() {
        return sortOptions;
    }

    @Override
    public void selectSortOption(TabItem2 item) {
        // Other tab items, or a missing request, are ignored; the chosen sort is not marked active
        // here.
        if (item instanceof SortOptionItem && forwardRequest != null && forwardRequest.baseRequest != null) {
            forwardRequest.baseRequest.sort = ((SortOptionItem) item).getSortKey();
            notifyPropertyChanged(BR.totalResultCount);
            reload();
        }
    }

    @Override
    public boolean isSearchBarVisible() {
        return facetManager != null;
    }

    @Override
    public boolean isActive() {
        return !editMode;
    }

    @Override
    public FacetFilterManager getFacetManager() {
        return facetManager;
    }

    @Override
    public FilterCollection getFilterCollection() {
        return filterCollection;
    }

    /**
     * first and last are page indices. Example: first 2, last 3, pageSize 20 gives from 40, size
     * 40. Nothing loads while getTotalResultCount is -1.
     */
    @Override
    public void loadPages(int first, int last) {
        if (getTotalResultCount() >= 0) {
            int from = first * pageSize;
            int size = (last - first + 1) * pageSize;
            loadRange(from, size);
        }
    }


    @Override
    public void search(int targetIndex, String targetDocumentId, OnItemFoundListener itemFoundListener) {
        this.targetIndex = targetIndex;
        this.targetDocumentId = targetDocumentId;
        this.itemFoundListener = itemFoundListener;
    }

    @Override
    public int getTotalResultCount() {
        // -1 means not yet known: busy or stale with total 0 gives -1, while busy with total 50
        // gives 50.
        return (isBusy() || needsReload) && total == 0 ? -1 : total;
    }

    @Override
    public IntRange getInvalidatedRange() {
        return range;
    }

    @Override
    public SearchEntryViewModel getItem(int i) {
        // Returns null both outside the list and for slots not yet loaded.
        return (i >= 0) && (i < mItems.size()) ? mItems.get(i) : null;
    }

    @Override
    public int indexOf(SearchEntryViewModel item) {
        return mItems.indexOf(item);
    }

    @Override
    public SearchRequest.TopicEnum getTopic() {
        return topic;
    }

    @Override
    public boolean isBusy() {
        return cancellable != null;
    }

    @Override
    public boolean isSearchEnabled() {
        // True only outside edit mode for the lent, reserved, wishlist and on-device topics.
        return !editMode && (topic == SearchRequest.TopicEnum.Lent || topic == SearchRequest.TopicEnum.Reserved ||
                topic == SearchRequest.TopicEnum.Wishlist || topic == SearchRequest.TopicEnum.OnDevice);
    }

    @Override
    public void attachView(View ignore) {
        if (reloadListener != null) {
            OnRefreshListener listener = reloadListener.get();
            if (listener != null) {
                listener.openBrowse();
            }
        }
    }

    @Override
    public void setItemListener(WeakReference<OnItemAttachListener> itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void setReloadListener(WeakReference<OnRefreshListener> reloadListener) {
        this.reloadListener = reloadListener;
    }

    @Override
    public void addTabsListener(OnTabsChangeListener tabsListener) {
        this.tabsListener = tabsListener;
    }

    @Override
    public void addTitleListener(OnTitleChangeListener titleListener) {
        this.titleListener = titleListener;
    }

    @Override
    public void addEditModeListener(OnEditModeChangeListener editModeListener) {
        this.editModeListener = editModeListener;
    }

    @Override
    public void setPositionListener(WeakReference<OnPositionChangeListener> positionListener) {
        this.positionListener = positionListener;
    }

    @Override
    public void setErrorListener(WeakReference<ErrorListener> errorListener) {
        this.errorListener = errorListener;
    }


    @Override
    public void onEntryUpdated(MobileSearchEntry entry) {
        int size = mItems.size();
        for (int i = 0; i < size; ++i) {
            SearchEntryViewModel item = mItems.get(i);
            if ((item != null) &&
                    (item.getEntry().documentId != null) &&
                    item.getEntry().documentId.equals(entry.documentId)) {
                applyRange(new IntRange(i, 1));
                return;
            }
        }
    }

    @Override
    public void onEntryRegistered(MobileSearchEntry entry) {
        int size = mItems.size();
        for (int i = 0; i < size; ++i) {
            SearchEntryViewModel item = mItems.get(i);
            if ((item != null) &&
                    (item.getEntry().documentId != null) &&
                    item.getEntry().documentId.equals(entry.documentId)) {
                item.refresh();
                return;
            }
        }
    }

    /**
     * For topics that fetch all, the whole list from 0 to total is reloaded. Otherwise ids of
     * loaded items are collected; an empty slot stops that and forces a range load. Every slot
     * visited is blanked. Range 5 to 7 fully loaded gives loadDocuments with three ids at 5; with
     * slot 6 empty, loadRange(5, 3). The walk stops at the end of the list.
     */
    private void applyRange(IntRange oldRange) {
        boolean fetchAll = topic != null && topic.isRequiringFetchAll();

        List<String> documentIds = null;
        if (fetchAll) {
            oldRange = new IntRange(0, total);
        }
        boolean noReload = true;

        for (Integer index : oldRange) {
            if (mItems.size() <= index) {
                break;
            }
            if (noReload && !fetchAll) {
                SearchEntryViewModel entry = mItems.get(index);
                if (entry != null) {
                    if (documentIds == null) {
                        documentIds = new ArrayList<>(oldRange.count);
                    }
                    documentIds.add(entry.getEntry().documentId);
                } else {
                    noReload = false;
                }
            }
            mItems.set(index, null);
        }
        range = oldRange;
        notifyPropertyChanged(BR.invalidatedRange);
        if (noReload && (documentIds != null) && !documentIds.isEmpty()) {
            loadDocuments(documentIds, oldRange.start);
        } else {
            loadRange(oldRange.start, oldRange.count);
        }
    }

    @Override
    public void onLoadStarted() {
        reload();
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onItemSwiped(int position) {
    }


    @Override
    public void onTopicInvalidated(SearchRequest.TopicEnum invTopic, boolean library) {
        if (library) {
            refreshLibrary();
            updateAccount();
            if (invTopic.equals(SearchRequest.TopicEnum.OnDevice) && searchService instanceof OnDeviceSearchProvider) {
                ((OnDeviceSearchProvider) searchService).reloadTabs();
            }
        } else if (AppUtils.equalsNullSafe(invTopic, topic)) {
            reload();
        }
    }

    @Override
    public void onTopicTitleChanged(SearchRequest.TopicEnum listTopic, String title) {
        if ((searchTab != null) && AppUtils.equalsNullSafe(searchTab.tabtopic, listTopic)) {
            searchTab.title = title;
            notifyPropertyChanged(BR.tab);
            if (tabsListener != null) {
                tabsListener.onTabsDidChange(this, null);
            }
        }
    }

    @Override
    public TrackingEvent createStartEvent() {
        if (topic != null) {
            switch (topic) {
                case New:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_RESULTS,
                                             TrackingEvent.EventParameter.SEARCH_RESULT_TYPE,
                                             TrackingEvent.ResultsSort.NEW.toString());
                case Bestleiher:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_RESULTS,
                                             TrackingEvent.EventParameter.SEARCH_RESULT_TYPE,
                                             TrackingEvent.ResultsSort.TOP.toString());
                case LastReturned:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_RESULTS,
                                             TrackingEvent.EventParameter.SEARCH_RESULT_TYPE,
                                             TrackingEvent.ResultsSort.LAST_RETURNED.toString());
                case Lent:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_MY_MEDIA,
                                             TrackingEvent.EventParameter.MY_MEDIA_TYPE,
                                             TrackingEvent.MyMediaCategory.LENT.toString());
                case Reserved:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_MY_MEDIA,
                                             TrackingEvent.EventParameter.MY_MEDIA_TYPE,
                                             TrackingEvent.MyMediaCategory.RESERVED.toString());
                case Wishlist:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_MY_MEDIA,
                                             TrackingEvent.EventParameter.MY_MEDIA_TYPE,
                                             TrackingEvent.MyMediaCategory.WISHLIST.toString());
                case OnDevice:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_MY_MEDIA,
                                             TrackingEvent.EventParameter.MY_MEDIA_TYPE,
                                             TrackingEvent.MyMediaCategory.DEVICE.toString());
                default:
                    return new TrackingEvent(TrackingEvent.EventType.SHOW_RESULTS,
                                             TrackingEvent.EventParameter.SEARCH_RESULT_TYPE,
                                             topic.toString());

            }
        } else {
            return new TrackingEvent(TrackingEvent.EventType.SHOW_RESULTS);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is set when the constructor
     * registers it. The first page reloads on every notice, even for the same account; the library
     * is reread only when updateAccount reports a change.
     */
    private final LibraryAccounts.AccountChangeListener accountListener = new LibraryAccounts.AccountChangeListener() {
        @Override
        public void onActiveAccountChanged(Account account) {
            if (!accounts.isSameAccount(account, currentAccount)) {
                if (updateAccount()) {
                    refreshLibrary();
                }
            }
            loadRange(0, pageSize);
        }
    };
}
