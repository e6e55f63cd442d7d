/*
 * Holds the bookmark row's TextView and the two variables that the concrete binding reads in
 * executeBindings. It also offers static inflation of the bookmark layout into a ready binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader;

public abstract class BookmarkBindingBase extends ViewDataBinding {
    public final TextView labelView;
    protected BookmarkChapterHeader labelItem;
    protected ThemeViewModel imageItem;

    protected BookmarkBindingBase(Object _bindingComponent, View _root, int _localFieldCount
            , TextView labelView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelView = labelView;
    }
    public static BookmarkBindingBase inflateBookmark(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument overload, passing DataBindingUtil's default component.
        return inflateBookmark(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static BookmarkBindingBase inflateBookmark(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // inflateInternal inflates R.layout.list_section_tea_reader_bookmark and returns its
        // binding; the cast requires that layout's binding to extend this class.
        return (BookmarkBindingBase)ViewDataBinding.inflateInternal(
                inflater, R.layout.list_section_tea_reader_bookmark, root, attachToRoot, bindingComponent);
    }
}
