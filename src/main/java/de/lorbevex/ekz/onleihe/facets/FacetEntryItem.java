/*
 * Observable view model for one facet entry, holding the entry data, a nesting level and two
 * flags: selected, seeded from the entry, and loading, reported as busy. Subclasses decide through
 * toggle how a tap changes the selection.
 */
package de.lorbevex.ekz.onleihe.facets;

import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.FacetEntry;
import de.lorbevex.ekz.onleihe.viewmodel.Loadable;

import java.util.List;

public abstract class FacetEntryItem extends android.databinding.BaseObservable implements Loadable {

    private final Context mContext;
    private final FacetEntry entry;
    private final int level;
    private boolean selected, loading = false;

    FacetEntryItem(final Context context, final FacetEntry entry, final int level) {

        this.mContext = context;
        this.entry = entry;
        this.level = level;
        this.selected = entry.selected;
    }

    public boolean isSelected() {
        return selected;
    }

    protected void setSelected(boolean selected) {
        // Notifies only on a real change, so clearing items that are already unselected in a loop
        // sends no events.
        if (selected != this.selected) {
            this.selected = selected;
            notifyPropertyChanged(BR.selected);
        }
    }

    public boolean hasSameTitle(FacetEntryItem other) {
        return TextUtils.equals(other.entry.title, entry.title);
    }

    String getRawTitle() {
        return entry.title;
    }

    public String getTitle() {
        // The display title combines the raw title and the hit count through a string resource;
        // getRawTitle gives the title alone.
        return mContext.getString(R.string.facets_entry_title_format, entry.title, Long.valueOf(entry.count));
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean isBusy() {
        return loading;
    }

    protected void setLoading(final boolean loading) {
        // Unlike setSelected, this notifies on every call, even when the value is unchanged.
        this.loading = loading;
        notifyPropertyChanged(BR.loading);
    }

    List<String> getValues() {
        // The entry's filter values; selected entries add these to their group's filter.
        return entry.value;
    }

    public abstract void toggle();

    protected boolean isRefinable() {
        return true;
    }
}
