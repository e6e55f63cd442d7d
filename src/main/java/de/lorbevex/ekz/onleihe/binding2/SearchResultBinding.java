/*
 * Abstract base for the binding of layout fragment_search_result: it holds the pager and the
 * result model, and its static inflate methods build the concrete binding for that layout.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.view.OnleiheViewPager;
import de.lorbevex.ekz.onleihe.viewmodel.SearchTabsViewModel;

public abstract class SearchResultBinding extends ViewDataBinding {

    public final OnleiheViewPager pager;
    protected SearchTabsViewModel resultModel;

    protected SearchResultBinding(Object bindingComponent, View root, int localFieldCount, OnleiheViewPager pager) {
        super(bindingComponent, root, localFieldCount);
        this.pager = pager;
    }

    public abstract void setResultModel(SearchTabsViewModel ResultModel);

    public static SearchResultBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component from DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static SearchResultBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // The cast assumes the binding created for fragment_search_result extends this class;
        // otherwise it throws ClassCastException.
        return (SearchResultBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_search_result, root, attachToRoot, component);
    }

}
