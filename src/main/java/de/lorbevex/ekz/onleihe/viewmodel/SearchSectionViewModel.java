/*
 * Loads one preview section of search results and exposes them as entry view models for a
 * horizontal list in the browse page. The request comes from the section's preview link and is
 * filled with the library ids, language and section size on each reload. Results are wrapped by an
 * item factory whose entries report back through a weak listener. The section reloads when the
 * stored library changes, when an entry update finds no match, or when an entry load finishes.
 * Clicks are passed to weakly held listeners as detailed, plain or "more" link actions.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.model.BrowseSection;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NoLibraryPlaceholder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A model to encapsulate one search section.
 */
public class SearchSectionViewModel extends LoadingViewModel implements
        ForwardLinkView, EntryViewModel.EntryListener {
    
    /**
     * Entries of the last response, in response order; indexes into this list are passed on as
     * positions on detailed clicks.
     */
    private ArrayList<SearchEntryViewModel> mItems = new ArrayList<>();
    
    private WeakReference<LinkListener> itemListener;
    
    private WeakReference<LinkClickListener> moreListener;

    /**
     * Shared by every entry and the presenter, so status lookups use the same media and storage
     * sources.
     */
    private final DefaultEntryStatus dataSource;

    private final BrowseSection section;

    private final ItemViewModelFactory itemFactory;

    private final SearchEntryPresenter itemStore;
    
    private CurrentLibrary currentLibrary;
    
    private Cancelable loadTask;
    
    private final EnrichedForwardLinkRequest<SearchRequest> searchRequest;

    private final SearchService searchApi;
    
    /**
     * A single placeholder section whose items stand in while the model is busy.
     */
    private final TitledItemViewModel placeholders;

    /**
     * Total hit count reported by the server, which may be larger than the number of entries
     * loaded here.
     */
    private int totalCount = 0;

    private boolean loaded;
    
    /**
     * True only when the server reported more hits than were returned; reset clears it.
     */
    private boolean hasMore;
    
    private final PreferenceStore mStorageUtil;
    
    public SearchSectionViewModel(final Context context,
            final PreferenceStore pStore, final ServiceLocator backendService,
            final ReaderProvider appHelper,
            final SupportedMediaVersionTypesStorage mediaVersionTypes, final MediaOperationQueue serviceRegistry,
            final TopicRegistry topicRegistry, final OnDeviceStorage onDeviceStorage,
            final BrowseSection section) {
        super(context);
        mStorageUtil = pStore;
        searchApi = backendService.getMediaService();
        placeholders = new TitledItemViewModel(context, "", false,
                mContext.getResources().getInteger(R.integer.browse_section_size));
        this.dataSource = new DefaultEntryStatus(appHelper, mediaVersionTypes, onDeviceStorage);
        this.itemStore = new SearchEntryPresenter(context, null,
                dataSource, appHelper, mStorageUtil, backendService, topicRegistry, onDeviceStorage);
        // Entries get a weak wrapper around this model, so they can report events without keeping
        // the section alive.
        final EntryViewModel.EntryListener itemListener = new EntryViewModel.WeakEntryListener(this);
        // Every entry is built through this factory, binding in the shared listener and operation
        // queue.
        itemFactory = (entry, vt) -> createItemViewModel(itemListener, serviceRegistry, entry, vt);
        mStorageUtil.registerListener("currentLibrary", (key) -> onLibraryChanged(key));
        loadCurrentLibrary();
        this.section = section;
        // The request is based on the section's preview link; its base request is filled in on
        // each reload.
        this.searchRequest = new EnrichedForwardLinkRequest<>(this.section.preview);
    }

    private SearchEntryViewModel createItemViewModel(final EntryViewModel.EntryListener itemListener,
            final MediaOperationQueue serviceRegistry, final MobileSearchEntry entry,
            final boolean reduced) {
        return new EntryViewModel(mContext, entry, itemListener, itemStore, dataSource, serviceRegistry, reduced);
    }

    private void onLibraryChanged(final String key) {
        loadCurrentLibrary();
        reload();
    }
    
    @Override
    public void start() {
        super.start();
        if(!loaded) {
            reload();
        }
    }
    
    private void loadCurrentLibrary() {
        currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
    }
    
    private void reload() {
        if(currentLibrary == null) {
            setState(new NoLibraryPlaceholder(mContext));
            return;
        }
        reset();
        setLoading(true);
        loadTask = CancelToken.createCancelable();
        // A request without a base request gets a new one before the library fields are written.
        if(searchRequest.baseRequest == null) {
            searchRequest.baseRequest = new SearchRequest();
        }
        searchRequest.baseRequest.cid = currentLibrary.cid;
        searchRequest.baseRequest.lid = currentLibrary.lid;
        searchRequest.baseRequest.lang = TaskRunner.getLanguageCode(mContext);
        // The page size matches the placeholder item count, so a loaded section and its
        // placeholders have the same length.
        searchRequest.baseRequest.size = mContext.getResources().getInteger(R.integer.browse_section_size);
        // The call runs on the fresh token, so a later reset can cancel it.
        TaskRunner.submitOn(SearchService.SearchEndpoints.search(searchApi, searchRequest), loadTask.getToken())
            .done((org.jdeferred.DoneCallback<SearchResponse>) this::onSearchResponse)
            .fail((org.jdeferred.FailCallback<Throwable>) this::onError)
            .always(this::onSearchFinished);
    }
    
    private void onError(final Throwable t) {
        // Service errors leave state and loading untouched; any other error shows a retryable
        // placeholder.
        if(!ErrorHelper.isServiceError(t)) {
            final ErrorPlaceholder placeholder = new ErrorPlaceholder(mContext, t, this::onRetryClicked);
            placeholder.setIcon(0);
            setState(placeholder);
            setLoading(false);
        }
    }
    
    private void onRetryClicked(final View v) {
        reload();
    }
    
    private void onSearchFinished(final org.jdeferred.Promise.State c, final SearchResponse r, final Throwable t) {
        // The task handle is cleared unless the outcome is a service error.
        if(!ErrorHelper.isServiceError(t)) {
            loadTask = null;
        }
    }

    private void reset() {
        // Cancelling comes first so no earlier response lands after entries were cleared.
        cancelLoad();
        resetState();
        mItems.clear();
        notifyPropertyChanged(BR.totalResultCount);
        setHasMore(false);
    }
    
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
            setLoading(false);
        }
    }
    
    private void onSearchResponse(final SearchResponse response) {
        // A missing total is treated as zero, which also keeps hasMore false.
        totalCount = response.total != null ? response.total : 0;
        // Expects a non-null result list; each entry is wrapped through the item factory as a
        // full, not reduced, item.
        for (final MobileSearchEntry entry : response.results) {
            mItems.add(itemFactory.createItemViewModel(entry, false));
        }
        notifyPropertyChanged(BR.totalResultCount);
        // For example 10 results with a total of 25 sets hasMore, showing the "more" option; 25 of
        // 25 leaves it false.
        if(response.results.size() < totalCount) {
            setHasMore(true);
        }
        loaded = true;
        setLoading(false);
    }

    @Override
    public String getTitle() {
        return section.title;
    }

    @Override
    public void onDocumentClick(final SearchEntryViewModel vm) {
        // Clicks on null entries, or with no live listener, or on entries without a link, do
        // nothing.
        if(vm == null) {
            return;
        }
        if (itemListener != null) {
            final LinkListener linkListener = itemListener.get();
            if (linkListener != null) {
                final MobileSearchEntry data = vm.getEntry();
                final ForwardLink fl = data.link;
                if(fl != null) {
                    if (ForwardLink.ViewType.DETAILS.toString().equals(fl.view)) {
                        // indexOf gives -1 if the clicked entry is no longer in the list.
                        final int index = mItems.indexOf(vm);
                        // Detail links pass the section preview link with position and total, so
                        // the receiver can page through the whole result set.
                        linkListener.onLinkActionDetailed(section.preview,
                                index, data.documentId, totalCount);
                    }
                    else {
                        // Non-detail links are tracked with the entry title before the plain link
                        // action fires.
                        getDispatcher().onEvent(new TrackingEvent(TrackingEvent.EventType.START_BROWSE_SEARCH,
                                TrackingEvent.EventParameter.TITLE, vm.getTitle().toString()));
                        linkListener.onLinkAction(fl);
                    }
                }
            }
        }
    }

    @Override
    public void addListener(final WeakReference<LinkListener> itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public boolean isEmpty() {
        return hasMore;
    }

    /**
     * Each change is announced so bindings on moreAvailable update.
     */
    private void setHasMore(boolean more) {
        hasMore = more;
        notifyPropertyChanged(BR.moreAvailable);
    }

    @Override
    public void refresh() {
        if(this.moreListener != null) {
            final LinkClickListener linkListener = moreListener.get();
            // Nothing happens when the section has no "more" link; otherwise its title goes along
            // with the link.
            if (linkListener != null && this.section.more != null) {
                linkListener.onLinkSelected(this.section.more, this.section.title);
            }
        }
    }

    @Override
    public void addClickListener(final WeakReference<LinkClickListener> moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public int getItemCount() {
        return isBusy() ? placeholders.getItemCount() : mItems.size();
    }

    @Override
    public SearchEntryViewModel getItem(final int index) {
        if(isBusy()) {
            // Bounds checking while busy is left to the placeholder section.
            return placeholders.getItem(index);
        }
        else if(index >= 0 && index < mItems.size()) {
            return mItems.get(index);
        }
        else {
            return null;
        }
    }

    @Override
    public void onEntryUpdated(final MobileSearchEntry entry) {
        // The first entry with the same document id is rebound with the current library ids;
        // without a library it is left as is.
        for(final SearchEntryViewModel vm : mItems) {
            final String id = vm.getEntry().documentId;
            if(id != null && id.equals(entry.documentId)) {
                if(currentLibrary != null) {
                    vm.bindEntry(searchApi, currentLibrary.cid, currentLibrary.lid);
                }
                return;
            }
        }
        // no matching entry, reload
        reload();
    }

    @Override
    public void onEntryRegistered(final MobileSearchEntry entry) {
        // Only the first entry with a matching document id is refreshed; unknown documents are
        // ignored.
        for(final SearchEntryViewModel vm : mItems) {
            final String id = vm.getEntry().documentId;
            if(id != null && id.equals(entry.documentId)) {
                vm.refresh();
                return;
            }
        }
    }

    @Override
    public void onLoadStarted() {
        // nothing to do here
    }

    @Override
    public void onLoadFinished() {
        // Every finished entry load reloads the whole section from the server.
        reload();
    }
}
