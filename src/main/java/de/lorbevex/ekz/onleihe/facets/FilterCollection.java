/*
 * Lists the filters of a search response as removable items and reports the filter set that
 * remains after a removal. The items come from the selected entries of each facet group, or from a
 * filter list passed in directly. Removing one records its field and publishes a merged list, with
 * one filter per field built from the remaining items plus the applied filters for fields that
 * have no item and were not removed.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;
import android.databinding.BaseObservable;
import android.databinding.Observable;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableList;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.response.SearchResponse;
import de.lorbevex.ekz.onleihe.model.FacetEntry;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.model.Facets;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterCollection extends BaseViewModel {

    private final FilterCallback listener;
    private final ObservableList<FilterItem> items;
    private final List<SearchFilter> appliedFilters;
    /**
     * Fields the user removed; their applied filters are not brought back when publishing.
     */
    private final Set<String> removedFields = new HashSet<>();

    public FilterCollection(Context context,
                            List<SearchFilter> filters, List<SearchFilter> appliedFilters,
                            FilterCallback listener) {
        super(context);
        this.listener = listener;
        this.appliedFilters = appliedFilters;
        this.items = new ObservableArrayList<>();
        List<FilterItemImpl> addItems = CollectionUtils.mapList(filters, this::createItem);
        // A null mapping result leaves the item list empty.
        if (addItems != null) {
            items.addAll(addItems);
        }
    }

    public FilterCollection(Context context, SearchResponse response, FilterCallback listener) {
        // Items are built from the facets, and the applied filters come from the response's filter
        // list.
        this(context, flattenFilters(response.facets), response.filters, listener);
    }

    private static List<SearchFilter> flattenFilters(Facets facets) {
        if (facets == null || facets.facets == null || facets.facets.isEmpty()) {
            return Collections.emptyList();
        } else {
            ArrayList<SearchFilter> filters = new ArrayList<>();
            for (FacetGroup g : facets.facets) {
                // Breadcrumb filters come before the group's entry filters.
                addFilters(filters, g, g.breadcrumbs);
                addFilters(filters, g, g.entries);
            }
            return filters;
        }
    }

    private static void addFilters(ArrayList<SearchFilter> target, FacetGroup g, List<FacetEntry> entries) {
        if (entries != null && !entries.isEmpty()) {
            for (FacetEntry e : entries) {
                if (e.selected) {
                    // Skips selected switch entries whose value holds "false" or whose group has
                    // no title, and any other entry without a title.
                    if ((g.type == FacetGroup.TypeEnum.SWITCH
                         && (e.value.contains("false") || TextUtils.isEmpty(g.title)))
                        || (g.type != FacetGroup.TypeEnum.SWITCH && TextUtils.isEmpty(e.title))) {
                        continue;
                    }
                    SearchFilter f = new SearchFilter();
                    if (g.type == FacetGroup.TypeEnum.SWITCH) {
                        f.title = g.title;
                    } else {
                        // Bare numbers get the group title in front, so group "Level" and entry
                        // "3" give "Level: 3"; other titles stand alone, and empty ones were
                        // already skipped above.
                        if (TextUtils.isDigitsOnly(e.title)) {
                            f.title = g.title + ": " + e.title;
                        } else {
                            f.title = e.title;
                        }
                    }
                    f.srcValue = e.value;
                    f.srcField = g.key;
                    target.add(f);
                }
            }
        }
    }

    private FilterItemImpl createItem(SearchFilter filter) {
        return new FilterItemImpl(filter);
    }

    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("WeakerAccess")
    public ObservableList<FilterItem> getItems() {
        return items;
    }

    private void publishFilters() {

        if (listener != null) {
            // This local map shadows the field of the same name and holds one merged filter per
            // field.
            HashMap<String, SearchFilter> appliedFilters = new HashMap<>();
            for (FilterItem item : items) {
                SearchFilter filter = item.getFilter();
                SearchFilter old = appliedFilters.get(filter.srcField);
                if (old != null) {
                    // Later items for the same field add their values to the merged copy, so two
                    // items with [A] and [B] give one filter [A, B] titled after the first.
                    old.srcValue.addAll(filter.srcValue);
                } else {
                    old = new SearchFilter();
                    old.title = filter.title;
                    old.srcField = filter.srcField;
                    // A new list, so adding values later leaves the item's own filter untouched.
                    old.srcValue = new ArrayList<>(filter.srcValue);
                    appliedFilters.put(old.srcField, old);
                }
            }
            if (this.appliedFilters != null) {
                for (SearchFilter f : this.appliedFilters) {
                    // Applied filters that have no item, such as ones skipped when flattening, are
                    // kept unless their field was removed.
                    if (!appliedFilters.containsKey(f.srcField) && !removedFields.contains(f.srcField)) {
                        appliedFilters.put(f.srcField, f);
                    }
                }
            }
            // Filters come out in HashMap order, which is not fixed.
            listener.onApplyFilters(new ArrayList<>(appliedFilters.values()));
        }
    }

    void removeItem(FilterItemImpl item) {
        // Removal relies on FilterItemImpl.equals, which compares the wrapped filters.
        items.remove(item);
        notifyPropertyChanged(BR.filterCount);
        // The field is recorded before publishing, so the applied filter for it is not added back.
        removedFields.add(item.getFilter().srcField);
        publishFilters();
    }

    public interface FilterCallback {
        void onApplyFilters(List<SearchFilter> filters);
    }

    public interface FilterItem extends Observable {

        CharSequence getText();

        void remove();

        SearchFilter getFilter();
    }

    private class FilterItemImpl extends BaseObservable implements FilterItem {

        private final SearchFilter filter;

        FilterItemImpl(SearchFilter filter) {
            this.filter = filter;
        }

        @Override
        public CharSequence getText() {
            return filter.title;
        }

        @Override
        public void remove() {
            removeItem(this);
        }

        @Override
        public SearchFilter getFilter() {
            return filter;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof FilterItemImpl)) {
                return false;
            }
            // Both equality and hash code go by the filter, so they stay consistent for removal
            // from the list.
            return ((FilterItemImpl) obj).filter.equals(filter);
        }

        @Override
        public int hashCode() {
            return filter.hashCode();
        }
    }
}
