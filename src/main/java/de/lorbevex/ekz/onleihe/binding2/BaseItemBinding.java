/*
 * Abstract base for navigation item bindings: holds the titleText and divider views and the
 * itemViewModel and item variables, leaving the setters, which decide what is observed and when to
 * rebind, to subclasses such as CustomFontTextBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.view.OnleiheCustomFontTextView;
import de.lorbevex.ekz.onleihe.viewmodel.NavigationItemViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class BaseItemBinding extends ViewDataBinding {
    // views
    public final OnleiheCustomFontTextView titleText;
    public final View divider;
    // variables
    protected NavigationItemViewModel itemViewModel;
    protected ThemeViewModel item;

    /**
     * localFieldCount is the number of listener slots the subclass registers.
     */
    protected BaseItemBinding(Object bindingComponent, View root, int localFieldCount,
            OnleiheCustomFontTextView titleText, View divider) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.divider = divider;
    }

    public abstract void setItem(ThemeViewModel item);

    public NavigationItemViewModel getItemViewModel() {
        return itemViewModel;
    }

    public abstract void setItemViewModel(NavigationItemViewModel itemViewModel);
}
