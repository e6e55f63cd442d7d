/*
 * Wraps a select or multi-select facet group as flat items at level 0. A toggle only changes the
 * local selection and marks the group dirty; no request is sent until commitPending applies the
 * change once. In a single-select group a toggle clears every other item, while in a MULTI group
 * items toggle independently.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.model.FacetEntry;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;

import java.util.List;

public class SelectGroup extends FacetGroupModel {

    private List<FacetEntryItem> mEntries;
    /**
     * Set by toggles and by resets that cleared a selection; it survives setGroup because holders
     * are reused.
     */
    private boolean dirty = false;

    private SelectGroup(final Context context, final FacetGroup group, final FacetFilterManager manager) {
        super(context, group, manager);
    }

    static SelectGroup create(final Context context, final FacetGroup group, final FacetFilterManager manager,
                              final FacetGroupHolder previousHolder) {
        // Reuses the earlier holder only when it is also a SelectGroup; otherwise a fresh one is
        // created.
        if (previousHolder instanceof SelectGroup) {
            final SelectGroup holder = (SelectGroup) previousHolder;
            holder.setGroup(group);
            return holder;
        } else {
            return new SelectGroup(context, group, manager);
        }
    }

    @Override
    protected void setGroup(final FacetGroup group) {
        // The cached items are dropped first, so reads during the parent's notifications see the
        // new group's entries.
        mEntries = null;
        super.setGroup(group);
        notifyPropertyChanged(BR.entries);
    }

    boolean isMultiSelect() {
        return getGroup().type == FacetGroup.TypeEnum.MULTI;
    }


    @Override
    public List<FacetEntryItem> getEntries() {
        if (mEntries == null) {
            mEntries = CollectionUtils.mapList(getGroup().entries, this::createEntry);
        }
        return mEntries;
    }

    /**
     * Creates a facet entry item from a facet entry.
     *
     * @param entry the entry to wrap.
     *
     * @return the wrapped entry.
     */
    private FacetEntryItem createEntry(final FacetEntry entry) {
        return new SelectEntry(getContext(), entry);
    }

    @Override
    public void commitPending() {

        if (dirty) {
            // Sends one request for all changes since the last commit; neither toggle nor reset
            // sends one on its own.
            apply();
            dirty = false;
        }
    }

    @Override
    public void reset() {
        for (final FacetEntryItem i : getEntries()) {
            // Marks dirty only when something was actually selected, so resetting an empty group
            // leaves nothing to commit.
            if (i.isSelected()) {
                dirty = true;
            }
            i.setSelected(false);
        }
        clearSummary();
        clearFilter();
        notifyPropertyChanged(BR.selected);
    }

    private class SelectEntry extends FacetEntryItem {

        SelectEntry(final Context context, final FacetEntry entry) {
            super(context, entry, 0);
        }

        @Override
        public void toggle() {
            dirty = true;
            // The flip happens before the others are cleared, so in single-select toggling the
            // selected item again leaves none selected.
            setSelected(!isSelected());
            if (!isMultiSelect()) {
                for (final FacetEntryItem i : getEntries()) {
                    if (i != this) {
                        i.setSelected(false);
                    }
                }
            }
            clearSummary();
            clearFilter();
            SelectGroup.this.notifyPropertyChanged(BR.selected);
        }
    }
}
