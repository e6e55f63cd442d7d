/*
 * Drives the facet filter screen: it turns a search response into group view models, collects
 * their selections into filters and sends count-only searches that show how many hits the current
 * selection gives. A group calls applyFilters when its selection changes, which cancels any
 * running request, rebuilds the pending filters and sends a new request. Its response rebuilds the
 * groups, reusing holders with the same key. Filters stay pending until commit makes them the
 * applied ones, while cancel drops them and reports the applied filters back to the listener.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchFilterRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.model.Facets;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NullPlaceholder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

public class FacetFilterManager extends LoadingViewModel {

    private final SearchService backend;
    private final FilterListener listener;
    /**
     * pendingFilters come from the groups or the last response, appliedFilters are the ones last
     * committed, and responseFilters are the original response's filters, merged into each request
     * until reset.
     */
    private List<SearchFilter> pendingFilters, appliedFilters, responseFilters;
    private List<FacetGroupHolder> groups;
    /**
     * Holders from the last build, kept only until the next build so that groups with the same key
     * can be reused.
     */
    private List<FacetGroupHolder> previousGroups = new ArrayList<>();
    private long count;
    private Facets facets;
    private boolean resetting;
    private ForwardLink submitLink;
    private SearchRequest request;
    private Cancelable cancellable;

    public FacetFilterManager(final Context context,
                              final SearchResponse response,
                              final SearchService backend,
                              final FilterListener listener) {
        super(context);
        this.listener = listener;
        this.backend = backend;
        // appliedFilters falls back to an empty list, while responseFilters keeps a null, which
        // buildRequestFilters then skips.
        this.appliedFilters = response.filters != null ? response.filters : Collections.emptyList();
        this.responseFilters = response.filters;
        request = new SearchRequest();
        request.fac = true;
        request.from = 0;
        request.size = 0; // we only want the counters
        request.returnTabs = false; // no tabs
        request.sortOptions = false; // no sort options
        applyResponse(response);
    }

    private void applyResponse(final SearchResponse response) {
        this.facets = response.facets;
        this.submitLink = facets != null ? facets.submit : null;
        this.pendingFilters = new ArrayList<>(response.filters != null ? response.filters : Collections.emptyList());
        // Only groups that were already built are rebuilt here; if getGroups was never called they
        // stay lazy.
        if (this.groups != null) {
            this.previousGroups.addAll(this.groups);
        }
        if (this.groups != null) {
            this.groups = null;
            // Rebuilding now lets createGroup take each old holder with a matching key into the
            // new list.
            getGroups(); // rebuild the groups
            notifyPropertyChanged(BR.groups);
        }
        // A missing facets object or count shows as 0 hits.
        this.count = facets == null || facets.count == null ? 0 : facets.count;
        notifyPropertyChanged(BR.count);
    }

    public List<FacetGroupHolder> getGroups() {

        if (groups == null) {
            groups = facets == null ? new ArrayList<>()
                    : CollectionUtils.mapFilter(facets.facets, group -> createGroup(group),
                                               CollectionUtils::nonNull);
            // Old holders not matched during this build are discarded here.
            previousGroups.clear();
        }
        return groups;
    }

    public long getCount() {
        return count;
    }

    private FacetGroupHolder createGroup(FacetGroup group) {
        FacetGroupHolder preHolder =
                CollectionUtils.removeFirstMatch(previousGroups, g -> isSameGroup(group, g));
        switch (group.type) {
            case SWITCH:
                return FacetFilterItem.createOrReuse(mContext, group, this, preHolder);
            case SELECT:
            case MULTI:
                return SelectGroup.create(mContext, group, this, preHolder);
            case CATEGORY:
                return CategoryGroup.create(mContext, group, this, preHolder);
            default:
                return null;// ignore
        }
    }

    private static boolean isSameGroup(FacetGroup group, FacetGroupHolder b) {
        return TextUtils.equals(b.getGroup().key, group.key);
    }

    void applyFilters() {
        // While reset runs, each group's reset may call apply; returning here makes the whole
        // reset send a single request at its end.
        if (resetting) {
            return;
        }
        cancelPending();
        // Each group gives one filter, which may hold no values.
        this.pendingFilters = CollectionUtils.mapList(getGroups(), FacetGroupHolder::buildFilter);
        notifyPropertyChanged(BR.filters);
        fetchResults();
    }

    private void fetchResults() {
        // A fresh token for each request; cancelPending cancels the previous one, so late
        // callbacks of an older request find it cancelled.
        cancellable = CancelToken.createCancelable();
        final List<SearchFilterRequest> requestFilters = buildRequestFilters();
        request.filter = requestFilters;
        final EnrichedForwardLinkRequest<SearchRequest> r = new EnrichedForwardLinkRequest<>(request, submitLink);
        final retrofit2.Call<SearchResponse> searchCall = SearchService.SearchEndpoints.search(backend, r);
        final WeakReference<FacetFilterManager> ref = new WeakReference<>(this);
        setLoading(true);
        // Clears any error placeholder left by an earlier failed request.
        setState(NullPlaceholder.EMPTY);
        final CancelToken cancel = cancellable.getToken();
        // The done and fail callbacks each check the token, while always runs for every outcome
        // and clears the loading flag.
        TaskRunner.submitOn(searchCall, cancel)
                  .done((org.jdeferred.DoneCallback<SearchResponse>) response -> handleResponse(cancel, ref, requestFilters, response))
                  .fail((org.jdeferred.FailCallback<Throwable>) error -> {
                      // ignore failures of superseded requests
                      if (!cancel.isCancelled()) {
                          handleFailure(ref, error);
                      }
                  })
                  .always((p, r2, t) -> onRequestDone(ref, p, r2, t));
    }

    private static void handleResponse(CancelToken cancel,
                                       WeakReference<FacetFilterManager> ref,
                                       List<SearchFilterRequest> requestFilters,
                                       SearchResponse response) {
        // ignore responses of superseded requests
        if (cancel.isCancelled()) {
            return;
        }
        final FacetFilterManager t = ref.get();
        if (t == null) {
            return;
        }
        t.applyResponse(response);
        List<SearchFilter> filters = response.filters;
        // A response without filters is passed on as an empty list when request filters were sent,
        // so the listener gets a list instead of null.
        if (filters == null && requestFilters != null) {
            filters = Collections.emptyList();
        }
        t.listener.onApplyFilters(filters);
    }

    private static void handleFailure(WeakReference<FacetFilterManager> ref, Throwable error) {
        final FacetFilterManager t = ref.get();
        if (t == null) {
            return;
        }
        // Service errors leave the state untouched, and onRequestDone also keeps the loading flag
        // set for them.
        if (ErrorHelper.isServiceError(error)) {
            return;
        }
        if (ErrorHelper.isAuthError(error)) {
            t.setState(new NotLoggedInPlaceholder(t.mContext, 1));
        } else {
            // Any other error shows an error placeholder whose retry runs applyFilters again with
            // the groups' current selection.
            t.setState(new ErrorPlaceholder(t.mContext, error,
                                                  view -> onRetryClicked(t, view)));
        }
    }

    private static void onRetryClicked(FacetFilterManager t, View v) {
        t.applyFilters();
    }

    private static void onRequestDone(WeakReference<FacetFilterManager> ref, Promise.State promise,
                                      SearchResponse response,
                                      Throwable error) {
        final FacetFilterManager t = ref.get();
        if (t == null) {
            return;
        }
        if (error != null && ErrorHelper.isServiceError(error)) {
            return;
        }
        t.setLoading(false);
    }

    private List<SearchFilterRequest> buildRequestFilters() {
        // Keyed by field, so each field is sent once, and pending filters are put last so they
        // win. For example, response genre=[A] with pending genre=[] and lang=[de] gives genre=[]
        // and lang=[de], and genre is then dropped for having no value.
        Map<String, SearchFilter> requestFilters = new HashMap<>();
        if (responseFilters != null) {
            for (final SearchFilter f : responseFilters) {
                requestFilters.put(f.srcField, f);
            }
        }
        for (final SearchFilter f : pendingFilters) {
            requestFilters.put(f.srcField, f);
        }
        // The filters come out in HashMap order, which is not fixed.
        return CollectionUtils.filterMap(requestFilters.values(), FacetFilterManager::hasValue,
                                         FacetFilterManager::toFilterRequest);
    }

    private static boolean hasValue(SearchFilter filter) {
        // A filter with a null or empty value list is left out of the request.
        return filter.srcValue != null && !filter.srcValue.isEmpty();
    }

    public static SearchFilterRequest toFilterRequest(SearchFilter filter) {
        SearchFilterRequest request = new SearchFilterRequest();
        request.srcValue = filter.srcValue;
        request.srcField = filter.srcField;
        return request;
    }

    private void cancelPending() {
        if (this.cancellable != null) {
            this.cancellable.cancel();
        }
        this.cancellable = null;
    }

    public void reset() {
        try {
            // The finally block clears the flag even if a group's reset throws, since applyFilters
            // would otherwise stay disabled.
            this.resetting = true;
            for (final FacetGroupHolder h : getGroups()) {
                h.reset();
            }
        } finally {
            this.resetting = false;
        }
        // Forgets the original response's filters so they are no longer merged into requests.
        this.responseFilters = null;
        applyFilters();
    }

    public void cancel() {
        cancelPending();
        // Drops the pending selection; the listener gets back the filters last committed, or the
        // initial ones.
        this.pendingFilters = Collections.emptyList();
        notifyPropertyChanged(BR.filters);
        listener.onApplyFilters(this.appliedFilters);
    }

    public void commit() {
        // The pending list itself becomes the applied one; no copy is made.
        this.appliedFilters = this.pendingFilters;
    }

    public interface FilterListener {
        void onApplyFilters(List<SearchFilter> filters);
    }
}
