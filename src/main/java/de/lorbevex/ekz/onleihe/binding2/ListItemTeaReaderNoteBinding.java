/*
 * Declares the note row's three text views (title, body, page) and its two bound variables, a
 * ThemeViewModel and an AnnotationItem, for a concrete binding to fill in. The static inflate
 * methods inflate list_item_tea_reader_note through the data binding library and cast the result
 * to this type.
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
import de.lorbevex.ekz.onleihe.reader.items.AnnotationItem;

public abstract class ListItemTeaReaderNoteBinding extends ViewDataBinding {
    public final TextView titleText;
    public final TextView bodyText;
    public final TextView pageText;

    protected ThemeViewModel readerItem;
    protected AnnotationItem noteItem;

    /**
     * localFieldCount tells the base class how many observer slots the concrete binding may
     * register.
     */
    protected ListItemTeaReaderNoteBinding(Object bindingComponent, View root, int localFieldCount,
                                           TextView titleText, TextView bodyText, TextView pageText) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.bodyText = bodyText;
        this.pageText = pageText;
    }

    public static ListItemTeaReaderNoteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemTeaReaderNoteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The cast depends on the layout producing a binding of this type.
        return (ListItemTeaReaderNoteBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_tea_reader_note, root, attachToRoot, bindingComponent);
    }
}
