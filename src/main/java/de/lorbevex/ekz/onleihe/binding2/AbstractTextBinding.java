/*
 * Base for bindings that show document text in a single text view. It keeps theme and document
 * models that subclasses set through the two abstract setters and may read when binding; the text
 * view is a plain view and needs no contained registration.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class AbstractTextBinding extends ViewDataBinding {
    // views
    public final TextView textView;
    // variables
    protected ThemeViewModel info;
    protected DocumentDetailsViewModel document;

    protected AbstractTextBinding(Object bindingComponent, View root,
            int localFieldCount, TextView textView) {
        super(bindingComponent, root, localFieldCount);
        this.textView = textView;
    }

    public abstract void setInfo(ThemeViewModel info);

    public abstract void setDocument(DocumentDetailsViewModel document);
}
