/*
 * Base for the document info screen bindings. It holds a theme model, a document model and an item
 * click listener, which subclasses set through the three abstract setters, and it exposes the
 * included placeholder binding as a public view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.view.DocumentInfoLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class AbstractDocumentInfoBinding extends ViewDataBinding {
    // views
    public final PreviewButtonsBinding placeholder;
    // variables
    protected ThemeViewModel info;
    protected DocumentDetailsViewModel document;
    protected DocumentInfoLayout.OnInfoItemClickListener status;

    protected AbstractDocumentInfoBinding(Object bindingComponent, View root,
            int localFieldCount, PreviewButtonsBinding placeholder) {
        super(bindingComponent, root, localFieldCount);
        this.placeholder = placeholder;
        // Registering the included binding as contained ties it to this binding, so its rebind
        // requests are routed through this one.
        setContainedBinding(this.placeholder);
    }

    public abstract void setInfo(ThemeViewModel info);

    public abstract void setDocument(DocumentDetailsViewModel document);

    public abstract void setStatus(DocumentInfoLayout.OnInfoItemClickListener status);
}
