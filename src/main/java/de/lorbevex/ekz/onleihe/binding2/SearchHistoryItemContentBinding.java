/*
 * Binds one search history row, a frame layout holding a text view that shows a history item's
 * text and forwards clicks to the item. setItem registers the item in observed slot 0 and sets
 * dirty bit 0x1. A whole-item change also raises 0x1, while a change to the text property raises
 * 0x2. executeBindings takes and clears the bits, rebuilds the click listener only for 0x1 or 0x4,
 * and reapplies the text for any bit. One ItemClickListener is created lazily and reused for every
 * item this row shows.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;

public class SearchHistoryItemContentBinding extends SearchHistoryItemBinding  {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    // views
    private final android.widget.FrameLayout frameLayout;
    private final android.widget.TextView textView;
    // listeners
    private ItemClickListener mOntextViewClickAndroidViewViewOnClickListener;
    // 0x1: item, 0x2: item text, 0x4: everything
    private long dirtyFlags = -1L;

    public SearchHistoryItemContentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private SearchHistoryItemContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 1, for the single observed item slot used by updateRegistration
        // and onFieldChange.
        super(bindingComponent, root, 1
            );
        this.frameLayout = (android.widget.FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.textView = (android.widget.TextView) bindings[1];
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x4 stands for everything, so the first pass sets both the click listener and the
            // text.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.viewModel is the item variable. Any other id returns false.
        if (BR.viewModel == variableId) {
            setItem((SearchSuggestionsViewModel.HistoryItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(SearchSuggestionsViewModel.HistoryItem item) {
        // Moves the observation in slot 0 to the new item before it is stored, so later text
        // changes of this item reach onChangeItem.
        updateRegistration(0, item);
        this.item = item;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        // The request is made after the bit is set, so the pass it schedules sees this change.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only registered slot. Its changes are sorted into dirty bits by
                // property id.
                return onChangeItem((SearchSuggestionsViewModel.HistoryItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(SearchSuggestionsViewModel.HistoryItem item, int fieldId) {
        // BR._all means the whole item changed, so both the listener and the text are
        // refreshed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.text) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.HistoryItem item = this.item;
        ItemClickListener itemClickListener = null;
        CharSequence itemText = null;

        // 0x7 is the union of all three bits, so any pending change enters this block.
        if ((dirtyFlags & 0x7L) != 0) {

                // 0x5 means the item itself changed or everything did. A text-only change, 0x2,
                // gives 0x2 & 0x5 = 0, so the current listener stays, since it still points at the
                // same item.
                if ((dirtyFlags & 0x5L) != 0 && item != null) {
                    if (mOntextViewClickAndroidViewViewOnClickListener == null) {
                        mOntextViewClickAndroidViewViewOnClickListener = new ItemClickListener();
                    }
                    // Points the single shared listener at the current item. Because the item is
                    // non-null here, setValue returns the listener itself.
                    itemClickListener = mOntextViewClickAndroidViewViewOnClickListener.setValue(item);
                }
                if (item != null) {
                    // The text is read for any dirty bit. With a null item it stays null, and the
                    // view's text is then set to null.
                    itemText = item.getText();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // For a null item itemClickListener is still null here, so the view's click listener
            // is removed.
            this.textView.setOnClickListener(itemClickListener);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            TextViewBindingAdapter.setText(this.textView, itemText);
        }
    }
    // forwards clicks on the text to the bound history item
    public static class ItemClickListener implements android.view.View.OnClickListener {
        private de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.HistoryItem value;
        /**
         * Returns this listener, or null for a null value, so the result can be handed straight to
         * setOnClickListener.
         */
        public ItemClickListener setValue(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.HistoryItem value) {
            this.value = value;
            return ((value == null) ? null : this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onHistoryClicked(arg0);
        }
    }
}
