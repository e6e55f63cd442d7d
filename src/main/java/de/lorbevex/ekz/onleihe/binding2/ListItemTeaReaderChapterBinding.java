/*
 * Declares the chapter row's two text views and its three bound variables (theme, reader, chapter
 * item) for a concrete binding to fill in. The static inflate methods inflate
 * list_item_tea_reader_chapter through the data binding library and cast the result to this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.ChapterItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class ListItemTeaReaderChapterBinding extends ViewDataBinding {
    public final TextView pageText;

    public final TextView titleText;

    protected ThemeViewModel readerItem;

    protected TeaReader chapterViewModel;

    protected ChapterItem chapterItem;

    /**
     * localFieldCount tells the base class how many observer slots the concrete binding may
     * register.
     */
    protected ListItemTeaReaderChapterBinding(Object bindingComponent, View root, int localFieldCount,
                                              TextView pageText, TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.pageText = pageText;
        this.titleText = titleText;
    }

    public static ListItemTeaReaderChapterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemTeaReaderChapterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast depends on the layout producing a binding of this type.
        return (ListItemTeaReaderChapterBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_tea_reader_chapter, root, attachToRoot, bindingComponent);
    }
}
