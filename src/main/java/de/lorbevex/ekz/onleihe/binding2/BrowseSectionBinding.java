/*
 * Declares the typed binding for the browse-section list item layout. It holds the section title
 * text view, an included dual-button header binding and a recycler view, plus two variables whose
 * setters a subclass implements. Callers get an instance through inflate, which inflates that
 * layout and casts the resulting binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class BrowseSectionBinding extends ViewDataBinding  {
    public final TextView titleView;
    public final DualButtonBinding header;
    public final RecyclerView recyclerView;
    protected BrowseSectionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , DualButtonBinding header, RecyclerView recyclerView, TextView titleView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.header = header;
        // Links the header binding to this one as its container, so the two are rebound together
        // rather than separately.
        setContainedBinding(this.header);
        this.recyclerView = recyclerView;
        this.titleView = titleView;
    }
    public abstract void setItem(ThemeViewModel item);
    public abstract void setModel(ForwardLinkView items);
    protected ForwardLinkView items;
    protected ThemeViewModel item;
    /**
     * Uses the global default binding component. The overload below is the only place where the
     * layout resource is named.
     */
    public static BrowseSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static BrowseSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (BrowseSectionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_browse_section, root, attachToRoot, bindingComponent);
    }
}
