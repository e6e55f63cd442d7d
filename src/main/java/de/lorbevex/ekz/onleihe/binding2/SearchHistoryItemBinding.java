/*
 * Declares the binding type for a search history row and holds the history item as its variable.
 * The static inflate methods create it from the history item layout. The subclass sets the item
 * and binds its text and click handling to the row's text view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;

public abstract class SearchHistoryItemBinding extends ViewDataBinding {
    
    // variables
    protected SearchSuggestionsViewModel.HistoryItem item;
    protected SearchHistoryItemBinding(Object bindingComponent, View root, int localFieldCount
        ) {
        super(bindingComponent, root, localFieldCount);
    }

    public static SearchHistoryItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SearchHistoryItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast depends on the history item layout being bound by a subclass of this type.
        return (SearchHistoryItemBinding)inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_search_suggestion_history_item, root, attachToRoot, bindingComponent);
    }

}
