/*
 * Adapts a SearchView2 data source to a RecyclerView, showing loaded document rows, placeholders
 * for entries not yet loaded, and an optional "Mehr" row at the end. attach wires the adapter, an
 * optional drag helper and a grid span lookup onto a RecyclerView, and unwires them when given
 * null. The adapter registers itself with the source as position listener and turns the source's
 * move and remove callbacks into RecyclerView notifications. PrefetchScrollListener watches
 * scrolling, widens the visible range by a prefetch margin, maps positions without a loaded entry
 * to page indices and asks a LoadRangeListener, through a Throttler, to load those pages.
 * GridSpanSizeLookup lets the "Mehr" row fill a whole grid line.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.AbstractAddMoreBinding;
import de.lorbevex.ekz.onleihe.binding2.AltDocumentItemContentBaseBinding;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemBaseBinding2;
import de.lorbevex.ekz.onleihe.binding2.DocumentItemContentBaseBinding;
import de.lorbevex.ekz.onleihe.util.Throttler;
import de.lorbevex.ekz.onleihe.util.list.ReorderTouchCallback;
import de.lorbevex.ekz.onleihe.util.list.ItemMoveListener;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * ListAdapter für Dokumente
 *
 */
public class ItemListAdapter2 extends RecyclerView.Adapter implements SearchView2.OnPositionChangeListener {

