/*
 * Base for data bindings that hold a document view model. It only passes the binding component,
 * root view and observed-slot count up to ViewDataBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;

public abstract class AbstractDocumentBinding extends ViewDataBinding {

    protected DocumentDetailsViewModel document;

    protected AbstractDocumentBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
