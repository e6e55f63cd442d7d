/*
 * Abstract base for the "more" item of a browse section. It holds the ForwardLinkView variable,
 * and its inflate methods create the binding for list_item_browse_section_item_more.
 * MoreButtonsBinding extends it with the buttons and their click handling.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;

public abstract class ListItemBrowseSectionItemMoreBinding extends ViewDataBinding {

    protected ForwardLinkView viewModel;

    protected ListItemBrowseSectionItemMoreBinding(
            final Object bindingComponent, final View root, final int localFieldCount) {
        super(bindingComponent, root, localFieldCount
        );
    }

    public static ListItemBrowseSectionItemMoreBinding inflate(
            final LayoutInflater inflater, final ViewGroup root,
            final boolean attachToRoot) {
        // Delegates using DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemBrowseSectionItemMoreBinding inflate(
            final LayoutInflater inflater, final ViewGroup root,
            final boolean attachToRoot, final Object bindingComponent) {
        // Casts the returned binding; a binding of any other type throws ClassCastException.
        return (ListItemBrowseSectionItemMoreBinding) ViewDataBinding
                .inflateInternal(inflater, R.layout.list_item_browse_section_item_more, root,
                        attachToRoot, bindingComponent);
    }
}
