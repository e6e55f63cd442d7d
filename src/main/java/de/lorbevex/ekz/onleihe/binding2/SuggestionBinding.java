/*
 * Declares the typed binding for one search suggestion row; it exposes no views and one suggestion
 * variable whose setter a subclass implements.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;

public abstract class SuggestionBinding extends ViewDataBinding  {
    protected SuggestionBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
    public abstract void setSuggestion(SearchSuggestionsViewModel.SuggestionItem suggestion);
    protected SearchSuggestionsViewModel.SuggestionItem suggestion;
}
