/*
 * Shows a search suggestion group as a title, five included suggestion rows and an action text
 * view whose color comes from a theme model. Setters and observable callbacks only raise dirty
 * bits and request a rebind. executeBindings later takes and clears those bits under the lock and
 * touches just the views whose inputs are marked. The size of the group's item list decides which
 * rows receive an item and which receive null. Each row item is watched through two slots, and a
 * change in either one redraws only that row; the five child bindings are then run in the same
 * pass.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.view.View;

import de.lorbevex.ekz.onleihe.BR;

/**
 * Binds one suggestion group: a title, up to five suggestion rows and an action view. Dirty bits:
 * 0x1–0x800 are the observed slots 0–11, 0x1000 the suggestion itself, 0x2000/0x4000/0x8000 its
 * fields BR.title/BR.items/BR.allText, and 0x10000 a full invalidate.
 */
public class SearchSuggestionGroupBinding extends de.lorbevex.ekz.onleihe
    .binding2.SearchSuggestionSectionBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(9);
        // Binding index 2, the suggestions container, holds five copies of the row layout, which
        // mapBindings places at indices 4 to 8; the constructor reads the action view from index
        // 3.
        sIncludes.setIncludes(2,
                new String[] {"layout_search_suggestion_item", "layout_search_suggestion_item", "layout_search_suggestion_item", "layout_search_suggestion_item", "layout_search_suggestion_item"},
                new int[] {4, 5, 6, 7, 8},
                new int[] {de.lorbevex.ekz.onleihe.R.layout.layout_search_suggestion_item, de.lorbevex.ekz.onleihe.R.layout.layout_search_suggestion_item, de.lorbevex.ekz.onleihe.R.layout.layout_search_suggestion_item,
                        de.lorbevex.ekz.onleihe.R.layout.layout_search_suggestion_item, de.lorbevex.ekz.onleihe.R.layout.layout_search_suggestion_item});
        // No view is looked up by id for this layout.
        sViewsWithIds = null;
    }
    private final android.widget.LinearLayout mContainer;
    private final android.widget.TextView mTitleView;
    private final android.widget.LinearLayout mSuggestionsContainer;
    /**
     * Rows 0 to 4 show items 0 to 4 of the group's list, or null for positions past its end.
     */
    private final de.lorbevex.ekz.onleihe.binding2.SuggestionBinding mItem0;
    private final de.lorbevex.ekz.onleihe.binding2.SuggestionBinding mItem1;
    private final de.lorbevex.ekz.onleihe.binding2.SuggestionBinding mItem2;
    private final de.lorbevex.ekz.onleihe.binding2.SuggestionBinding mItem3;
    private final de.lorbevex.ekz.onleihe.binding2.SuggestionBinding mItem4;
    private final android.widget.TextView mActionView;
    private de.lorbevex.ekz.onleihe.binding2.SearchSuggestionGroupBinding.ItemClickListener mClickListener;

    public SearchSuggestionGroupBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a nine-entry array (indices 0 to 8) using sIncludes, and the private
        // constructor pulls the views and row bindings out of it by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private SearchSuggestionGroupBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Thirteen local slots, 0 to 12, one per watched object; onFieldChange maps slot n to
        // dirty bit 1 << n.
        super(bindingComponent, root, 13
        );
        this.mContainer = (android.widget.LinearLayout) bindings[0];
        this.mContainer.setTag(null);
        this.mTitleView = (android.widget.TextView) bindings[1];
        this.mTitleView.setTag(null);
        this.mSuggestionsContainer = (android.widget.LinearLayout) bindings[2];
        this.mSuggestionsContainer.setTag(null);
        this.mItem0 = (de.lorbevex.ekz.onleihe.binding2.SuggestionBinding) bindings[4];
        // Each row is registered as a child of this binding; invalidateAll, hasPendingBindings and
        // executeBindings below also walk the five rows explicitly.
        setContainedBinding(this.mItem0);
        this.mItem1 = (de.lorbevex.ekz.onleihe.binding2.SuggestionBinding) bindings[5];
        setContainedBinding(this.mItem1);
        this.mItem2 = (de.lorbevex.ekz.onleihe.binding2.SuggestionBinding) bindings[6];
        setContainedBinding(this.mItem2);
        this.mItem3 = (de.lorbevex.ekz.onleihe.binding2.SuggestionBinding) bindings[7];
        setContainedBinding(this.mItem3);
        this.mItem4 = (de.lorbevex.ekz.onleihe.binding2.SuggestionBinding) bindings[8];
        setContainedBinding(this.mItem4);
        this.mActionView = (android.widget.TextView) bindings[3];
        this.mActionView.setTag(null);
        setRootTag(root);
        // Field initializers run before this body, so this replaces the all-ones start value of
        // mDirtyFlags with 0x10000 and asks for the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment is enough: 0x10000 is part of every state mask in
                // executeBindings, so every view is recomputed and other pending bits would add
                // nothing.
                mDirtyFlags = 0x10000L;
        }
        // Each row is invalidated as well, so it redraws fully even when it later receives the
        // same item as before.
        mItem0.invalidateAll();
        mItem1.invalidateAll();
        mItem2.invalidateAll();
        mItem3.invalidateAll();
        mItem4.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Own bits are read under the lock; the rows are asked one by one only when this
            // binding has nothing pending, and the first row with work answers true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (mItem0.hasPendingBindings()) {
            return true;
        }
        if (mItem1.hasPendingBindings()) {
            return true;
        }
        if (mItem2.hasPendingBindings()) {
            return true;
        }
        if (mItem3.hasPendingBindings()) {
            return true;
        }
        if (mItem4.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.themeVM sets the section and BR.viewModel the suggestion. Any other id leaves state
        // untouched and returns false.
        if (BR.themeVM == variableId) {
            setSection((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
        }
        else if (BR.viewModel == variableId) {
            setSuggestion((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSection(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Section) {
        // Slot 5 watches the section as a whole, and its later BR._all changes reach onInfoChanged
        // and set the same bit 0x20 as this setter.
        updateRegistration(5, Section);
        this.section = Section;
        synchronized(this) {
            // Bit 0x20 falls only in the mask 0x100a0, so a new section recolors the action view
            // and redraws nothing else.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    public void setSuggestion(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem Suggestion) {
        // Slot 12 watches the group; onSuggestionChanged splits its notifications into the title,
        // items and allText bits.
        updateRegistration(12, Suggestion);
        this.suggestion = Suggestion;
        synchronized(this) {
            // Bit 0x1000 is part of the listener, title, row and action-text masks, so a new group
            // redraws every view except the action view's color.
            mDirtyFlags |= 0x1000L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slots 0 to 4, 6 and 8 to 11 hold row items, 5 the section, 7 its primaryColor and 12 the
        // group. An unknown slot returns false and marks nothing.
        switch (localFieldId) {
            case 0 :
                return onItem0Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 1 :
                return onItem1Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 2 :
                return onItem2Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 3 :
                return onItem3Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 4 :
                return onItem4Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 5 :
                return onInfoChanged((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 6 :
                return onItem6Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 7 :
                return onTextColorChanged((android.databinding.ObservableInt) object, fieldId);
            case 8 :
                return onItem8Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 9 :
                return onItem9Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 10 :
                return onItem10Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 11 :
                return onItem11Changed((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem) object, fieldId);
            case 12 :
                return onSuggestionChanged((de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem) object, fieldId);
        }
        return false;
    }
    /**
     * Row item handlers react only to BR._all and set bit 1 << slot, here 0x1; any specific field
     * id returns false and leaves the bits alone. The handlers below follow the same pattern.
     */
    private boolean onItem0Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item0, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem1Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item1, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem2Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item2, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem3Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item3, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem4Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item4, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Slot 5 is the section and shares bit 0x20 with setSection.
     */
    private boolean onInfoChanged(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel info, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem6Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item6, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Slot 7 holds the section's primaryColor; bit 0x80 re-reads the int and recolors the action
     * view.
     */
    private boolean onTextColorChanged(android.databinding.ObservableInt TextColor, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem8Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item8, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem9Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item9, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x200L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem10Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item10, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x400L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onItem11Changed(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem Item11, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x800L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onSuggestionChanged(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem Suggestion, int fieldId) {
        switch (fieldId) {
            // BR._all means the whole object changed. It sets the same bit as setSuggestion, which
            // redoes only the click listener and the title.
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x1000L;
                }
                return true;
            }
            // Field BR.title redoes the title.
            case BR.title : {
                synchronized(this) {
                    mDirtyFlags |= 0x2000L;
                }
                return true;
            }
            // Field BR.items redoes the item list and all five rows.
            case BR.items : {
                synchronized(this) {
                    mDirtyFlags |= 0x4000L;
                }
                return true;
            }
            // Field BR.allText redoes the action view's text and visibility.
            case BR.allText : {
                synchronized(this) {
                    mDirtyFlags |= 0x8000L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and cleared under the lock, so a setter or callback that fires
        // during this pass raises fresh bits for the next pass instead of having them cleared by
        // this one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The section and group fields are read once, so the whole pass works on the same pair of
        // objects.
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel section = this.section;
        java.lang.CharSequence suggestionTitle = null;
        android.databinding.ObservableInt TextColorSectionTextColor = null;
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem suggestion = this.suggestion;
        de.lorbevex.ekz.onleihe.binding2.SearchSuggestionGroupBinding.ItemClickListener groupAction = null;
        int sectionTextColor = 0;
        boolean itemsCountGt2 = false;
        java.lang.CharSequence suggestionExpandedTitle = null;
        int itemsSize = 0;
        boolean itemsCountGt0 = false;
        java.util.List<de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem> suggestionItems = null;
        boolean itemsCountGt3 = false;
        boolean itemsCountGt4 = false;
        boolean itemsCountGt1 = false;
        int groupActionAndroidVisibility8 = 0;
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem item0 = null;
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem item1 = null;
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem item2 = null;
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem item3 = null;
        de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionItem item4 = null;

        // Runs on a full invalidate, a new section (0x20) or a changed primaryColor (0x80). With
        // no section or no primaryColor object the color stays 0.
        if ((dirtyFlags & 0x100a0L) != 0) {
            if (section != null) {
                TextColorSectionTextColor = section.primaryColor;
            }
            // Registering slot 7 here ties the watch to whatever primaryColor the current section
            // holds, so its changes set 0x80 through onTextColorChanged.
            updateRegistration(7, TextColorSectionTextColor);
            if (TextColorSectionTextColor != null) {
                sectionTextColor = TextColorSectionTextColor.get();
            }
        }
        // Mask 0x1ff5f is every stored bit except 0x20 and 0x80, so changes that touch only the
        // section skip all the group work.
        if ((dirtyFlags & 0x1ff5fL) != 0) {


                // Runs only on a full invalidate or a new group. The single ItemClickListener is
                // created on first need and rebound to the current group, while a null group
                // leaves groupAction null.
                if ((dirtyFlags & 0x11000L) != 0) {
                    if (suggestion != null) {
                        if (mClickListener == null) {
                            mClickListener = new de.lorbevex.ekz.onleihe.binding2.SearchSuggestionGroupBinding.ItemClickListener();
                        }
                        groupAction = mClickListener.bind(suggestion);
                    }
                }
                if ((dirtyFlags & 0x13000L) != 0) {

                        if (suggestion != null) {
                            // read suggestion.title
                            suggestionTitle = suggestion.getTitle();
                        }
                }
                // Mask 0x15f5f adds every row-item bit to the items and group bits. A change in
                // one row item therefore recomputes the size and all five comparisons, yet below
                // only that row's mask picks a derived bit. A null group or a null list gives size
                // 0.
                if ((dirtyFlags & 0x15f5fL) != 0) {


                        if (suggestion != null) {
                            // read suggestion.items
                            suggestionItems = suggestion.getItems();
                        }


                        // read suggestion.items.size()
                        itemsSize = suggestionItems != null ? suggestionItems.size() : 0;


                        // read count > 2
                        itemsCountGt2 = (itemsSize) > (2);
                        // Derived bits exist only in the local copy: 0x40000 means fetch item 2,
                        // 0x20000 means row 2 gets null, and either is chosen only when row 2's
                        // mask 0x15041 is hit. For a list of 3, size > 2 holds and 0x40000 is set.
                        if((dirtyFlags & 0x15041L) != 0) {
                            if(itemsCountGt2) {
                                    dirtyFlags |= 0x40000L;
                            }
                            else {
                                    dirtyFlags |= 0x20000L;
                            }
                        }


                        // read count > 4
                        itemsCountGt4 = (itemsSize) > (4);
                        // Row 4 pair under mask 0x15210: 0x400000 fetches and 0x200000 empties; a
                        // list of 3 fails size > 4 and takes 0x200000.
                        if((dirtyFlags & 0x15210L) != 0) {
                            if(itemsCountGt4) {
                                    dirtyFlags |= 0x400000L;
                            }
                            else {
                                    dirtyFlags |= 0x200000L;
                            }
                        }


                        // read count > 0
                        itemsCountGt0 = (itemsSize) > (0);
                        // Row 0 pair under mask 0x15402: 0x4000000 fetches and 0x2000000 empties;
                        // only an empty or missing list empties row 0.
                        if((dirtyFlags & 0x15402L) != 0) {
                            if(itemsCountGt0) {
                                    dirtyFlags |= 0x4000000L;
                            }
                            else {
                                    dirtyFlags |= 0x2000000L;
                            }
                        }


                        // read count > 3
                        itemsCountGt3 = (itemsSize) > (3);
                        // Row 3 pair under mask 0x15108: 0x100000 fetches and 0x80000 empties.
                        if((dirtyFlags & 0x15108L) != 0) {
                            if(itemsCountGt3) {
                                    dirtyFlags |= 0x100000L;
                            }
                            else {
                                    dirtyFlags |= 0x80000L;
                            }
                        }


                        // read count > 1
                        itemsCountGt1 = (itemsSize) > (1);
                        // Row 1 pair under mask 0x15804: 0x10000000 fetches and 0x8000000 empties.
                        if((dirtyFlags & 0x15804L) != 0) {
                            if(itemsCountGt1) {
                                    dirtyFlags |= 0x10000000L;
                            }
                            else {
                                    dirtyFlags |= 0x8000000L;
                            }
                        }
                }
                // Runs on a full invalidate, a new group or a change of its allText field; a null
                // group leaves the expanded title null.
                if ((dirtyFlags & 0x19000L) != 0) {

                        if (suggestion != null) {
                            // read suggestion.expandedTitle
                            suggestionExpandedTitle = suggestion.getExpandedTitle();
                        }


                        // read (suggestion.expandedTitle) == (null)
                        boolean expandedTitleNull = (suggestionExpandedTitle) == (null);
                        if((dirtyFlags & 0x19000L) != 0) {
                            if(expandedTitleNull) {
                                    dirtyFlags |= 0x800000L;
                            }
                            else {
                                    dirtyFlags |= 0x1000000L;
                            }
                        }
                    // read (suggestion.expandedTitle) == (null) ? View.GONE : View.VISIBLE
                    groupActionAndroidVisibility8 = expandedTitleNull ? android.view.View.GONE : android.view.View.VISIBLE;
                }
        }

        // A fetch bit is set only when the size exceeds the index, so get(0) here and the later
        // get calls stay in range, and rows past the list end keep a null item.
        if ((dirtyFlags & 0x4000000L) != 0) {

                if (suggestionItems != null) {
                    // read suggestion.items.get(0)
                    item0 = suggestionItems.get(0);
                }
                // Item 0 is watched in slot 1 here and again in slot 10 below; either one raises
                // row 0's bits.
                updateRegistration(1, item0);
        }
        if ((dirtyFlags & 0x10000000L) != 0) {

                if (suggestionItems != null) {
                    // read suggestion.items.get(1)
                    item1 = suggestionItems.get(1);
                }
                // Item 1 is watched in slots 2 and 11.
                updateRegistration(2, item1);
        }
        if ((dirtyFlags & 0x40000L) != 0) {

                if (suggestionItems != null) {
                    // read suggestion.items.get(2)
                    item2 = suggestionItems.get(2);
                }
                // Item 2 is watched in slots 6 and 0.
                updateRegistration(6, item2);
        }
        if ((dirtyFlags & 0x100000L) != 0) {

                if (suggestionItems != null) {
                    // read suggestion.items.get(3)
                    item3 = suggestionItems.get(3);
                }
                // Item 3 is watched in slots 8 and 3.
                updateRegistration(8, item3);
        }
        if ((dirtyFlags & 0x400000L) != 0) {

                if (suggestionItems != null) {
                    // read suggestion.items.get(4)
                    item4 = suggestionItems.get(4);
                }
                // Item 4 is watched in slots 9 and 4.
                updateRegistration(9, item4);
        }
        // This is the second watch for row 2; a list too short leaves item2 null for both this
        // slot and the row.
        if ((dirtyFlags & 0x15041L) != 0) {


                if(!itemsCountGt2) {
                    item2 = null;
                }
                updateRegistration(0, item2);
        }
        if ((dirtyFlags & 0x15108L) != 0) {


                if(!itemsCountGt3) {
                    item3 = null;
                }
                updateRegistration(3, item3);
        }
        if ((dirtyFlags & 0x15210L) != 0) {


                if(!itemsCountGt4) {
                    item4 = null;
                }
                updateRegistration(4, item4);
        }
        if ((dirtyFlags & 0x15402L) != 0) {


                if(!itemsCountGt0) {
                    item0 = null;
                }
                updateRegistration(10, item0);
        }
        if ((dirtyFlags & 0x15804L) != 0) {


                if(!itemsCountGt1) {
                    item1 = null;
                }
                updateRegistration(11, item1);
        }

        if ((dirtyFlags & 0x13000L) != 0) {

                // The title is redrawn only when the group or its field BR.title changed.
                android.databinding.adapters.TextViewBindingAdapter.setText(this.mTitleView, suggestionTitle);
        }
        // Each row gets its item or null: with a list of 3, rows 0 to 2 show items 0 to 2 and rows
        // 3 and 4 get null.
        if ((dirtyFlags & 0x15402L) != 0) {

            this.mItem0.setSuggestion(item0);
        }
        if ((dirtyFlags & 0x15804L) != 0) {

            this.mItem1.setSuggestion(item1);
        }
        if ((dirtyFlags & 0x15041L) != 0) {

            this.mItem2.setSuggestion(item2);
        }
        if ((dirtyFlags & 0x15108L) != 0) {

            this.mItem3.setSuggestion(item3);
        }
        if ((dirtyFlags & 0x15210L) != 0) {

            this.mItem4.setSuggestion(item4);
        }
        // A null groupAction, which comes from a null group, clears the click handler.
        if ((dirtyFlags & 0x11000L) != 0) {

            this.mActionView.setOnClickListener(groupAction);
        }
        // Text and visibility move together: a null expanded title passes null as the text and
        // hides the view with View.GONE, and any other value is shown with View.VISIBLE.
        if ((dirtyFlags & 0x19000L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.mActionView, suggestionExpandedTitle);
                this.mActionView.setVisibility(groupActionAndroidVisibility8);
        }
        if ((dirtyFlags & 0x100a0L) != 0) {

                this.mActionView.setTextColor(sectionTextColor);
        }
        // Runs the rows' pending bindings now, after their setSuggestion calls above, so the rows
        // update in this same pass.
        executeBindingsOn(mItem0);
        executeBindingsOn(mItem1);
        executeBindingsOn(mItem2);
        executeBindingsOn(mItem3);
        executeBindingsOn(mItem4);
    }

    /**
     * One instance is reused across binds. bind stores the group and returns null for a null
     * group, so the view gets no listener rather than one whose onClick would call through null.
     */
    public static class ItemClickListener implements android.view.View.OnClickListener{
        private de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem item;
        public ItemClickListener bind(de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel.SuggestionGroupItem item) {
            this.item = item;
            return this.item == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Forwards the clicked view to the group bound last.
            item.onGroupClicked(view);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
