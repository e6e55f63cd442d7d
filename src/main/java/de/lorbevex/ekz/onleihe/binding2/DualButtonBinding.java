/*
 * Declares two custom-font button references and two model slots, itemModel and viewModel, for a
 * two-button layout. A subclass passes the views to the constructor and implements both setters to
 * store the models.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public abstract class DualButtonBinding extends ViewDataBinding {
    // views
    public final CustomFontButton firstButton;
    public final CustomFontButton secondButton;
    // variables
    protected Placeholder itemModel;
    protected ThemeViewModel viewModel;

    /**
     * The buttons are stored once in final fields; the models are filled only by the setters.
     */
    protected DualButtonBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                CustomFontButton firstButton, CustomFontButton secondButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setItemModel(Placeholder itemModel);
}
