/*
 * Abstract data binding for a search screen: a text field with a search icon and a clear icon, an
 * included toolbar binding and a result list. The constructor keeps the located views as public
 * final fields, and subclasses implement the setters that store the theme and library-selection
 * state in the protected fields read during binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.datagroup.android.view.TintableImageView;
import de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class SearchFieldBinding extends ViewDataBinding {

    public final EditText searchField;
    public final TintableImageView searchIcon;
    public final TintableImageView clearIcon;
    public final DualButtonBinding toolbarItem;
    public final ListView resultList;

    protected ThemeViewModel viewModel;
    protected LibrarySelectionViewModel searchState;

    protected SearchFieldBinding(Object bindingComponent, View root, int localFieldCount, EditText searchField,
            TintableImageView searchIcon, TintableImageView clearIcon, DualButtonBinding toolbarItem,
            ListView resultList) {
        super(bindingComponent, root, localFieldCount);
        this.searchField = searchField;
        this.searchIcon = searchIcon;
        this.clearIcon = clearIcon;
        this.toolbarItem = toolbarItem;
        // Marks the toolbar include as contained in this binding, so its rebinds run through this
        // binding.
        setContainedBinding(this.toolbarItem);
        this.resultList = resultList;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setSearchState(LibrarySelectionViewModel searchState);

}
