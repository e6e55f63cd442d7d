package de.lorbevex.ekz.onleihe.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.BrowseSectionBinding;
import de.lorbevex.ekz.onleihe.viewmodel.BrowseViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * The adapter that binds the items to the recycler-view.
 */
public class ItemListAdapter extends RecyclerView.Adapter<BindingViewHolder<BrowseSectionBinding>> {

    /**
     * The related items.
     */
    private final BrowseViewModel items;

    /**
     * The related theme-view-model data.
     */
    private final ThemeViewModel viewModel;

    /**
     * The sections that already carry a callback from this adapter.
     */
    private final Set<ForwardLinkView> observed = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Bind the given recycler view to the given {@link BrowseViewModel}.
     *
     * @param itemList the recycler-view to bind the items to.
     * @param items    the items to bind to the recycler view.
     * @param viewModel the related theme-view-model data.
     */
    public static void bind(final RecyclerView itemList, final BrowseViewModel items,
                            final ThemeViewModel viewModel) {
        // A null model detaches any adapter.
        if (items != null) {
            itemList.setAdapter(new ItemListAdapter(items, viewModel));
        } else {
            itemList.setAdapter(null);
        }
    }

    /**
     * Create a new instance of the {@link ItemListAdapter} for the given items and view-model.
     *
     * @param items     the items that will be bound.
     * @param viewModel the related theme-view-model.
     */
    private ItemListAdapter(BrowseViewModel items, ThemeViewModel viewModel) {
        super();
        this.items = items;
        this.viewModel = viewModel;
        // The callback is registered before start() so that no change raised while starting is
        // missed. A change to property BR.loading triggers a full refresh.
        items.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, BR.loading,
                (adapter, model, propertyId)
                -> adapter.notifyDataSetChanged()));
        items.start();
    }

    @Override
    public BindingViewHolder<BrowseSectionBinding> onCreateViewHolder(ViewGroup parent, int viewType) {
        BrowseSectionBinding binding =
                BrowseSectionBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        BindingViewHolder<BrowseSectionBinding> holder = new BindingViewHolder<>(binding);
        // The theme view-model is the same for every row, so it is set once per holder rather than
        // on each bind.
        holder.getBinding().setItem(viewModel);
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder<BrowseSectionBinding> holder, int position) {
        final BrowseSectionBinding binding = holder.getBinding();
        final ForwardLinkView section = this.items.getItem(position);
        // remove the section once it has finished loading without any items
        if (section != null && observed.add(section)) {
            // A callback is added once per section and looks up its current position when run. The
            // removal and the adapter call are posted to the handler, so they run after the change
            // notification returns rather than inside it.
            section.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, BR.loading,
                    (adapter, observable, propertyId) -> {
                        if (!section.isBusy() && section.getItemCount() == 0) {
                            new Handler().post(() -> {
                                final int index = indexOf(section);
                                if (index >= 0) {
                                    items.removeItem(index);
                                    adapter.notifyItemRemoved(index);
                                }
                            });
                        }
                    }));
        }
        binding.setModel(section);
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return items.getItemCount();
    }

    private int indexOf(ForwardLinkView section) {
        for (int i = 0; i < items.getItemCount(); i++) {
            if (items.getItem(i) == section) {
                return i;
            }
        }
        return -1;
    }
}