    /**
     * Theme model bound into every element and placeholder row when the row is created.
     */
    private final ThemeViewModel presenter;
    /**
     * Source of entries, counts and busy state; every view type and item count is derived from it
     * anew on each call.
     */
    private final SearchView2 dataSource;
    /**
     * One shared listener for all element rows; it finds the row's item through the clicked view's
     * binding rather than a captured position, so recycled rows report their current item.
     */
    private final View.OnClickListener clickListener;
    /**
     * Null when the source cannot be reordered; then no drag handling is installed on any row.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Installs a new adapter for searchView on recyclerView, or with a null searchView detaches
     * the current adapter. For grids the span lookup is set before setAdapter, so it is already in
     * place when the new adapter's rows are first laid out.
     */
    public static void attach(RecyclerView recyclerView, final SearchView2 searchView, ThemeViewModel presenter) {
        RecyclerView.Adapter adapter;
        if (searchView != null) {
            ItemTouchHelper helper = null;
            // Drag reordering exists only for sources that implement ItemMoveListener. Otherwise helper
            // stays null and no move button gets a touch listener.
            if (searchView instanceof ItemMoveListener) {
                final ItemMoveListener reorderable = (ItemMoveListener) searchView;
                helper = new ItemTouchHelper(new ReorderTouchCallback(reorderable));
                // The helper is attached to the view here, and the same instance goes to the
                // adapter, which calls startDrag on it from each row's move button.
                helper.attachToRecyclerView(recyclerView);
            }
            adapter = new ItemListAdapter2(presenter, searchView, helper);

            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                gridLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup((ItemListAdapter2) adapter, gridLayoutManager));
            }
            recyclerView.setAdapter(adapter);
        } else {
            // Detaching replaces a custom span lookup with the default, because a
            // GridSpanSizeLookup holds the previous adapter and would keep asking it for view
            // types.
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                if (!(gridLayoutManager.getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup)) {
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
                }
            }
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Creates a new ItemListAdapter2
     *
     * @param presenter   Verknüpftes SearchPresenter
     * @param dataSource  The data source for this adapter
     * @param touchHelper Der TouchHelper für die Bewegung innerhalb des RecyclerView
     */
    public ItemListAdapter2(ThemeViewModel presenter,
                            SearchView2 dataSource,
                            ItemTouchHelper touchHelper) {
        this.presenter = presenter;
        this.dataSource = dataSource;
        // Registered through a WeakReference, so the source's reference alone does not keep this
        // adapter reachable after the RecyclerView drops it.
        this.dataSource.setPositionListener(new WeakReference<>(this));
        this.touchHelper = touchHelper;
        clickListener = view -> handleItemClick(dataSource, view);
    }

    /**
     * Looks up the binding of the clicked view, which is the content binding whose root got
     * clickListener, and hands its item to dataSource.addItem; rows whose binding holds no item
     * yet are ignored.
     */
    private static void handleItemClick(SearchView2 dataSource, View view) {
        DocumentItemBaseBinding2 binding = (DocumentItemBaseBinding2) DataBindingUtil.getBinding(view);
        SearchEntryViewModel item = binding.getItem();
        if (item != null) {
            dataSource.addItem(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBindingHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    public BindingViewHolder<? extends ViewDataBinding> createBindingHolder(final ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final ViewDataBinding binding;
        switch (viewType) {
            case 0: // Element
                final int layout = context.getResources().getBoolean(R.bool.list_item_document_item_tablet_layout) ? R.layout.list_item_document_item_tablet : R.layout.list_item_document_item_phone;
                binding = DataBindingUtil.inflate(LayoutInflater.from(context), layout, parent, false);
                binding.setVariable(BR.listViewModel, dataSource);
                binding.setVariable(BR.themeVM, presenter);
                // Executes bindings now so the row is complete before it is first measured.
                binding.executePendingBindings();
                final BindingViewHolder holder = new BindingViewHolder<>(binding);

                // The inflated layout wraps the document content in one of two binding types; the
                // inner content binding carries the click target, the move button and the bottom
                // bar.
                final DocumentItemBaseBinding2 b = resolveItemBinding(binding);
                setupTouchArea(context, b);
                if (b != null) {
                    b.getRoot().setOnClickListener(clickListener);
                    if (touchHelper != null) {
                        // The move button starts a drag on touch down rather than waiting for the
                        // helper's long press.
                        b.moveButton.setOnTouchListener((v, event) -> onItemTouch(holder, v, event));
                    }
                }
                return holder;
            case 2: // "Mehr" am Ende
                AbstractAddMoreBinding moreBinding = AbstractAddMoreBinding.inflate(LayoutInflater.from(context), parent, false);
                // Clicking "Mehr" calls the data source's attachView.
                moreBinding.setClickListener(dataSource::attachView);
                return new BindingViewHolder<>(moreBinding);
            default: // Placeholder
                binding = DataBindingUtil.inflate(LayoutInflater.from(context), context.getResources().getBoolean(R.bool.list_item_document_item_tablet_layout) ? R.layout.list_item_placeholder_tablet : R.layout.list_item_placeholder_content, parent, false);
                binding.setVariable(BR.themeVM, presenter);
                binding.executePendingBindings();
                return new BindingViewHolder<>(binding);
        }
    }

    /**
     * Starts a drag for the holder as soon as a finger goes down on the move button and consumes
     * that event; every later event returns false and passes on. touchHelper is not null here
     * because this listener is only installed when it exists.
     */
    private boolean onItemTouch(BindingViewHolder holder, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchHelper.startDrag(holder);
            return true;
        }
        return false;
    }

    private DocumentItemBaseBinding2 resolveItemBinding(ViewDataBinding binding) {
        final DocumentItemBaseBinding2 b;
        if (binding instanceof DocumentItemContentBaseBinding) {
            b = ((DocumentItemContentBaseBinding) binding).contentBinding;
        } else if (binding instanceof AltDocumentItemContentBaseBinding) {
            b = ((AltDocumentItemContentBaseBinding) binding).contentBinding;
        } else {
            b = null;
        }
        return b;
    }

    /**
     * Enlarges the close button's touch target to the touch-area dimension by giving the bottom
     * bar a TouchDelegate. Hit rectangles are only known after layout, so the work runs in the
     * first global layout callback, which removes itself at once so it runs a single time per row.
     */
    private void setupTouchArea(Context context, final DocumentItemBaseBinding2 b) {
        final int touchAreaSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_context_menu_button_touch_area);
        b.bottomBarBinding.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                b.bottomBarBinding.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                View delegate = b.bottomBarBinding.mCloseButton;

                Rect hitRect = new Rect();
                delegate.getHitRect(hitRect);
                // The missing size is split across both sides, with the odd pixel going to right
                // and bottom. Example: target 48 and width 31 give 17 missing, so left moves out
                // by 8 and right by 9, making the rect 48 wide. A button wider than the target
                // gives a negative value, and the rect shrinks to the target size.
                int missingHorizontal = touchAreaSize - hitRect.width();
                int missingVertical = touchAreaSize - hitRect.height();
                hitRect.left -= (int) Math.floor(missingHorizontal / 2d);
                hitRect.right += (int) Math.ceil(missingHorizontal / 2d);
                hitRect.top -= (int) Math.floor(missingVertical / 2d);
                hitRect.bottom += (int) Math.ceil(missingVertical / 2d);

                TouchDelegate touchDelegate = new TouchDelegate(hitRect, delegate);
                b.bottomBarBinding.getRoot().setTouchDelegate(touchDelegate);

            }
        });
    }

    @Override
    public int getItemViewType(int position) {

        // The busy check comes before the "Mehr" check, so while the total is unknown every
        // position is a placeholder.
        final int totalResultCount = dataSource.getTotalResultCount();

        // Solange der Index nicht bekannt ist und geladen wird, nur Platzhalter
        if (totalResultCount < 0 && dataSource.isBusy()) {
            return 1;
        }

        // totalResultCount is one past the last counted entry, so this is the extra slot from
        // getItemCount. Example: totalResultCount 20 with search enabled gives 21 items, and position
        // 20 is type 2.
        if (totalResultCount >= 0 && totalResultCount == position) {
            return 2;
        }

        // With a known total, positions before it hold an entry only once it is loaded; a null
        // entry is drawn as a placeholder until it arrives.
        SearchEntryViewModel item = dataSource.getItem(position);
        return (item != null) ? 0 : 1; // Element oder Placeholder
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BindingViewHolder<? extends ViewDataBinding>) holder, position);
    }

    @SuppressWarnings("unchecked")
    public void bindItem(final BindingViewHolder<? extends ViewDataBinding> holder, final int position) {
        // The viewModel variable is set for every view type, including placeholders and "Mehr",
        // and the item may be null; data binding's setVariable returns false for a layout that
        // does not declare the variable.
        ViewDataBinding binding = holder.getBinding();
        SearchEntryViewModel item = dataSource.getItem(position);
        binding.setVariable(BR.viewModel, item);
        binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        // With a known total, the count is the entries plus the "Mehr" slot when search is
        // enabled. Unknown total while busy shows 25 placeholders, and otherwise the list is
        // empty.
        final int totalResultCount = dataSource.getTotalResultCount();
        if (totalResultCount >= 0) {
            return totalResultCount + (dataSource.isSearchEnabled() ? 1 : 0);
        } else if (dataSource.isBusy()) {
            return 25; // Platzhalter während des Ladens
        }
        return 0;
    }

    @Override
    public void onPositionChanged(SearchView2 dataSource, int from, int to) {
        notifyItemMoved(from, to);
    }

    @Override
    public void onItemRemoved(SearchView2 dataSource, int index) {
        notifyItemRemoved(index);
    }

    /**
     * Returns true for the "Mehr" row and for positions whose entry getItem returns, and false for
     * positions without an entry; PrefetchScrollListener collects the false positions as the ones
     * still to load.
     */
    boolean isPlaceholder(final int position) {
        final int type = getItemViewType(position);
        return type == 0 || type == 1 ? dataSource.getItem(position) != null : true;
    }


    /**
     * Scroll listener that requests pages of entries around the visible window. It needs a
     * LinearLayoutManager or subclass and an ItemListAdapter2 on the RecyclerView, since
     * onScrolled casts both.
     */
    public static class PrefetchScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Runs notifyLoadRange for this listener through the Throttler with the configured
         * duration in milliseconds; onScrolled schedules or cancels it.
         */
        private final Throttler<PrefetchScrollListener> loadDebouncer;
        private int pageSize;
        private int prefetchDistance;
        /**
         * These hold the first and last page index of the last computed range, not item positions;
         * they start at 0, and -1 marks a range with nothing to load.
         */
        private int firstVisiblePosition;
        private int lastVisiblePosition;
        private LoadRangeListener listener;

        public PrefetchScrollListener(int pageSize, int prefetchDistance) {
            this(1000l, pageSize, prefetchDistance);
        }

        PrefetchScrollListener(long throttleDuration, int pageSize, int prefetchDistance) {
            this.loadDebouncer = new Throttler<>(this, throttleDuration, TimeUnit.MILLISECONDS, PrefetchScrollListener::notifyLoadRange);
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
        }

        public void setLoadRangeListener(LoadRangeListener listener) {
            this.listener = listener;
        }

        /**
         * Sends the remembered page range; with no listener set the request is dropped.
         */
        private void notifyLoadRange() {
            if (listener != null) {
                listener.onRequestLoadRange(firstVisiblePosition, lastVisiblePosition);
            }
        }

        /**
         * Maps a position to its page by integer division and passes negative markers through.
         * Example: pageSize 20 maps 45 to page 2, while -1 stays -1.
         */
        private int toPageIndex(int position) {
            return (position < 0) ? position : position / pageSize;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int firstVisibleItem;
            int lastVisibleItem;
            int first;
            int last;
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            ItemListAdapter2 adapter = (ItemListAdapter2) view.getAdapter();

            // visible range
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            first = firstVisibleItem;
            last = lastVisibleItem;

            // update visible range into increased direction
            if (dx + dy > 0) {
                last = Math.min(lastVisibleItem + prefetchDistance, adapter.getItemCount() - 1);
            } else {
                first = Math.max(firstVisibleItem - prefetchDistance, 0);
            }

            // Finds the items without loaded entry to calc the page range
            int firstNonPlaceholder = -1;
            int lastNonPlaceholder = -1;
            // Scans the widened range once; the first and last positions without an entry bound
            // the pages to load, even when loaded entries lie between them.
            for (int i = first; i <= last; i++) {
                if (!adapter.isPlaceholder(i)) {
                    if (firstNonPlaceholder < 0) {
                        firstNonPlaceholder = i;
                    }
                    if (lastNonPlaceholder < i) {
                        lastNonPlaceholder = i;
                    }
                }
            }
            // Example: visible 10 to 19, prefetchDistance 5, 100 items, scrolling down widens the
            // range to 10 to 24. If only 20 to 24 lack an entry and pageSize is 20, both ends map
            // to page 1, so pages 1 to 1 are requested unless that was already the last range.
            int firstPage = toPageIndex(firstNonPlaceholder);
            int lastPage = toPageIndex(lastNonPlaceholder);

            // Only a changed page range schedules or cancels, so repeated scroll events within the
            // same pages do nothing here.
            if (firstVisiblePosition != firstPage || lastVisiblePosition != lastPage) {
                // remember last page range
                firstVisiblePosition = firstPage;
                lastVisiblePosition = lastPage;
                if (firstVisiblePosition >= 0) {
                    loadDebouncer.schedule();
                } else {
                    // do not throttle to cancel request immediate
                    loadDebouncer.cancel();
                }
            }

        }

        public interface LoadRangeListener {

            /**
             * Receives the first and last page index computed in onScrolled, not item positions.
             */
            void onRequestLoadRange(int firstVisiblePosition, int lastVisiblePosition);

        }

    }

    /**
     * Lässt den "Mehr"-Eintrag die ganze Zeile einnehmen
     */
    public static class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final ItemListAdapter2 adapter;
        private final GridLayoutManager layoutManager;

        GridSpanSizeLookup(ItemListAdapter2 adapter, GridLayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
        }

        @Override
        public int getSpanSize(int position) {
            // Example: with a span count of 3 the "Mehr" row takes all 3 cells and every other row
            // takes 1, so "Mehr" always starts its own line.
            int type = adapter.getItemViewType(position);
            return (type != 2) ? 1 : layoutManager.getSpanCount();
        }

    }

}
