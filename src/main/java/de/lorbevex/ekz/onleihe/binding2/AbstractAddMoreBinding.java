/*
 * Declares the binding type for the add-more list item. It exposes the layout's custom-font button
 * as a public final field and holds a click listener variable. The static inflate methods build a
 * concrete binding from the add-more layout resource. Subclasses store the listener and schedule
 * the rebind that hands it to the button.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractAddMoreBinding extends ViewDataBinding {
    
    // views
    public final de.datagroup.android.view.CustomFontButton addMoreButton;
    // variables
    protected android.view.View.OnClickListener clickListener;
    protected AbstractAddMoreBinding(Object bindingComponent, View root, int localFieldCount
        , de.datagroup.android.view.CustomFontButton addMoreButton
        ) {
        super(bindingComponent, root, localFieldCount);
        this.addMoreButton = addMoreButton;
    }

    public static AbstractAddMoreBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Supplies the default binding component, so callers that have none can use the shorter
        // overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static AbstractAddMoreBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // inflateInternal returns the general binding type. The cast therefore depends on the
        // add-more layout being bound by a subclass of this type.
        return (AbstractAddMoreBinding)inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_result_list_add_more, root, attachToRoot, bindingComponent);
    }

    public abstract void setClickListener(android.view.View.OnClickListener clickListener);

}
