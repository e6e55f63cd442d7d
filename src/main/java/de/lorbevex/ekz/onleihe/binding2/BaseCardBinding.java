/*
 * Declares a binding type for a card layout that exposes no views and no variables of its own.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class BaseCardBinding extends ViewDataBinding {
    
    protected BaseCardBinding(Object bindingComponent, View root, int localFieldCount
        ) {
        super(bindingComponent, root, localFieldCount);
    }

}
