/*
 * Shows the terms and privacy agreement in an AlertDialog and passes its outcome to the host
 * activity. PrivacyTermsViewModel gets the error code from the arguments, the loan service and the
 * preferences, and it reports back through the Listener this fragment implements, held by weak
 * reference. onStart replaces the button handlers and binds the accept button's enabled state to
 * the view model's canSubmit. onCancel and onSuccess go straight to the activity when it
 * implements the same Listener.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.binding2.PrivacyAgreementDialogBinding;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.InfoPageViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.PrivacyTermsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.lang.ref.WeakReference;

public class TermsDialogFragment extends DialogFragment implements PrivacyTermsViewModel.Listener {

    private PrivacyTermsViewModel presenter;

    /**
     * The callback registered in onStart, kept so the next onStart can remove it before adding a
     * new one.
     */
    private WeakPropertyChangedCallback acceptCallback;

    public static TermsDialogFragment newInstance(Context context, int errorCode) {
        Bundle args = new Bundle(1);
        args.putInt("errorCode", errorCode);
        // Fragment.instantiate creates the instance with the errorCode argument that onCreate
        // reads back.
        return (TermsDialogFragment) Fragment.instantiate(context, TermsDialogFragment.class.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the error code defaults to 0.
        int errorCode = args != null
                ? args.getInt("errorCode")
                : 0;
        presenter = new PrivacyTermsViewModel(getContext(), errorCode, ServiceLocator.getInstance(getContext()).getLoanService(), PreferenceStore.create(getContext()));
        // The view model reaches this fragment only through a weak reference.
        presenter.setListener(new WeakReference<>(this));
        if (savedInstanceState != null) {
            presenter.saveState(savedInstanceState);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PrivacyAgreementDialogBinding binding = PrivacyAgreementDialogBinding.inflate(LayoutInflater.from(getContext()), null, false);
        binding.setBaseViewModel(ThemeViewModel.getInstance(getContext()));
        binding.setPrivacyViewModel(presenter);
        binding.setPrivacyClickListener(this::onTermsInfoClick);
        binding.setTermsClickListener(this::onPrivacyInfoClick);
        // The positive button gets a null listener here; onStart installs the real one on the
        // created button.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_FixedSize)
                .setTitle(R.string.terms_and_privacy_agreement_title)
                .setView(binding.getRoot())
                .setPositiveButton(R.string.terms_and_privacy_agreement_accept, null)
                .setNegativeButton(R.string.cancel, this::onCancelClicked)
                .create();
        binding.executePendingBindings();
        return dialog;
    }

    private void onTermsInfoClick(View v) {
        showInfoDetails(presenter.getPrivacyItem());
    }

    private void onPrivacyInfoClick(View v) {
        showInfoDetails(presenter.getTermsItem());
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        onCancel();
    }

    private void showInfoDetails(InfoPageViewModel item) {
        InfoDialogFragment details = InfoDialogFragment.newInstance(getContext(), item);
        details.setShowsDialog(true);
        // The details dialog is added as a child fragment, so it lives inside this dialog
        // fragment's own fragment manager.
        details.show(getChildFragmentManager(), "infoDetails");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.restoreState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // When the dialog is cancelled, for example by the back key, the view model is told before
        // the default handling runs.
        presenter.cancel();
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.start();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Listeners set directly on the buttons take over from the AlertDialog's own click
        // handling, so accept runs submit without closing the dialog, and the negative button
        // calls cancel instead of the builder's listener.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(this::onNegativeClick);
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        accept.setOnClickListener(this::onPositiveClick);
        // The callback holds the button weakly and, on each acceptButtonEnabled change, sets the
        // button's enabled state from canSubmit.
        WeakPropertyChangedCallback callback = new WeakPropertyChangedCallback<>(accept,
                BR.acceptButtonEnabled,
                TermsDialogFragment::updateAcceptButton);
        // onStart runs on every start, so the previous callback is removed first and only one
        // stays registered.
        if (acceptCallback != null) {
            presenter.removeOnPropertyChangedCallback(acceptCallback);
        }
        acceptCallback = callback;
        presenter.addOnPropertyChangedCallback(callback);
        UiUtils.applyDialogButtonColors(dialog);
        if (dialog.getWindow() != null) {
            // The keyboard stays hidden when the dialog opens.
            dialog.getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void onNegativeClick(View view) {
        presenter.cancel();
    }

    private void onPositiveClick(View view) {
        presenter.submit();
    }

    private static void updateAcceptButton(Button button, PrivacyTermsViewModel viewModel, int property) {
        button.setEnabled(viewModel.canSubmit());
    }

    @Override
    public void onCancel() {
        // If the host activity does not implement the Listener, the cancel is dropped; onSuccess
        // below follows the same rule.
        FragmentActivity activity = getActivity();
        if (activity instanceof PrivacyTermsViewModel.Listener) {
            ((PrivacyTermsViewModel.Listener) activity).onCancel();
        }
    }

    @Override
    public void onSuccess() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PrivacyTermsViewModel.Listener) {
            ((PrivacyTermsViewModel.Listener) activity).onSuccess();
        }
    }
}
