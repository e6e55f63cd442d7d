/*
 * Abstract binding base that exposes one TintableTextView, tintedText, and holds a ThemeViewModel
 * in section; it declares no setters and passes localFieldCount straight to ViewDataBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.datagroup.android.view.TintableTextView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class TintableTextBindingBase extends ViewDataBinding {
    // views
    public final TintableTextView tintedText;
    // variables
    protected ThemeViewModel section;

    protected TintableTextBindingBase(Object bindingComponent, View root, int localFieldCount,
            TintableTextView tintedText) {
        super(bindingComponent, root, localFieldCount);
        this.tintedText = tintedText;
    }
}
