/*
 * Declares the shared base for a reader overview layout binding. It keeps public references to the
 * container, title, page input field, body layout, dividers and the included slider binding, plus
 * protected slots for a ThemeViewModel and a TeaReader that subclasses fill through the two
 * abstract setters.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public abstract class EditorBaseBinding extends ViewDataBinding {

    public final LinearLayout container;
    public final TextView titleView;
    public final TextInputEditText inputField;
    public final LinearLayout bodyLayout;
    public final AbstractReaderSliderBinding overviewInclude;
    protected ThemeViewModel viewModel;
    protected TeaReader readerData;
    public final View topDivider;
    public final View bottomDivider;

    protected EditorBaseBinding(final Object _bindingComponent, final View _root,
                                final int _localFieldCount, final LinearLayout container,
                                final TextView titleView, final TextInputEditText inputField,
                                final LinearLayout bodyLayout,
                                final AbstractReaderSliderBinding overviewInclude,
                                final View topDivider, final View bottomDivider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.titleView = titleView;
        this.inputField = inputField;
        this.bodyLayout = bodyLayout;
        this.overviewInclude = overviewInclude;
        // Links the included slider binding to this one as its containing binding, right after the
        // field is assigned.
        setContainedBinding(this.overviewInclude);
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setReaderData(TeaReader readerData);

}
