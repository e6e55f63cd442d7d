/*
 * Shows a contact form in a dialog, backed by a ContactViewModel built from the active account,
 * the stored current library and the book service. The view model reports property changes through
 * a weak callback to updateFormState. That method puts error texts on the fields after submission
 * and closes the dialog on certain status values. Lifecycle calls are forwarded to the view model,
 * and the spinner position becomes its media type index. When no current library is stored,
 * onCreate stops early and viewModel stays null; every later method that uses it checks for null
 * first.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.accounts.Account;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.MediaCategoryAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.EditFormBinding;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.ContactViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * The {@code ContactFormDialog} shows a contact form dialog.
 */
public class ContactFormDialog extends DialogFragment implements AdapterView.OnItemSelectedListener
{

    /**
     * Set in onCreateView and read by updateFormState to put error texts on the input fields.
     */
    private EditFormBinding binding;
    private ThemeViewModel sharedState;
    private ContactViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        // The services and view models below are created from the application context rather than
        // from the activity.
        Context context = getActivity().getApplicationContext();
        final LibraryAccounts libraryAccounts = LibraryAccounts.getInstance(context);
        CurrentLibrary library = PreferenceStore.create(context).getObject("currentLibrary", CurrentLibrary.class);
        // Without a stored library nothing is built, so the binding later receives a null form
        // view model.
        if (library == null) {
            return;
        }
        Account account = libraryAccounts.getActiveAccount();
        sharedState = ThemeViewModel.getInstance(context);
        viewModel = new ContactViewModel(context, libraryAccounts,
                ServiceLocator.getInstance(context).getBookService(),
                library, account);
        // A static method reference receives the dialog as its first argument, so the callback
        // captures no fragment itself; the wrapper supplies it on each call.
        viewModel.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, ContactFormDialog::updateFormState));
        // Only on recreation is the saved bundle passed to the view model's saveState.
        if (savedInstanceState != null) {
            viewModel.saveState(savedInstanceState);
        }
    }

    /**
     * Runs on every view model property change but reacts only to formChecked and status; other
     * property ids are ignored.
     */
    private static void updateFormState(ContactFormDialog form, Observable observable, int propertyId)
    {
        if (propertyId == BR.formChecked) {
            // An unsubmitted form shows no errors. Otherwise each field gets null, which clears
            // its error, when its check passes, or the matching message when it fails.
            if (form.viewModel.isSubmitted()) {
                form.binding.postalCodeInput.setError(form.viewModel.getHasUserName() ? null :
                        form.getString(R.string.contact_form_error_user_name));
                form.binding.passwordInput.setError(form.viewModel.getEmailValid() ? null :
                        form.getString(R.string.contact_form_error_email));
                form.binding.cityInput.setError(form.viewModel.getHasUserNumber() ? null :
                        form.getString(R.string.contact_form_error_user_number));
                form.binding.phoneInput.setError(form.viewModel.getHasText() ? null :
                        form.getString(R.string.contact_form_error_text));
            }
        } else if (propertyId == BR.status) {
            // Status 1 or 3 closes the dialog. dismissAllowingStateLoss lets the close happen even
            // when the change arrives after the state was saved.
            if (form.viewModel.getStatus() == 1 || form.viewModel.getStatus() == 3) {
                form.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_contact_form, container, false);
        binding.setViewModel(sharedState);
        // viewModel may be null here if onCreate returned early.
        binding.setFormViewModel(viewModel);
        // Spinner items come from MediaCategoryAdapter; the chosen position reaches the view model
        // through onItemSelected.
        binding.countrySpinner.setAdapter(new MediaCategoryAdapter(getContext()));
        binding.countrySpinner.setOnItemSelectedListener(this);
        return binding.getRoot();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (viewModel != null) {
            viewModel.start();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (viewModel != null) {
            viewModel.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (viewModel != null) {
            // The outgoing bundle is handed to the view model's restoreState.
            viewModel.restoreState(outState);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (viewModel != null) {
            // The raw spinner position is used as the index, so it must match the adapter's item
            // order.
            viewModel.setMediaTypeIndex(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // nothing to do here
    }

}
