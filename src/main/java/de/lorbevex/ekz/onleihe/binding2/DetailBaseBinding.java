/*
 * Abstract base for bindings that show a SleepTimerItem with a ThemeViewModel. It holds both
 * variables for subclasses, which must implement the two setters, and exposes the item through
 * getItem.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.view.View;

public abstract class DetailBaseBinding extends android.databinding.ViewDataBinding {

    // variables
    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel mInfo;
    protected de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter.SleepTimerItem mItem;
    /**
     * A view chosen by the subclass; SeparatorCheckedBinding passes its separator view here.
     */
    public final android.view.View mRoot;

    protected DetailBaseBinding(Object bindingComponent, View root, int localFieldCount, android.view.View Root) {
        super(bindingComponent, root, localFieldCount);
        this.mRoot = Root;
    }
    public abstract void setInfo(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Info);
    public abstract void setItem(de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter.SleepTimerItem Item);
    public de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter.SleepTimerItem getItem() {
        return mItem;
    }
}
