/*
 * Declares the abstract data binding for a contact form layout. It holds the two text inputs, the
 * toolbar and two included child bindings, and leaves the two view-model setters to a subclass.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class ContactFormBinding extends ViewDataBinding {
    public final EditText nameInput;
    public final EditText mailInput;
    protected ThemeViewModel formData;
    public final DualButtonBinding placeholderBinding;
    protected ReservationEmailViewModel formState;
    public final AbstractPlayerControlsBinding dialogButtonsBinding;
    public final Toolbar toolbar;

    protected ContactFormBinding(Object bindingComponent, View root, int localFieldCount
            , EditText nameInput
            , EditText mailInput
            , DualButtonBinding placeholderBinding
            , AbstractPlayerControlsBinding dialogButtonsBinding
            , Toolbar toolbar
    ) {
        super(bindingComponent, root, localFieldCount);
        this.nameInput = nameInput;
        this.mailInput = mailInput;
        this.placeholderBinding = placeholderBinding;
        // Each included binding is registered as contained, so its rebind requests are forwarded
        // to this parent binding. The dialog buttons binding below gets the same step.
        setContainedBinding(this.placeholderBinding);
        this.dialogButtonsBinding = dialogButtonsBinding;
        setContainedBinding(this.dialogButtonsBinding);
        this.toolbar = toolbar;
    }

    public abstract void setFormData(ThemeViewModel formData);
    public abstract void setFormState(ReservationEmailViewModel formData);
}
