/*
 * Binds each chapter of a ChapterList into a RecyclerView row built from one layout, giving every
 * row the theme view model, the chapter item and the list's controller. attach is the entry point:
 * it installs a new adapter, or clears the view when the list is null. The constructor subscribes
 * to the list. A BR.itemCount change then rebinds all rows through notifyDataSetChanged, which is
 * called directly, with no post to the main looper.
 */
package de.lorbevex.ekz.onleihe.adapter.reader;

import android.databinding.ViewDataBinding;
import android.databinding.Observable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.adapter.BindingViewHolder;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.ListItemTeaReaderChapterBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.ChapterList;

public class ChapterListAdapter extends RecyclerView.Adapter {

    /**
     * Source of all rows: getItemCount and bindItem both read its getItems(), so an adapter
     * position is an index into that list.
     */
    private final ChapterList itemList;
    private final ThemeViewModel viewModel;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns BindingViewHolder instances
        // from inflateViewHolder.
        bindItem((BindingViewHolder<? extends ViewDataBinding>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
                                                          parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Only a null itemList clears the adapter; viewModel is not checked and is bound exactly as
     * given, even when null.
     */
    public static void attach(RecyclerView recyclerView, ChapterList itemList, ThemeViewModel viewModel) {
        if (itemList != null) {
            recyclerView.setAdapter(new ChapterListAdapter(itemList, viewModel));
        } else {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Private, so attach is the only way to build one, which guarantees itemList is non-null
     * before addOnPropertyChangedCallback runs.
     */
    private ChapterListAdapter(ChapterList itemList, ThemeViewModel viewModel) {
        this.itemList = itemList;
        this.viewModel = viewModel;
        // No property id is given here. onListChanged checks for BR.itemCount itself.
        this.itemList.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this,
                        (adapter, sender, propertyId) ->
                                ChapterListAdapter.onListChanged(adapter, sender, propertyId)));
    }

    /**
     * The adapter arrives as a parameter rather than being captured. Every id except BR.itemCount
     * is ignored, and since no finer notification exists, any count change rebinds all visible
     * rows.
     */
    private static void onListChanged(
            final ChapterListAdapter adapter, Observable sender, int propertyId) {
        // BR.itemCount: data-binding id of the list property
        if (propertyId == BR.itemCount) {
            adapter.notifyDataSetChanged();
        }
    }

    public BindingViewHolder<? extends ViewDataBinding>
    inflateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is taken from the parent's context so the rows pick up that context's
        // theme.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself; viewType is ignored
        // since there is only one layout.
        return new BindingViewHolder<>(
                ListItemTeaReaderChapterBinding.inflate(inflater, parent, false));
    }

    public void bindItem(
            BindingViewHolder<? extends ViewDataBinding> holder, int position) {
        ViewDataBinding binding = holder.getBinding();
        // data-binding variable ids: BR.themeVM view model, BR.viewModel item, BR.readerVM
        // controller
        binding.setVariable(BR.themeVM, viewModel);
        binding.setVariable(BR.viewModel, itemList.getItems().get(position));
        // Each row also gets the list's controller under id BR.readerVM.
        binding.setVariable(BR.readerVM, itemList.getController());
        // Applies the new variables immediately instead of on the next frame, so a recycled row
        // does not briefly show the previous item's data.
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return itemList.getItems().size();
    }
}
