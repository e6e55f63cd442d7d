/*
 * Binds one search suggestion row: a clickable root layout, a title text view and an up button,
 * all driven by one SuggestionItem. setSuggestion and the item's own notifications record dirty
 * bits. executeBindings then sets the title and the button's content description, and hides the
 * row when there is no suggestion. It also wires two reusable click adapters that forward taps to
 * the item's onItemClicked and onItemFilled.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;

public class SuggestionItemBinding extends SuggestionBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout rootLayout;
    private final TextView titleView;
    private final ImageButton upButton;
    // dirty flag
    private long dirtyFlags = -1;

    public SuggestionItemBinding(DataBindingComponent bindingComponent, View root) {
        // Three views sit at indexes 0 to 2: root layout, title and up button. One observable slot
        // holds the suggestion.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private SuggestionItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.upButton = (ImageButton) bindings[2];
        this.upButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // The layout names this variable viewModel; any other id returns false.
        if (BR.viewModel == variableId) {
            setSuggestion((SearchSuggestionsViewModel.SuggestionItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }
        @Override
        public void setSuggestion(SearchSuggestionsViewModel.SuggestionItem suggestion) {
            // The slot-0 observation follows the new item, so its notifications arrive in
            // onChangeSuggestion.
            updateRegistration(0, suggestion);
            this.suggestion = suggestion;
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            notifyPropertyChanged(BR.viewModel);
            super.requestRebind();
        }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSuggestion((SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
        }
        return false;
    }
    /**
     * BR.text sets only 0x2, which lies outside mask 0x5. A text change therefore updates the
     * title and content description but keeps the listeners and visibility as they are.
     */
    private boolean onChangeSuggestion(SearchSuggestionsViewModel.SuggestionItem Suggestion, int fieldId) {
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
        // Snapshot and clear under the lock, so bits set during this pass are kept for the next.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        SearchSuggestionsViewModel.SuggestionItem suggestion = this.suggestion;
        long textFlags = dirtyFlags & 0x7L;
        int suggestionNullViewGONEViewVISIBLE = View.VISIBLE;
        java.lang.CharSequence titleText = null;
        java.lang.CharSequence suggestionText;
        boolean suggestionNotNull;
        java.lang.String upButtonDescription;
        UpButtonListener upButtonListener;
        ItemClickListener itemClickListener;
        // 0x7 covers the suggestion (0x1), field BR.text (0x2) and the full-rebind bit. Bits from
        // 0x8 up exist only in this local copy.
        if (textFlags != 0) {
            if (suggestion != null) {
                suggestionText = suggestion.getText();
            }
            else {
                suggestionText = null;
            }
            suggestionNotNull = suggestion != null;
            if (textFlags != 0) {
                if(suggestionNotNull) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            // 0x5 means the suggestion was replaced, or a full rebind; only then are visibility
            // and listeners recomputed.
            if ((dirtyFlags & 0x5L) != 0) {
                if(suggestionNotNull) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
            // The format string is filled with the suggestion text, which is null when there is no
            // suggestion.
            upButtonDescription = upButton.getResources().getString(R.string.search_suggestion_item_up_button_description_format, suggestionText);
            long suggestionFlags = dirtyFlags & 0x5L;
            if (suggestionFlags != 0 && !suggestionNotNull) {
                suggestionNullViewGONEViewVISIBLE = View.GONE;
            }
            if (suggestionFlags != 0 && suggestion != null) {
                // Each of the two adapters is created on first use and reused afterwards. setValue
                // points it at the current item and returns the adapter itself, or null for a null
                // item.
                UpButtonListener upListener = this.upListener;
                if (upListener == null) {
                    upListener = new UpButtonListener();
                    this.upListener = upListener;
                }
                upButtonListener = upListener.setValue(suggestion);
                ItemClickListener itemListener = this.itemListener;
                if (itemListener == null) {
                    itemListener = new ItemClickListener();
                    this.itemListener = itemListener;
                }
                itemClickListener = itemListener.setValue(suggestion);
            }
            else {
                itemClickListener = null;
                upButtonListener = null;
            }
        }
        else {
            itemClickListener = null;
            upButtonDescription = null;
            upButtonListener = null;
            suggestionText = null;
            suggestionNotNull = false;
        }
        // Example: after setSuggestion(null), bit 0x1 is set and titleText stays null, so the
        // title is cleared. The row goes GONE and both click listeners are removed.
        long allFlags = dirtyFlags & 0x7L;
        if (allFlags != 0 && suggestionNotNull) {
            titleText = suggestionText;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.rootLayout.setOnClickListener(itemClickListener);
            this.rootLayout.setVisibility(suggestionNullViewGONEViewVISIBLE);
            this.upButton.setOnClickListener(upButtonListener);
        }
        if (allFlags != 0) {
            TextViewBindingAdapter.setText(this.titleView, titleText);
            // The content description is applied only on API level 4 and above.
            if(getBuildSdkInt() >= 4) {
                this.upButton.setContentDescription(upButtonDescription);
            }
        }
    }
    /**
     * Forwards an up-button tap to the item's onItemFilled. executeBindings installs it only for a
     * non-null item, so value is set whenever it can be clicked.
     */
    public static class UpButtonListener implements android.view.View.OnClickListener{
        private SearchSuggestionsViewModel.SuggestionItem value;
        public UpButtonListener setValue(SearchSuggestionsViewModel.SuggestionItem value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onItemFilled(arg0);
        }
    }
    /**
     * Cached so that rebinds reuse one adapter instead of allocating a new one each time.
     */
    private UpButtonListener upListener;
    /**
     * Same pattern for a tap on the whole row, forwarding to onItemClicked.
     */
    public static class ItemClickListener implements android.view.View.OnClickListener{
        private SearchSuggestionsViewModel.SuggestionItem value;
        public ItemClickListener setValue(SearchSuggestionsViewModel.SuggestionItem value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onItemClicked(arg0);
        }
    }
    private ItemClickListener itemListener;
}
