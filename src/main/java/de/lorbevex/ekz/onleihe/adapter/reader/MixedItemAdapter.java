/*
 * Drives a RecyclerView over a BookmarkList with two row layouts chosen by getItemViewType:
 * BookmarkChapterHeader items get type 0 and the BookmarkBindingBase layout, and all others get
 * type 1 and the TeaReaderBookmarkItemBinding layout. attach builds the adapter only when both the
 * list and the theme view model are present. The list callback is registered with BR.itemCount as
 * its property id, and each change it delivers is posted to the main looper before
 * notifyDataSetChanged runs. Rows receive the theme view model and their item, with no controller
 * or source variable.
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
import de.lorbevex.ekz.onleihe.binding2.BookmarkBindingBase;
import de.lorbevex.ekz.onleihe.binding2.TeaReaderBookmarkItemBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;

/**
 * Shows bookmarks with chapter header rows between them. It rebinds every row when the list raises
 * property BR.itemCount.
 */
public class MixedItemAdapter extends RecyclerView.Adapter {

    /**
     * getItemCount reads this list's getItemCount(), while binding and view types index
     * getItems(); the two must agree, or a position past the end of getItems() fails in get.
     */
    private final BookmarkList itemList;
    private final ThemeViewModel viewModel;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BindingViewHolder<? extends ViewDataBinding>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
                                                          parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public static void attach(RecyclerView recyclerView, BookmarkList itemList, ThemeViewModel viewModel) {
        // Unlike the other list adapters here, a null viewModel also clears the adapter, so
        // bindItem never binds a null theme.
        if (itemList != null && viewModel != null) {
            recyclerView.setAdapter(new MixedItemAdapter(itemList, viewModel));
        } else {
            recyclerView.setAdapter(null);
        }
    }

    private MixedItemAdapter(BookmarkList itemList, ThemeViewModel viewModel) {
        this.itemList = itemList;
        this.viewModel = viewModel;
        // BR.itemCount: data-binding id of the list property that triggers a refresh
        this.itemList.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this,
                        BR.itemCount,
                        (adapter, sender, propertyId) ->
                                MixedItemAdapter.onListChanged(adapter, sender, propertyId)));
    }

    /**
     * No id check happens here; the only id involved is BR.itemCount, passed to
     * WeakPropertyChangedCallback in the constructor. The post defers the refresh to the main
     * thread, so a change raised on a background thread still updates the views on the UI thread.
     */
    private static void onListChanged(
            final MixedItemAdapter adapter, Observable sender, int propertyId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(adapter::notifyDataSetChanged);
    }

    public BindingViewHolder<? extends ViewDataBinding>
    inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header rows (type 0) use the BookmarkBindingBase layout; any non-zero type, including
        // -1, uses the bookmark item layout.
        ViewDataBinding binding =
                viewType != 0 ?
                        TeaReaderBookmarkItemBinding.inflate(inflater, parent, false) :
                        BookmarkBindingBase.inflateBookmark(inflater, parent, false);
        return new BindingViewHolder<>(binding);
    }

    public void bindItem(
            BindingViewHolder<? extends ViewDataBinding> holder, int position) {
        ViewDataBinding binding = holder.getBinding();
        // data-binding variable ids: BR.themeVM view model, BR.viewModel item
        binding.setVariable(BR.themeVM, viewModel);
        binding.setVariable(BR.viewModel, itemList.getItems().get(position));
        // Binding immediately keeps a recycled row from showing its old bookmark until the next
        // frame.
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return itemList.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for a negative position. Example: [header, bookmark, header] yields 0, 1, 0.
        if (position < 0) return -1;
        if (itemList.getItems().get(position) instanceof
                BookmarkChapterHeader) {
            return 0;
        }
        return 1;
    }
}
