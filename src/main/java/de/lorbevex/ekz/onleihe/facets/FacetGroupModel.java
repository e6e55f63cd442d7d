/*
 * Shared logic for groups made of entry items: the group's filter and its summary text are derived
 * from the selected items and cached. Subclasses must clear these caches whenever a selection or
 * the group changes. buildFilter feeds the manager's request, and getSummary gives the group's
 * placeholder text.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;

import java.util.Collection;
import java.util.List;

public abstract class FacetGroupModel extends FacetGroupHolder {

    private static final CollectionUtils.Predicate<FacetEntryItem> selectedPredicate = FacetEntryItem::isSelected;
    private static final CollectionUtils.Mapper<FacetEntryItem, Collection<String>> valueExtractor =
            FacetEntryItem::getValues;
    /**
     * A null cache means stale; each value is rebuilt on its next access.
     */
    private String cachedSummary;
    private SearchFilter cachedFilter;

    FacetGroupModel(Context context, FacetGroup group, FacetFilterManager manager) {
        super(context, group, manager);
    }

    @Override
    protected void setGroup(FacetGroup group) {
        super.setGroup(group);
        clearFilter();
        clearSummary();
        notifyPropertyChanged(BR.selected);
    }

    @Override
    public SearchFilter buildFilter() {
        if (cachedFilter == null) {
            // Values of all selected items are flattened into one list; with nothing selected the
            // list holds nothing and the manager leaves the filter out.
            final List<String> values = CollectionUtils.flatMapFilter(getEntries(), selectedPredicate, valueExtractor);
            cachedFilter = new SearchFilter();
            FacetGroup group = getGroup();
            cachedFilter.srcField = group.key;
            cachedFilter.title = group.title;
            cachedFilter.srcValue = values;
        }
        return cachedFilter;
    }

    void clearFilter() {
        cachedFilter = null;
    }

    @Override
    public String getSummary() {
        if (cachedSummary == null) {

            final List<FacetEntryItem> items = getEntries();
            // An item counts here only if it is selected and its formatted title is not empty.
            final List<FacetEntryItem> selected = CollectionUtils.filter(items, FacetGroupModel::hasSelectedTitle);
            final CollectionUtils.Mapper<FacetEntryItem, String> titleMapper = FacetEntryItem::getRawTitle;
            if (selected == null || selected.isEmpty()) {
                // With nothing selected, the summary puts the refinable titles into the
                // placeholder format, for example "A, B"; breadcrumbs of category groups are left
                // out.
                List<String> filtered = CollectionUtils.filterMap(items, FacetGroupModel::hasRefinableValue,
                                                                  titleMapper);
                cachedSummary = getContext().getString(R.string.facets_placeholder_format,
                                                       TextUtils.join(", ", filtered));
            } else {
                // Otherwise it joins the raw titles of the selected items, so items "A" and "B"
                // give "A, B" without counts.
                cachedSummary = TextUtils.join(", ", CollectionUtils.mapList(selected, titleMapper));
            }
        }
        return cachedSummary;
    }

    private static boolean hasSelectedTitle(FacetEntryItem i) {
        return i.isSelected() && !TextUtils.isEmpty(i.getTitle());
    }

    private static boolean hasRefinableValue(FacetEntryItem i) {
        return i.isRefinable() && !TextUtils.isEmpty(i.getRawTitle());
    }

    void clearSummary() {
        // Notifies only when a summary was cached, so repeated clears stay silent.
        if (cachedSummary != null) {
            cachedSummary = null;
            notifyPropertyChanged(BR.placeholder);
        }
    }

    @Override
    public boolean isSelected() {
        // True as soon as any item is selected.
        return CollectionUtils.findFirst(getEntries(), selectedPredicate) != null;
    }

    public abstract void commitPending();

    public abstract List<FacetEntryItem> getEntries();
}
