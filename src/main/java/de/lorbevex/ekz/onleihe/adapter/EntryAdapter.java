/*
 * Shows a facet group's entries in a RecyclerView and keeps the rows current without rebinding the
 * whole list. When the group reports a change to its entries, the registered callback swaps in the
 * new list. DiffUtil then works out inserts, removals and moves against the old list, matching
 * entries by title. Contents are never reported equal, so every matched row is rebound as well.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.FacetEntryBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetEntryItem;
import de.lorbevex.ekz.onleihe.facets.FacetGroupModel;

import java.util.List;

/**
 * The {@link EntryAdapter} binds {@link FacetEntryItem}s to a {@link RecyclerView}.
 */
public class EntryAdapter extends RecyclerView.Adapter<BindingViewHolder<FacetEntryBinding>> {

    /**
     * Compares two entry lists by position; areItemsTheSame decides identity by title alone.
     */
    private static class EntryDiffCallback extends DiffUtil.Callback {
        private final List<FacetEntryItem> oldEntries;
        private final List<FacetEntryItem> newEntries;

        EntryDiffCallback(List<FacetEntryItem> oldEntries, List<FacetEntryItem> newEntries) {
            this.oldEntries = oldEntries;
            this.newEntries = newEntries;
        }

        @Override
        public int getOldListSize() {
            return oldEntries.size();
        }

        @Override
        public int getNewListSize() {
            return newEntries.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldEntries.get(oldItemPosition).hasSameTitle(newEntries.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return false;
        }
    }

    private final WeakPropertyChangedCallback<EntryAdapter, FacetGroupModel> propertyCallback;

    /**
     * Bind the given recycler view to the given {@link FacetGroupModel}.
     *
     * @param itemList  the recycler-view to bind the items to.
     * @param items     the items to bind to the recycler view.
     * @param viewModel the related ThemeViewModel-data.
     */
    public static void bind(final RecyclerView itemList, final FacetGroupModel items, final ThemeViewModel viewModel) {
        // A null group clears the adapter, which leaves the list empty.
        if (items != null) {
            itemList.setAdapter(new EntryAdapter(items, viewModel));
        } else {
            itemList.setAdapter(null);
        }
    }

    /**
     * Create a new instance of {@link EntryAdapter} for the given {@link FacetGroupModel}.
     *
     * @param entries   the facet-group whose entries are bound.
     * @param viewModel the related ThemeViewModel-data.
     */
    public EntryAdapter(final FacetGroupModel entries, final ThemeViewModel viewModel) {
        super();
        this.viewModel = viewModel;
        // The list is read before the callback is registered, so the first change notification
        // always has an old list to diff against.
        this.mEntries = entries.getEntries();
        this.propertyCallback = new WeakPropertyChangedCallback<>(this, BR.entries,
                (adapter, group, propertyId) -> {
                    // The old list must be taken before mEntries is replaced. For example, a list
                    // of 3 entries that becomes 4 with one new title yields one insert and three
                    // changes.
                    final List<FacetEntryItem> oldValues = adapter.mEntries;
                    adapter.mEntries = group.getEntries();
                    // calculate the difference
                    final DiffUtil.Callback callback = new EntryDiffCallback(oldValues, adapter.mEntries);
                    // Passing true turns on move detection.
                    final DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback, true);
                    result.dispatchUpdatesTo(adapter);
                });
        entries.addOnPropertyChangedCallback(propertyCallback);
    }

    @Override
    public BindingViewHolder<FacetEntryBinding> onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final FacetEntryBinding binding = FacetEntryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new BindingViewHolder<>(binding);
    }

    private List<FacetEntryItem> mEntries;

    private ThemeViewModel viewModel;

    @Override
    public void onBindViewHolder(final BindingViewHolder<FacetEntryBinding> holder, final int position) {
        final FacetEntryBinding binding = holder.getBinding();
        // The theme view model goes into the variable item and the entry into facet.
        // executePendingBindings applies them at once, so a recycled row does not keep showing its
        // previous entry for a frame.
        binding.setItem(viewModel);
        binding.setFacet(mEntries.get(position));
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        // Size of the list last taken from the group, so it matches what the last diff reported.
        return mEntries.size();
    }
}
