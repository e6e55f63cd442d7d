/*
 * Abstract binding for a bookmark list row. It exposes the row's title and subtitle text views and
 * holds a BookmarkItem and a theme model as protected variables for a subclass to bind. The static
 * inflate methods build the list_item_tea_reader_bookmark layout through
 * ViewDataBinding.inflateInternal and cast the result to this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.view.View;

public abstract class TeaReaderBookmarkItemBinding extends android.databinding.ViewDataBinding {

    // views
    public final android.widget.TextView mSubtitleView;
    public final android.widget.TextView mTitleView;
    // variables
    protected de.lorbevex.ekz.onleihe.reader.items.BookmarkItem bookmarkItem;
    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel mInfo;

    protected TeaReaderBookmarkItemBinding(Object bindingComponent, View root, int localFieldCount, android.widget.TextView TitleView, android.widget.TextView SubtitleView) {
        super(bindingComponent, root, localFieldCount);
        this.mTitleView = TitleView;
        this.mSubtitleView = SubtitleView;
    }

    /**
     * Uses DataBindingUtil's default component and delegates to the four-argument overload.
     */
    public static de.lorbevex.ekz.onleihe.binding2.TeaReaderBookmarkItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated()
    public static de.lorbevex.ekz.onleihe.binding2.TeaReaderBookmarkItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast holds only if the layout's generated binding is this class or a subclass; any
        // other type throws ClassCastException.
        return (de.lorbevex.ekz.onleihe.binding2.TeaReaderBookmarkItemBinding)android.databinding.ViewDataBinding.inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_tea_reader_bookmark, root, attachToRoot, bindingComponent);
    }
}
