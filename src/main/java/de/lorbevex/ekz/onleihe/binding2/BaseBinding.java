/*
 * Abstract ViewDataBinding base that only passes the binding component, root view and observable
 * slot count to the superclass.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class BaseBinding extends ViewDataBinding {

    protected BaseBinding(Object bindingComponent, View view, int localFieldCount) {
        super(bindingComponent, view, localFieldCount);
    }
}
