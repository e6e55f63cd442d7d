/*
 * Declares the binding type for the history header item of the search suggestions. It exposes no
 * views and no variables. Its static inflate methods create it from that header layout resource,
 * and the shorter overload supplies the default binding component.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class SearchHistoryHeaderBinding extends ViewDataBinding {
    
    protected SearchHistoryHeaderBinding(Object bindingComponent, View root, int localFieldCount
        ) {
        super(bindingComponent, root, localFieldCount);
    }

    public static SearchHistoryHeaderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static SearchHistoryHeaderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast depends on the header layout being bound by a subclass of this type.
        return (SearchHistoryHeaderBinding)inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_search_suggestion_history_header, root, attachToRoot, bindingComponent);
    }

}
