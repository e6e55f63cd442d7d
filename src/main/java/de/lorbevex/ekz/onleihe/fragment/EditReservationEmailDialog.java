/*
 * Dialog for editing the reservation e-mail of one account, which the caller passes in the
 * "account" argument. It builds a ReservationEmailViewModel and watches its status field. On
 * status 1 it stores the pending e-mail as the account's individual user name and reports
 * RESULT_OK to the target fragment. On status 3 it reports RESULT_CANCELED. Both cases then close
 * the dialog, and start, pause and state saving are forwarded to the view model.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.ContactFormBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class EditReservationEmailDialog extends DialogFragment
{

    private ThemeViewModel sharedState;
    private ReservationEmailViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        Context context = getActivity().getApplicationContext();
        final LibraryAccounts libraryAccounts = LibraryAccounts.getInstance(context);

        final Account account;

        if (getArguments() != null) {
            // Without an "account" argument the dialog closes at once and viewModel stays null;
            // the null checks in the later lifecycle methods cover that.
            account = getArguments().getParcelable("account");
        } else {
            account = null;
        }
        if (account == null) {
            dismiss();
            return;
        }
        sharedState = ThemeViewModel.getInstance(context);
        viewModel = new ReservationEmailViewModel(context,
                ServiceLocator.getInstance(context).getUserService(),
                libraryAccounts, account);
        // The lambda captures the libraryAccounts and account locals, so onStateChanged can update
        // the account without keeping either in a field.
        viewModel.status.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this,
                (dialog, observable, propertyId) -> onStateChanged(libraryAccounts, account, dialog, observable,
                        propertyId)));
        if (savedInstanceState != null) {
            viewModel.saveState(savedInstanceState);
        }
    }

    private void onStateChanged(LibraryAccounts libraryAccounts, Account account, EditReservationEmailDialog dialog,
            Observable observable, int propertyId)
    {
        // Evaluated on every status change; any value other than 1 or 3 leaves the dialog open.
        if (dialog.viewModel.status.get() == 1) {
            // The e-mail is saved on the account before the target fragment is told of success.
            libraryAccounts.setIndividualUsername(account, viewModel.getPendingEmail());
            // Needs a target fragment set by the caller; the caller's request code is passed back
            // unchanged.
            dialog.getTargetFragment()
                    .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            dialog.dismissAllowingStateLoss();
        } else if (dialog.viewModel.status.get() == 3) {
            dialog.getTargetFragment()
                    .onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ContactFormBinding binding = DataBindingUtil
                .inflate(inflater, R.layout.dialog_edit_reservation_email, container, false);
        binding.setFormData(sharedState);
        // viewModel is non-null here unless onCreate dismissed the dialog for a missing account.
        binding.setFormState(viewModel);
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

}
