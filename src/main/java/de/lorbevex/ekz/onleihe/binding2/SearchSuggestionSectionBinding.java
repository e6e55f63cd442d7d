/*
 * Declares the binding type for a search-suggestion section item. It holds a theme view model
 * named section and a suggestion group item as variables. The static inflate methods create it
 * from the section layout resource. Subclasses implement setSection to store the theme model and
 * schedule its binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class SearchSuggestionSectionBinding extends ViewDataBinding {
    
    // variables
    protected ThemeViewModel section;
    protected SearchSuggestionsViewModel.SuggestionGroupItem suggestion;
    protected SearchSuggestionSectionBinding(Object bindingComponent, View root, int localFieldCount
        ) {
        super(bindingComponent, root, localFieldCount);
    }

    public static SearchSuggestionSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SearchSuggestionSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast depends on the section layout being bound by a subclass of this type.
        return (SearchSuggestionSectionBinding)inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_search_suggestion_section, root, attachToRoot, bindingComponent);
    }

    public abstract void setSection(ThemeViewModel section);

}
