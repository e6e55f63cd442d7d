/*
 * Holds the note row's TextView plus the header and theme that NoteBinding reads when it binds. It
 * also provides static inflation of the note layout into its binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader;

public abstract class NoteBindingBase extends ViewDataBinding {
    public final TextView labelView;
    protected AnnotationChapterHeader noteItem;
    protected ThemeViewModel imageItem;

    protected NoteBindingBase(Object _bindingComponent, View _root, int _localFieldCount
            , TextView labelView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelView = labelView;
    }
    public static NoteBindingBase inflateNote(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Forwards to the four-argument overload using DataBindingUtil's default component.
        return inflateNote(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static NoteBindingBase inflateNote(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // Inflates R.layout.list_section_tea_reader_note through inflateInternal; the cast holds
        // only if that layout's binding extends this class.
        return (NoteBindingBase)ViewDataBinding.inflateInternal(
                inflater, R.layout.list_section_tea_reader_note, root, attachToRoot, bindingComponent);
    }
}
