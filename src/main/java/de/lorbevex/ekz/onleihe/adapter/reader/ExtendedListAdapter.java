/*
 * Shows a TeaSearchListViewModel in a RecyclerView with two row layouts: ChapterHeaderItem entries
 * get view type 0 and the SearchBindingBase layout, and all other entries get type 1 and the
 * ListItemTeaReaderSearchBinding list-item layout. attach creates the adapter, or clears the view
 * for a null list. Property changes from the list are posted to the main looper, and only then
 * does notifyIfChanged filter for BR.itemCount and refresh all rows, so a list updated on another
 * thread still reaches the RecyclerView on the UI thread. Every row is bound with the theme view
 * model, its item and the list's book source.
 */
package de.lorbevex.ekz.onleihe.adapter.reader;

import android.databinding.ViewDataBinding;
import android.databinding.Observable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.adapter.BindingViewHolder;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.ListItemTeaReaderSearchBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchBindingBase;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaSearchListViewModel;

public class ExtendedListAdapter extends RecyclerView.Adapter {

    /**
     * Read by getItemCount, getItemViewType and bindItem, and all three index getItems() with the
     * same position.
     */
    private final TeaSearchListViewModel itemList;
    private final ThemeViewModel viewModel;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // inflateViewHolder is the only source of holders, so this cast holds.
        bindItem((BindingViewHolder<? extends ViewDataBinding>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
                                                          parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Only a null itemList clears the adapter; a null viewModel is still attached and bound as
     * given.
     */
    public static void attach(RecyclerView recyclerView, TeaSearchListViewModel itemList, ThemeViewModel viewModel) {
        if (itemList != null) {
            recyclerView.setAdapter(new ExtendedListAdapter(itemList, viewModel));
        } else {
            recyclerView.setAdapter(null);
        }
    }

    private ExtendedListAdapter(TeaSearchListViewModel itemList, ThemeViewModel viewModel) {
        this.itemList = itemList;
        this.viewModel = viewModel;
        // No property id is given here. The filter for BR.itemCount runs in notifyIfChanged after
        // the hop to the main thread.
        this.itemList.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this, (adapter, sender, propertyId) ->
                        onPropertyChanged(adapter, sender, propertyId))
        );
    }

    /**
     * Every id is posted, not just BR.itemCount; the id is captured in the Runnable so that
     * notifyIfChanged can still check it when the post runs later.
     */
    private static void onPropertyChanged(
            final ExtendedListAdapter adapter,
            final Observable sender,
            final int propertyId) {
        // Posting to the main looper makes notifyDataSetChanged run on the UI thread even when the
        // list raises the change on a worker thread.
        new Handler(Looper.getMainLooper()).post(() ->
                notifyIfChanged(propertyId, adapter));
    }

    /**
     * Only property BR.itemCount refreshes the list. Other ids are posted but then ignored.
     */
    private static void notifyIfChanged(int propertyId,
                                        final ExtendedListAdapter adapter) {
        // BR.itemCount: data-binding id of the list property
        if (propertyId == BR.itemCount) {
            adapter.notifyDataSetChanged();
        }
    }

    public BindingViewHolder<? extends ViewDataBinding>
    inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 (a ChapterHeaderItem) gets the SearchBindingBase layout; types 1 and -1 are
        // both non-zero and get the list-item layout.
        ViewDataBinding binding =
                viewType != 0 ?
                        ListItemTeaReaderSearchBinding.inflateListItem(inflater,
                                parent, false) :
                        SearchBindingBase.inflateSearch(inflater,
                                parent, false);
        return new BindingViewHolder<>(binding);
    }

    public void bindItem(
            BindingViewHolder<? extends ViewDataBinding> holder, int position) {
        ViewDataBinding binding = holder.getBinding();
        // data-binding variable ids: BR.themeVM view model, BR.viewModel item, BR.readerVM book
        // source
        binding.setVariable(BR.themeVM, viewModel);
        // The item is set as-is, so the layout that getItemViewType chose for this position must
        // accept that item type under BR.viewModel.
        binding.setVariable(BR.viewModel, itemList.getItems().get(position));
        // Id BR.readerVM carries the list's book source in this adapter.
        binding.setVariable(BR.readerVM, itemList.getBookSource());
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return itemList.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A negative position returns -1 without touching the list, and inflateViewHolder treats
        // -1 like any other non-zero type.
        if (position < 0) return -1;
        // Example: items [header, hit, hit] give view types 0, 1, 1, so only the first row uses
        // the search header layout.
        if (itemList.getItems().get(position) instanceof
                ChapterHeaderItem) {
            return 0;
        }
        return 1;
    }
}
