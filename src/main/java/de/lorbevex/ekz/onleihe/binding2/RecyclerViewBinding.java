/*
 * Abstract base binding that keeps the RecyclerView a subclass passes to its constructor as the
 * public list field, and binds nothing itself.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerViewBinding extends ViewDataBinding {
    public final RecyclerView list;
    protected RecyclerViewBinding(Object bindingComponent, View root,
                                int localFieldCount, RecyclerView list) {
        super(bindingComponent, root, localFieldCount);
        this.list = list;
    }
}
