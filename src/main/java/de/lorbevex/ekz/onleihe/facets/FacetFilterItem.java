/*
 * Models a facet group as one on/off switch tied to the group's first entry. setGroup runs on
 * construction and on reuse, and it picks that entry and takes its selected flag. setSelected
 * changes the state, drops the cached filter, notifies and calls apply(). buildFilter lazily
 * builds and caches a SearchFilter holding the group's title and key and, as values, the entry's
 * values, a placeholder "true" or an empty list.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.model.FacetEntry;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.model.SearchFilter;

import java.util.Collections;

public class FacetFilterItem extends FacetGroupHolder {
    private SearchFilter filter;
    private boolean selected;
    private FacetEntry entry;

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        // An unchanged value is ignored, so apply() runs only on real changes.
        if (selected != this.selected) {
            this.selected = selected;
            // Dropping the cache makes the next buildFilter reflect the new state.
            this.filter = null;
            notifyPropertyChanged(BR.selected);
            apply();
        }
    }

    static FacetFilterItem createOrReuse(final Context context,
            final FacetGroup group, final FacetFilterManager manager,
            final FacetGroupHolder oldItem) {
        // An existing FacetFilterItem is kept and rebound, taking its selection from the new
        // group's entry; any other holder, or null, yields a new item.
        if (oldItem instanceof FacetFilterItem) {
            FacetFilterItem reuse = (FacetFilterItem) oldItem;
            reuse.setGroup(group);
            return reuse;
        }
        return new FacetFilterItem(context, group, manager);
    }

    private FacetFilterItem(final Context context, final FacetGroup group,
            final FacetFilterManager manager) {
        super(context, group, manager);
        // Runs this class's setGroup so the entry and selected state come from the group.
        this.setGroup(group);
    }

    @Override
    protected void setGroup(final FacetGroup group) {
        super.setGroup(group);
        this.filter = null;
        this.entry = null;
        // pick the first entry if present
        if (group.entries != null && group.entries.size() >= 1) {
            this.entry = group.entries.get(0);
        }
        // Assigned directly rather than through setSelected, so a group change neither calls
        // apply() nor notifies the selected property.
        this.selected = this.entry != null && entry.selected;
        this.notifyPropertyChanged(BR.placeholder);
    }

    @Override
    public String getTitle() {
        if (this.entry != null) {
            return this.entry.title;
        }
        return "";
    }

    /**
     * The switch shows its state itself, so the summary is the entry title only while selected.
     */
    @Override
    public String getSummary() {
        return isSelected() ? getTitle() : null;
    }

    @Override
    public void reset() {
        // Goes through setSelected, so apply() runs only if the switch was on.
        this.setSelected(false);
    }

    @Override
    public SearchFilter buildFilter() {
        if (this.filter == null) {
            this.filter = new SearchFilter();
            FacetGroup group = this.getGroup();
            this.filter.title = group.title;
            this.filter.srcField = group.key;
            // Example: selected with an entry whose value is ["ebook"] gives ["ebook"]; selected
            // without an entry gives ["true"]; unselected gives an empty list.
            if (this.isSelected()) {
                if (this.entry != null) {
                    this.filter.srcValue = this.entry.value;
                } else {
                    // just add a dummy value
                    this.filter.srcValue = Collections.singletonList("true");
                }
            } else {
                this.filter.srcValue = Collections.emptyList();
            }
        }
        return this.filter;
    }
}
