/*
 * Base for bindings with no variables. It only forwards the component, the root view and the slot
 * count.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class AbstractFrameBinding extends ViewDataBinding {

    protected AbstractFrameBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
