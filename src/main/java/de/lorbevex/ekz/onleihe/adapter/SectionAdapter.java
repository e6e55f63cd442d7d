/*
 * Shows one section in a RecyclerView: placeholder rows while it loads, then document rows, plus
 * an extra trailing row when the section is empty. The adapter listens for BR.loading changes on
 * its section and compares the new item count with itemCountCache to send range inserts, removals
 * and changes. bind reuses an existing SectionAdapter by swapping its section, and the callback
 * moves from the old section to the new one along with it.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.Observable;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.BrowseSectionItemPlaceholderBinding;
import de.lorbevex.ekz.onleihe.binding2.ListItemBrowseSectionItemBinding;
import de.lorbevex.ekz.onleihe.binding2.ListItemBrowseSectionItemMoreBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * The SectionAdapter will be used to bind a {@link ForwardLinkView} to a {@link RecyclerView}.
 */
public class SectionAdapter extends RecyclerView.Adapter<BindingViewHolder<? extends ViewDataBinding>> {

    /**
     * Held so the same callback can be removed from the old section in setSection before it is
     * added to the new one.
     */
    private final WeakPropertyChangedCallback<SectionAdapter, Observable> propertyCallback;

    /**
     * Bind the given recycler view to the given {@link ForwardLinkView}.
     *
     * @param itemList  the recycler-view to bind the section to.
     * @param section   the section to bind to the recycler-view.
     * @param viewModel the related view-model.
     */
    public static void bind(final RecyclerView itemList, final ForwardLinkView section, final ThemeViewModel viewModel) {
        if (section != null) {
            final RecyclerView.Adapter<?> adapter = itemList.getAdapter();
            // A reused adapter keeps its first theme view model; the viewModel argument only
            // reaches a newly created adapter.
            if (adapter instanceof SectionAdapter) {
                ((SectionAdapter) adapter).setSection(section);
                // Scrolls back to the top, since the new section's rows start at position 0.
                itemList.scrollToPosition(0);
            } else {
                itemList.setAdapter(new SectionAdapter(itemList.getContext(), viewModel, section));
            }
        } else {
            itemList.setAdapter(null);
        }
    }

    /**
     * The related theme-view-model.
     */
    private final ThemeViewModel viewModel;

    /**
     * The section.
     */
    private ForwardLinkView section;

    private final Context mContext;

    /**
     * Item count last reported to the RecyclerView, which updateItems compares against.
     */
    private int itemCountCache;

    /**
     * Create a new instance of the {@link SectionAdapter} for the given section.
     */
    private SectionAdapter(final Context context, final ThemeViewModel factory, final ForwardLinkView section) {
        super();
        this.mContext = context;
        this.viewModel = factory;
        this.propertyCallback = new WeakPropertyChangedCallback<>(this, BR.loading,
                (sender, observable, propertyId) -> sender.updateItems());
        this.section = section;
        // Registered before start(), so a loading change raised while starting is not missed; the
        // count is cached only after start.
        this.section.addOnPropertyChangedCallback(propertyCallback);
        this.section.start();
        this.itemCountCache = getItemCount();
    }

    /**
     * switch the current section to the given one.
     * @param section the new section.
     */
    private void setSection(ForwardLinkView section) {
        // Detached from the old section first, so its later loading changes no longer update this
        // adapter.
        this.section.removeOnPropertyChangedCallback(propertyCallback);
        this.section = section;
        this.section.start();
        this.itemCountCache = getItemCount();
        this.section.addOnPropertyChangedCallback(propertyCallback);
        // A full refresh is sent because rows of the old and new sections are not compared.
        notifyDataSetChanged();
    }

    private void updateItems() {
        // Example: a cache of 4 and a new count of 10 inserts rows 4 to 9 and marks rows 0 to 3
        // changed. A cache of 10 and a new count of 3 removes rows 3 to 9 and marks rows 0 to 2
        // changed.
        final int itemCount = getItemCount();
        if (itemCount > itemCountCache) {
            notifyItemRangeInserted(itemCountCache, itemCount - itemCountCache);
        } else if (itemCount < itemCountCache) {
            notifyItemRangeRemoved(itemCount, itemCountCache - itemCount);
        }
        notifyItemRangeChanged(0, Math.min(itemCountCache, itemCount));
        // Without this update, the next change would report ranges that were already sent.
        itemCountCache = itemCount;
    }

    @Override
    public BindingViewHolder<? extends ViewDataBinding> onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final ViewDataBinding binding;
        // Type 0 is a document row and type 2 is the trailing row; type 1, or any other value, is
        // a placeholder.
        switch (viewType) {
            case 0:
                binding = ListItemBrowseSectionItemBinding.inflate(inflater, parent, false);
                break;
            case 2:
                binding = ListItemBrowseSectionItemMoreBinding.inflate(inflater, parent, false);
                break;
            default:
                binding = BrowseSectionItemPlaceholderBinding.inflate(inflater, parent, false);
        }
        binding.setVariable(BR.themeVM, viewModel);
        // Variable BR.listViewModel is set again in onBindViewHolder because setSection can swap
        // the section while holders are reused.
        binding.setVariable(BR.listViewModel, section);
        return new BindingViewHolder<>(binding);
    }

    @Override
    public int getItemViewType(final int position) {
        final int itemCount = section.getItemCount();
        // While busy, every position is a placeholder, whatever the count.
        if (section.isBusy()) {
            return 1;
        }
        // With a negative count, or at any position other than the count, a row shows a document
        // if one is loaded there and a placeholder otherwise. Only the extra row at the position
        // equal to the count, which getItemCount adds for an empty section, gets type 2. For
        // example, a count of 0 on an empty section gives one row of type 2.
        if (itemCount < 0 || itemCount != position) {
            if (section.getItem(position) != null) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(final BindingViewHolder<? extends ViewDataBinding> holder, final int position) {
        final ViewDataBinding binding = holder.getBinding();
        // Only document rows get an item, but every row gets the current section, so holders
        // created before setSection show the new one.
        if (binding instanceof ListItemBrowseSectionItemBinding) {
            ((ListItemBrowseSectionItemBinding) binding).setDocumentItem(section.getItem(position));
        }
        binding.setVariable(BR.listViewModel, section);
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        final int numFound = section.getItemCount();
        // A known count gives that many rows, plus one when the section is empty. A negative count
        // gives browse_section_size placeholders while busy and no rows otherwise.
        if (numFound >= 0) {
            return numFound + (section.isEmpty() ? 1 : 0);
        }
        if (section.isBusy()) {
            return mContext.getResources().getInteger(R.integer.browse_section_size);
        }
        return 0;
    }
}
