/*
 * Answers SearchService.search from items stored on the device instead of the network. search
 * returns a hand-built Retrofit Call: execute blocks until the result is ready, and enqueue
 * reports through the callback. Both refresh the tab titles and then load every stored item
 * through the deferred manager. buildResponse sorts the items by the request's sort key ("t"
 * title, "i" insertion date, "u" lent-until date, "i" when absent), maps each to its stored search
 * entry, and fills a single unpaged SearchResponse with tabs, counts and sort options. Tabs come
 * from TopicRegistry for the OnDevice topic, both at construction and on reloadTabs.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Url;

import com.google.gson.Gson;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.SearchSort;
import de.lorbevex.ekz.onleihe.model.SearchTab;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage.OnDeviceItem;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.background.BackgroundJob;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;

public class OnDeviceSearchProvider implements SearchService {

    /**
     * Shared comparator instances keyed by sort value; a key missing here leaves the items in the
     * order storage returned them.
     */
    private static final Map<String, Comparator<OnDeviceStorage.OnDeviceItem>> SORT_COMPARATORS =
            new HashMap<>(3);

    static {
        SORT_COMPARATORS.put("t", new TitleComparator());
        SORT_COMPARATORS.put("i", new InsertionDateComparator());
        SORT_COMPARATORS.put("u", new LentUntilComparator());
    }

    private final TopicRegistry topicRegistry;
    final OnDeviceStorage mOnDeviceStorage;
    private final Context mContext;
    DeferredManager mDeferredManager = new AndroidDeferredManager();
    private List<SearchTab> tabs;

    public OnDeviceSearchProvider(Context context,
                                  TopicRegistry topicRegistry,
                                  OnDeviceStorage storage) {
        super();
        this.mContext = context;
        this.topicRegistry = topicRegistry;
        this.tabs = this.topicRegistry.createMyMediaTabs(SearchRequest.TopicEnum.OnDevice);
        this.mOnDeviceStorage = storage;
    }

    /**
     * Overwrites each tab's title with the registry's current title, keeping the old one when the
     * registry returns null; the tabs are the same objects that earlier responses hold.
     */
    void refreshTabTitles() {
        int cnt = this.tabs.size();
        for (int i = 0; i < cnt; i++) {
            SearchTab atab = this.tabs.get(i);
            String title = this.topicRegistry.getTopicTitle(atab.tabtopic);
            if (title != null)
                atab.title = title;
        }
    }

    /**
     * Replaces the list instead of changing it, so responses already built keep the previous tabs.
     */
    public void reloadTabs() {
        this.tabs = this.topicRegistry.createMyMediaTabs(SearchRequest.TopicEnum.OnDevice);
    }


    @Override
    public Call<SearchResponse> search(@Url String baseurl, @Body final EnrichedForwardLinkRequest<SearchRequest> request) {
        SearchResponse info = new SearchResponse();
        info.tabs = this.tabs;

        // a call that is answered from the items stored on the device
        return new Call<SearchResponse>() {
            private boolean canceled;
            private boolean executed = false;

            @Override
            public Call<SearchResponse> clone() {
                return this;
            }

            @Override
            public Response<SearchResponse> execute() throws IOException {
                // Set before any work, so a call that fails still reports as executed.
                executed = true;
                refreshTabTitles();
                // One-element arrays because the lambda below may only capture effectively final
                // locals; they carry the outcome out of the callback.
                SearchResponse[] result = new SearchResponse[1];
                Throwable[] error = new Throwable[1];
                Promise<SearchResponse, Throwable, Void> promise =
                        createDeferred().always((AlwaysCallback<SearchResponse, Throwable>) (d, resp, t) -> {
                            if (resp != null) {
                                result[0] = resp;
                            } else if (t != null) {
                                error[0] = t;
                            }
                        });
                // block until the promise is settled
                if (promise.isPending()) {
                    try {
                        // Skipped when the callbacks already settled the promise; otherwise blocks
                        // until it is resolved or rejected.
                        promise.waitSafely();
                    } catch (InterruptedException e) {
                        // execute may only throw IOException, so the interruption is wrapped.
                        throw new IOException(e);
                    }
                }
                // No result means the promise was rejected, and its error becomes the cause.
                if (result[0] == null)
                    throw new IOException(error[0]
                    );
                return Response.success(result[0]);
            }

            @Override
            public void enqueue(Callback<SearchResponse> d) {
                executed = true;
                refreshTabTitles();
                Call<SearchResponse> call = this;
                // Each enqueue reads storage afresh; success goes to onResponse as a successful
                // Response, and any failure goes to onFailure with this call.
                createDeferred()
                        .done((DoneCallback<SearchResponse>) resp -> d.onResponse(call, Response.success(resp)))
                        .fail((FailCallback<Throwable>) error -> d.onFailure(call, error));

            }

            // Each call creates a new DeferredObject that resolves with the built response once
            // storage delivers all items, or rejects with the storage failure.
            private Promise<SearchResponse, Throwable, Void> createDeferred() {
                final DeferredObject deferred = new DeferredObject<>();
                mDeferredManager
                        .when(mOnDeviceStorage.getAll())
                        .done(new BackgroundJob<List<OnDeviceItem>>() {
                            @Override
                            public void onDone(List<OnDeviceItem> result) {
                                handleItems(result);
                            }

                            public void handleItems(List<OnDeviceItem> result) {
                                SearchResponse response = buildResponse(request, result);
                                deferred.resolve(response);
                            }

                        })
                        .fail((FailCallback<Throwable>) deferred::reject);
                return deferred;
            }

            @Override
            public boolean isExecuted() {
                return executed;
            }

            // Answered on the device: there is no HTTP request.
            @Override
            public Request request() {
                return null;
            }

            @Override
            public void cancel() {
                canceled = true;
            }

            @Override
            public boolean isCanceled() {
                return canceled;
            }

        };
    }

    /**
     * Always lists the three sort options in the order t, i, u; e.g. sortby "u" marks only the
     * third as active, and an unknown value marks none.
     */
    private List<SearchSort> createSortInfo(String sortby) {
        return Arrays.asList(
                createSort("t", mContext.getString(R.string.onDeviceSortTitle), sortby),
                createSort("i", mContext.getString(R.string.onDeviceSortInsertion), sortby),
                createSort("u", mContext.getString(R.string.onDeviceSortLentUntil), sortby)
        );
    }

    private SearchSort createSort(String id, String name, String activeSort) {
        SearchSort sort = new SearchSort();
        sort.title = name;
        sort.sortValue = id;
        // activeSort must not be null; buildResponse supplies "i" when the request has no sort.
        sort.active = activeSort.equals(id);

        return sort;
    }


    SearchResponse buildResponse(
            @Body EnrichedForwardLinkRequest<SearchRequest> request,
            List<OnDeviceItem> allResults) {
        Gson gson = Serialization.getGson();
        // The request is serialized to JSON and parsed back as a SearchRequest, so only the fields
        // SearchRequest declares are read.
        SearchRequest searchRequest = gson.fromJson(gson.toJson(request), SearchRequest.class);
        String sortby = searchRequest.sort == null ? "i" : searchRequest.sort;
        // Lists of zero or one item need no sorting; larger ones are sorted in place, which
        // reorders the list storage returned.
        if (allResults.size() > 1) {
            Comparator<OnDeviceItem> comparator = SORT_COMPARATORS.get(sortby);
            if (comparator != null) {
                Collections.sort(allResults, comparator);
            }
        }
        // Each entry is the item's stored result object itself.
        List<MobileSearchEntry> resultlist =
                CollectionUtils.mapList(allResults, OnDeviceSearchProvider::toEntry);
        SearchResponse response = new SearchResponse();
        response.tabs = tabs;
        response.title = mContext.getString(R.string.offlineOnDeviceTitle);
        // total and count are both the full list size, because every stored item is returned in
        // one page.
        response.total = resultlist.size();
        response.count = resultlist.size();
        response.results = resultlist;
        response.sortInfo = createSortInfo(sortby);
        return response;
    }

    private static MobileSearchEntry toEntry(OnDeviceItem onDeviceItem) {
        return onDeviceItem.result;
    }


    /**
     * Sorts by a date taken from each item; direction is 1 for ascending and -1 for descending,
     * and it multiplies every non-equal result.
     */
    private abstract static class DateComparator<T> implements Comparator<T> {
        private final byte direction;

        DateComparator(boolean desc) {
            this.direction = (byte) (desc ? -1 : 1);
        }

        protected abstract Date getSortDate(T item);

        @Override
        public final int compare(T o1, T o2) {
            Date d1 = this.getSortDate(o1);
            Date d2 = this.getSortDate(o2);
            // compare the sort date
            if (Objects.equals(d1, d2)) {
                return 0;
            } else if (d1 != null && d2 != null)
                return d1.compareTo(d2) * direction;
            else if (d1 == null)
                return -1 * this.direction;
            else
                return this.direction;
        }
    }

    /**
     * Orders by title with a Collator for the default locale, captured when the static map is
     * built; null titles sort before all others.
     */
    private static final class TitleComparator implements Comparator<OnDeviceStorage.OnDeviceItem> {
        private final Collator collator;

        TitleComparator() {
            this.collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(OnDeviceItem o1, OnDeviceItem o2) {
            String t1 = o1.result.title;
            String t2 = o2.result.title;
            if (Objects.equals(t1, t2)) {
                return 0;
            } else if (t1 != null && t2 != null)
                return this.collator.compare(t1, t2);
            else if (t1 == null)
                return -1;
            else
                return 1;
        }
    }

    private static final class LentUntilComparator extends DateComparator {

        @Override
        protected Date getSortDate(Object o) {
            return getLentUntilDate((OnDeviceStorage.OnDeviceItem) o);
        }

        /**
         * Descending: the latest lent-until date comes first, and items without a status or date
         * come last.
         */
        LentUntilComparator() {
            super(true);
        }

        protected Date getLentUntilDate(OnDeviceItem o1) {
            return o1.result.status != null ? o1.result.status.lentUntilDate : null;
        }
    }

    private static final class InsertionDateComparator extends DateComparator {

        @Override
        protected Date getSortDate(Object o) {
            return getInsertionDate((OnDeviceStorage.OnDeviceItem) o);
        }

        /**
         * Descending, so the newest stored item comes first; this is the default order when the
         * request has no sort.
         */
        InsertionDateComparator() {
            super(true);
        }

        protected Date getInsertionDate(OnDeviceItem o1) {
            return o1.insertionDate;
        }
    }
}
