/*
 * Abstract base for a binding with one subtitle TextView and a theme. The subclass constructor
 * supplies the view and setItem fills the protected theme field, which ProgressSubtitleBinding
 * uses to colour the text.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * DataBinding for a subtitle text
 */
@SuppressWarnings("unused")
public abstract class AbstractSubtitleBinding extends ViewDataBinding {
    public final TextView subtitleView;
    // variables
    protected ThemeViewModel item;


    protected AbstractSubtitleBinding(Object bindingComponent, View root, int localFieldCount, TextView subtitleView) {
        super(bindingComponent, root, localFieldCount);
        this.subtitleView = subtitleView;
    }

    public abstract void setItem(ThemeViewModel theme);
}
