/*
 * Base for one facet group's view model, holding the group data and the shared manager that apply
 * forwards selection changes to. The group data can be swapped when a holder is reused for a new
 * response. Subclasses supply the filter, summary, selection state and reset.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.model.FacetGroup;
import de.lorbevex.ekz.onleihe.model.SearchFilter;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

public abstract class FacetGroupHolder extends BaseViewModel {

    private final FacetFilterManager manager;
    private FacetGroup group;

    FacetGroupHolder(Context context,
                     FacetGroup group,
                     FacetFilterManager manager) {
        super(context);
        this.manager = manager;
        this.group = group;
    }

    protected Context getContext() {
        return mContext;
    }

    protected FacetGroup getGroup() {
        return group;
    }

    @SuppressWarnings("WeakerAccess")
    protected void setGroup(final FacetGroup group) {
        this.group = group;
        // The title is read from the group, so setting a new group changes it.
        notifyPropertyChanged(BR.title);
    }

    public FacetFilterManager getManager() {
        return manager;
    }

    protected void apply() {
        // Starts a new count request through the manager, which ignores it while a reset is
        // running.
        this.manager.applyFilters();
    }

    public String getTitle() {
        return group.title;
    }

    public abstract void reset();

    public abstract SearchFilter buildFilter();

    public abstract String getSummary();

    public abstract boolean isSelected();
}
