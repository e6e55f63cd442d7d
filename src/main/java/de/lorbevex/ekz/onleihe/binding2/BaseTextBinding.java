/*
 * Abstract base for a binding with one TextView. It holds the text, the emphasis and selection
 * flags and the theme model that subclasses bind into that view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class BaseTextBinding extends ViewDataBinding {

    protected ThemeViewModel model;
    protected boolean emphasized;
    protected boolean selected;
    protected java.lang.String text;
    public final TextView textView;

    protected BaseTextBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView textView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.textView = textView;
    }
}
