/*
 * Declares the shared base for a search bar layout binding. It holds public references to the
 * search field, toolbar, result list and an included DualButtonBinding, plus protected slots for a
 * TeaSearchListViewModel and a ThemeViewModel; only the search data has an abstract setter here.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaSearchListViewModel;

public abstract class SearchBarBinding extends ViewDataBinding {

    public final EditText searchField;
    public final DualButtonBinding toolbarBinding;
    public final RecyclerView resultList;
    public final Toolbar toolbar;
    protected TeaSearchListViewModel searchData;
    protected ThemeViewModel viewModel;

    protected SearchBarBinding(final Object _bindingComponent, final View _root,
                               final int _localFieldCount, final EditText searchField,
                               final DualButtonBinding toolbarBinding,
                               final RecyclerView resultList, final Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.searchField = searchField;
        this.toolbarBinding = toolbarBinding;
        // Ties the included toolbar binding to this one as its containing binding, right after the
        // field is assigned.
        setContainedBinding(this.toolbarBinding);
        this.resultList = resultList;
        this.toolbar = toolbar;
    }

    public abstract void setSearchData(TeaSearchListViewModel searchData);

}
