/*
 * Backs a RecyclerView that shows an AnnotationList: AnnotationChapterHeader items get view type 0
 * and the NoteBindingBase layout, and all other items get type 1 and the
 * ListItemTeaReaderNoteBinding layout. attach builds the adapter for any non-null list and clears
 * the view otherwise. The constructor registers a callback that carries BR.itemCount, and each
 * change it delivers is posted to the main looper, where notifyDataSetChanged rebinds every row.
 * Each row receives the theme view model and its own item.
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
import de.lorbevex.ekz.onleihe.binding2.ListItemTeaReaderNoteBinding;
import de.lorbevex.ekz.onleihe.binding2.NoteBindingBase;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationList;

/**
 * Shows notes with AnnotationChapterHeader rows between them. It rebinds every row when the list
 * raises property BR.itemCount.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * getItemCount uses this list's getItemCount(), while bindItem and getItemViewType index
     * getItems(); the two must report the same length for every position to resolve.
     */
    private final AnnotationList itemList;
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

    public static void attach(RecyclerView recyclerView, AnnotationList itemList, ThemeViewModel viewModel) {
        // Only the list is checked; a null viewModel still gets an adapter and is bound as null.
        if (itemList != null) {
            recyclerView.setAdapter(new SearchResultAdapter(itemList, viewModel));
        } else {
            recyclerView.setAdapter(null);
        }
    }

    private SearchResultAdapter(AnnotationList itemList, ThemeViewModel viewModel) {
        this.itemList = itemList;
        this.viewModel = viewModel;
        // BR.itemCount: data-binding id of the list property that triggers a refresh
        this.itemList.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this,
                        BR.itemCount,
                        (adapter, sender, propertyId) ->
                                SearchResultAdapter.onListChanged(adapter, sender, propertyId)));
    }

    /**
     * There is no id check here because the only id given is BR.itemCount, set in the constructor.
     * The main-looper post lets a list changed off the UI thread refresh the views safely.
     */
    private static void onListChanged(
            final SearchResultAdapter adapter, Observable sender, int propertyId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(adapter::notifyDataSetChanged);
    }

    public BindingViewHolder<? extends ViewDataBinding>
    inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 0 (an AnnotationChapterHeader) uses the NoteBindingBase layout; every non-zero
        // type, including -1, uses the note item layout.
        ViewDataBinding binding =
                viewType != 0 ?
                        ListItemTeaReaderNoteBinding.inflate(inflater, parent, false) :
                        NoteBindingBase.inflateNote(inflater, parent, false);
        return new BindingViewHolder<>(binding);
    }

    public void bindItem(
            BindingViewHolder<? extends ViewDataBinding> holder, int position) {
        ViewDataBinding binding = holder.getBinding();
        // data-binding variable ids: BR.themeVM view model, BR.viewModel item
        binding.setVariable(BR.themeVM, viewModel);
        binding.setVariable(BR.viewModel, itemList.getItems().get(position));
        // Forces the bindings now so a recycled row shows the new note at once rather than on the
        // next frame.
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return itemList.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Negative positions return -1 without reading the list. Example: [note, header, note]
        // gives 1, 0, 1.
        if (position < 0) return -1;
        if (itemList.getItems().get(position) instanceof
                AnnotationChapterHeader) {
            return 0;
        }
        return 1;
    }
}
