/*
 * Builds SearchView2 instances, always as SearchResultsViewModel. DefaultSearchViewFactory
 * resolves its services, storages and repositories once in its constructor and passes the same
 * instances into every view it creates. createSearchView starts a general search with filters
 * copied from the request. createTopicSearchView starts a topic search that uses either on-device
 * storage or the backend media service, depending on the topic.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.backend.BookListRepository;
import de.lorbevex.ekz.onleihe.backend.OnDeviceSearchProvider;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchFilterRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;

import java.util.ArrayList;

public interface SearchViewFactory {

    SearchView2 createSearchView(EnrichedForwardLinkRequest<SearchRequest> selection);

    SearchView2 createTopicSearchView(SearchRequest.TopicEnum topic, EnrichedForwardLinkRequest<SearchRequest> showSelection);

    class DefaultSearchViewFactory implements SearchViewFactory {

        private final Context mContext;
        private de.lorbevex.ekz.onleihe.util.PreferenceStore mStorageUtil;
        private MediaOperationQueue networkService;
        private ReaderProvider appInstance;
        private de.lorbevex.ekz.onleihe.model.local.TopicRegistry topicRegistry;
        private SearchService backendApi;
        /**
         * The media version storage is built over the same PreferenceStore that the views receive
         * as mStorageUtil.
         */
        private final SupportedMediaVersionTypesStorage mediaVersionStorage;
        private OnDeviceStorage mOnDeviceStorage;
        /**
         * Alternate SearchService backed by on-device storage, used only for the OnDevice topic.
         */
        private SearchService onDeviceBackend;
        /**
         * Book list repository backed by the reservation service from ServiceLocator, shared by
         * every created view.
         */
        private BookListRepository searchBackend;
        private final LibraryAccounts accountManager;

        /**
         * Each view from this factory shares the instances built here, so one factory should be
         * reused rather than rebuilt per view.
         */
        public DefaultSearchViewFactory(Context context) {
            this.mContext = context;
            this.mStorageUtil = de.lorbevex.ekz.onleihe.util.PreferenceStore.create(mContext);
            this.networkService = MediaOperationQueue.getInstance(mContext);
            this.appInstance = OnleiheApplication.getReaderProvider(mContext);
            this.topicRegistry = TopicRegistry.from(mContext);
            this.backendApi = ServiceLocator.getInstance(mContext).getMediaService();
            this.mediaVersionStorage = new SupportedMediaVersionTypesStorage(this.mStorageUtil);
            this.mOnDeviceStorage = OnDeviceStorage.from(mContext);
            this.onDeviceBackend = new OnDeviceSearchProvider(this.mContext, TopicRegistry.from(this.mContext),
                    mOnDeviceStorage);
            this.searchBackend = new BookListRepository(mContext,
                    ServiceLocator.getInstance(mContext).getReservationService());

            this.accountManager = LibraryAccounts.getInstance(mContext);
        }

        @Override
        public SearchView2 createSearchView(EnrichedForwardLinkRequest<SearchRequest> selection) {
            // The null topic marks a general search rather than a topic search.
            SearchResultsViewModel model = new SearchResultsViewModel(this.mContext, null, selection,
                    ServiceLocator.getInstance(this.mContext), this.backendApi, this.searchBackend,
                    this.mediaVersionStorage, this.mStorageUtil, this.networkService, this.appInstance,
                    this.topicRegistry, this.accountManager, this.mOnDeviceStorage);
            // selection must not be null, and when baseRequest is set its filter list must not be
            // null either, since both are dereferenced. Each request filter becomes a SearchFilter
            // from its source field and value, with an empty third argument; an absent baseRequest
            // leaves the filter list empty.
            ArrayList<SearchFilter> filters = new ArrayList<>();
            if (selection.baseRequest != null) {
                for (SearchFilterRequest filter : selection.baseRequest.filter) {
                    filters.add(new SearchFilter(filter.srcField, filter.srcValue, ""));
                }
            }
            // The copied filters are set after construction, so the view starts from the same
            // filtering as the forwarded request.
            model.setFilters(filters);
            return model;
        }

        @Override
        public SearchView2 createTopicSearchView(SearchRequest.TopicEnum topic, EnrichedForwardLinkRequest<SearchRequest> showSelection) {
            // The OnDevice topic searches local storage through OnDeviceSearchProvider. All other
            // topics use the backend media service. Topic views start without copied filters.
            SearchService searchService = topic == SearchRequest.TopicEnum.OnDevice ? this.onDeviceBackend : this.backendApi;
            return new SearchResultsViewModel(this.mContext, topic, showSelection,
                    ServiceLocator.getInstance(this.mContext), searchService, this.searchBackend,
                    this.mediaVersionStorage, this.mStorageUtil, this.networkService, this.appInstance,
                    this.topicRegistry, this.accountManager, this.mOnDeviceStorage);
        }
    }
}
