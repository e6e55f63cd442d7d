/*
 * Abstract binding for a form of text inputs, a phone field, a country Spinner, a toolbar and two
 * included bindings, exposing each view as a public final field. Subclasses pass in the views from
 * their view mapping through the constructor. The theme view model and ContactViewModel come later
 * through the two abstract setters and are kept in protected fields.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.lorbevex.ekz.onleihe.viewmodel.ContactViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class EditFormBinding extends ViewDataBinding {

    public final TextInputEditText userIdInput;
    public final TextInputEditText passwordInput;
    public final TextInputEditText confirmPasswordInput;
    public final TextInputEditText emailInput;
    public final EditText phoneInput;
    public final TextInputEditText addressInput;
    public final TextInputEditText postalCodeInput;
    public final TextInputEditText cityInput;
    public final DualButtonBinding toolbarInclude;
    public final LinearLayout formContainer;
    public final AbstractPlayerControlsBinding fieldsInclude;
    public final Spinner countrySpinner;
    public final Toolbar toolbar;
    /**
     * Fields for the values given to setViewModel and setFormViewModel; both are null until a
     * subclass assigns them.
     */
    protected ThemeViewModel viewModel;
    protected ContactViewModel formViewModel;

    /**
     * Stores each view as given and hands localFieldCount to the superclass as the number of
     * observable slots.
     */
    protected EditFormBinding(Object bindingComponent, View view, int localFieldCount, TextInputEditText userIdInput, TextInputEditText passwordInput, TextInputEditText confirmPasswordInput, TextInputEditText emailInput, EditText phoneInput, TextInputEditText addressInput, TextInputEditText postalCodeInput, TextInputEditText cityInput, DualButtonBinding toolbarInclude, LinearLayout formContainer, AbstractPlayerControlsBinding fieldsInclude, Spinner countrySpinner, Toolbar toolbar) {
        super(bindingComponent, view, localFieldCount);
        this.userIdInput = userIdInput;
        this.passwordInput = passwordInput;
        this.confirmPasswordInput = confirmPasswordInput;
        this.emailInput = emailInput;
        this.phoneInput = phoneInput;
        this.addressInput = addressInput;
        this.postalCodeInput = postalCodeInput;
        this.cityInput = cityInput;
        this.toolbarInclude = toolbarInclude;
        // Both included bindings are registered as contained bindings right after they are stored;
        // the plain views need no such step.
        setContainedBinding(this.toolbarInclude);
        this.formContainer = formContainer;
        this.fieldsInclude = fieldsInclude;
        setContainedBinding(this.fieldsInclude);
        this.countrySpinner = countrySpinner;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);

    public abstract void setFormViewModel(ContactViewModel formViewModel);

}
