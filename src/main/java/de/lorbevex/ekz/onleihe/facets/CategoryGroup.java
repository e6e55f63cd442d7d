/*
 * Wraps a category facet group as a hierarchy of items: breadcrumb entries for the path already
 * chosen, followed by child entries one level deeper. At most one item in the group stays
 * selected, because each toggle clears all the others. Every toggle or reset sends a new filter
 * request through the manager at once, so commitPending has nothing left to do. The item list is
 * built lazily from the current group data and dropped whenever a new group is set.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.model.FacetEntry;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryGroup extends FacetGroupModel {

    /**
     * Lazily built item list; null means it is rebuilt from the group on the next getEntries call.
     */
    private List<FacetEntryItem> mEntries;

    private CategoryGroup(final Context context, final FacetGroup group, final FacetFilterManager manager) {
        super(context, group, manager);
    }

    @Override
    public void reset() {
        for (final FacetEntryItem i : getEntries()) {
            i.setSelected(false);
            i.setLoading(false);
        }
        clearSummary();
        clearFilter();
        notifyPropertyChanged(BR.selected);
        // The manager skips this request while its own reset runs, so a full reset of all groups
        // still sends one request at its end.
        apply();
    }

    static CategoryGroup create(final Context context, final FacetGroup group, final FacetFilterManager manager,
                                final FacetGroupHolder previousHolder) {
        // Reuses the earlier holder only when it is also a CategoryGroup, so its bindings survive
        // a new response; otherwise a fresh holder is made.
        if (previousHolder instanceof CategoryGroup) {
            final CategoryGroup holder = (CategoryGroup) previousHolder;
            holder.setGroup(group);
            return holder;
        } else {
            return new CategoryGroup(context, group, manager);
        }
    }

    @Override
    protected void setGroup(final FacetGroup group) {
        // The cached items are dropped before super.setGroup, so anything reading entries during
        // the parent's change notices already sees the new group.
        mEntries = null;
        super.setGroup(group);
        notifyPropertyChanged(BR.entries);
    }

    @Override
    public List<FacetEntryItem> getEntries() {
        if (mEntries == null) {
            // Each breadcrumb takes its list index as level. For example, two breadcrumbs become
            // levels 0 and 1, and every child then takes parents.size(), here level 2.
            final List<CategoryEntry> parents = CollectionUtils.mapIndexed(getGroup().breadcrumbs,
                                                                           this::createBreadcrumbEntry);
            final List<CategoryEntry> children = CollectionUtils.mapList(getGroup().entries,
                                                                         entry -> createEntry(parents, entry));
            mEntries = new ArrayList<>(parents);
            mEntries.addAll(children);
        }
        return mEntries;
    }

    private CategoryEntry createBreadcrumbEntry(final int index, final FacetEntry e) {
        return new CategoryEntry(getContext(), e, true, index);
    }

    /**
     * Creates a facet entry item from a facet entry.
     *
     * @param entry the entry to wrap.
     *
     * @return the wrapped entry.
     */
    private CategoryEntry createEntry(final List<CategoryEntry> parents, final FacetEntry entry) {

        return new CategoryEntry(getContext(), entry, false, parents.size());
    }

    @Override
    public void commitPending() {

    }

    private class CategoryEntry extends FacetEntryItem {

        @SuppressWarnings("WeakerAccess")
        private final boolean breadcrumb;

        CategoryEntry(final Context context, final FacetEntry entry, final boolean breadcrumb, final int level) {
            super(context, entry, level);
            this.breadcrumb = breadcrumb;
        }

        @Override
        protected boolean isRefinable() {
            // Breadcrumbs do not count as refinable, so the placeholder summary lists only child
            // titles.
            return !breadcrumb;
        }

        @Override
        public void toggle() {
            // Selection is exclusive across breadcrumbs and children alike, and the loading flag
            // of every other item is cleared too.
            for (final FacetEntryItem i : getEntries()) {
                if (i != this) {
                    i.setSelected(false);
                    i.setLoading(false);
                }
            }
            setSelected(!isSelected());
            clearSummary();
            clearFilter();
            CategoryGroup.this.notifyPropertyChanged(BR.selected);
            // Marks this item busy while the request started below runs; a response rebuilds the
            // items, since the reused group's setGroup drops them.
            setLoading(true);
            CategoryGroup.this.apply();
        }
    }
}
