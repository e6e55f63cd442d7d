/*
 * Abstract base for a detail screen binding that keeps final references to its list, action
 * button, bottom bar, toolbar view and included placeholder binding. Subclasses hold the theme
 * model, presenter and click listener in the protected fields and implement the two setters.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;

public abstract class ItemDetailBinding2 extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final ImageButton actionButton;
    public final DualButtonBinding placeholder;
    public final LinearLayout bottomBar;
    public final View toolbarView;
    /**
     * Stored for subclasses; the base itself never reads item, presenter or clickListener.
     */
    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel item;
    protected BookmarkList presenter;
    protected View.OnClickListener clickListener;

    protected ItemDetailBinding2(Object bindingComponent, View root,
                        int localFieldCount, RecyclerView recyclerView, ImageButton actionButton,
                        DualButtonBinding placeholder, LinearLayout bottomBar, View toolbarView) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
        this.actionButton = actionButton;
        this.placeholder = placeholder;
        // Registers the included placeholder binding with this one as its parent, right after the
        // field is assigned.
        setContainedBinding(this.placeholder);
        this.bottomBar = bottomBar;
        this.toolbarView = toolbarView;
    }
    public abstract void setPresenter(BookmarkList presenter);
    public abstract void setClickListener(View.OnClickListener clickListener);
}
