/*
 * Abstract base for document list item bindings: it holds the title view and the bottom-bar
 * include binding, plus the theme and details models that a subclass binds through the two
 * setters.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class DocumentItemBaseBinding extends ViewDataBinding {
    public final DocumentItemBottomBarBinding bottomBar;
    public final TextView title;
    protected ThemeViewModel document;
    protected DocumentDetailsViewModel documentItem;

    protected DocumentItemBaseBinding(Object bindingComponent, View root, int localFieldCount, DocumentItemBottomBarBinding bottomBar, TextView title) {
        super(bindingComponent, root, localFieldCount);
        this.bottomBar = bottomBar;
        // Registers the include as contained, so a rebind it requests is handed up to this binding
        // instead of running on its own.
        setContainedBinding(this.bottomBar);
        this.title = title;
    }

    public abstract void setDocument(ThemeViewModel Document);

    public abstract void setDocumentItem(DocumentDetailsViewModel DocumentItem);
}
