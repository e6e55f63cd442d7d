/*
 * Abstract base for the browse section item layout: it holds the three bound variables and public
 * references to six shared views. Its inflate methods create the binding for
 * list_item_browse_section_item. DocumentItemBinding3 extends it, adding the badge view and the
 * binding logic.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class ListItemBrowseSectionItemBinding extends ViewDataBinding {

    /**
     * Written by subclass setters and read when bindings run; protected so subclasses such as
     * DocumentItemBinding3 can reach them.
     */
    protected SearchEntryViewModel documentItem;
    protected ForwardLinkView viewModel;
    protected ThemeViewModel tintState;
    // views
    public final ImageButton menuButton;
    public final ImageView coverImage;
    public final TextView ratingView;
    public final CardView cardView;
    public final TextView subtitleView;
    public final TextView titleView;

    /**
     * Stores the views mapped by the subclass; localFieldCount is the number of observable slots
     * the subclass registers.
     */
    protected ListItemBrowseSectionItemBinding(
            final Object bindingComponent, final View root, final int localFieldCount,
            final ImageButton menuButton, final ImageView coverImage, final TextView ratingView,
            final CardView cardView, final TextView subtitleView, final TextView titleView) {
        super(bindingComponent, root, localFieldCount
        );
        this.menuButton = menuButton;
        this.coverImage = coverImage;
        this.ratingView = ratingView;
        this.cardView = cardView;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
    }

    public static ListItemBrowseSectionItemBinding inflate(
            final LayoutInflater inflater, final ViewGroup root,
            final boolean attachToRoot) {
        // Uses DataBindingUtil's default component, so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemBrowseSectionItemBinding inflate(
            final LayoutInflater inflater, final ViewGroup root,
            final boolean attachToRoot, final Object bindingComponent) {
        // Casts what inflateInternal returns for list_item_browse_section_item; a binding of any
        // other type throws ClassCastException.
        return (ListItemBrowseSectionItemBinding) ViewDataBinding
                .inflateInternal(inflater, R.layout.list_item_browse_section_item, root, attachToRoot,
                        bindingComponent);
    }

    public abstract void setDocumentItem(
            SearchEntryViewModel item);
}
