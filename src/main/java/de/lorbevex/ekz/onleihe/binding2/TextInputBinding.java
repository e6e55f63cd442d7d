/*
 * Abstract base binding for a layout with two text inputs. It stores both fields from the subclass
 * constructor and leaves the protected theme model field for subclasses to set and read when
 * binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.view.View;

public abstract class TextInputBinding
        extends ViewDataBinding {

    public final TextInputEditText firstInput;

    protected de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel item;

    public final TextInputEditText secondInput;

    protected TextInputBinding(final Object bindingComponent, final View root,
                               final int localFieldCount,
                               final TextInputEditText firstInput,
                               final TextInputEditText secondInput) {
        super(bindingComponent, root, localFieldCount);
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

}
