/*
 * Dialog that lets the user submit an Adobe ID activation, backed by an AdobeIdItem built from the
 * application's reader in onCreate. onCreate must run before onCreateDialog so the item exists
 * when the content view is bound. The positive button is enabled only while the item reports
 * isRemembered; that state is checked in onStart and again on each change of the watched property.
 * Cancel reports onDismissed, submit starts onLoginClick, and a later login request from the item
 * dismisses the dialog and hands the fragment arguments to onActivated. Without a reader the item
 * stays null, the content logs an error, and the dialog dismisses itself when its view state is
 * restored.
 */
package de.lorbevex.ekz.onleihe.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.Observable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdDialogBinding;
import de.lorbevex.ekz.onleihe.fragment.RetainedStateFragment;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AdobeIdItem;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.AdobeIdListener;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.LoginItem;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.WebsiteListener;

public class AdobeActivationDialog extends DialogFragment {

    /**
     * Key for the retained child fragment that holds the listener.
     */
    private final static String stateKey = AdobeActivationDialog.class.getCanonicalName() + "$State";
    private static final String TAG = AdobeActivationDialog.class.getSimpleName();

    Listener listener;
    private LoginItem adobeActivation;
    ProgressDialog progressDialog;
    private ThemeViewModel settings;

    public static AdobeActivationDialog newInstance(Context ctx, Listener listener) {
        AdobeActivationDialog dialog = (AdobeActivationDialog) Fragment.instantiate(ctx, AdobeActivationDialog.class.getName());
        // Stored only on this instance; onCreate then passes it to the retained child fragment.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        UiUtils.applyDialogButtonColors((AlertDialog) getDialog());
        // Runs after the dialog exists, so the positive button can be found and its state set.
        updateSubmitButton();
        GoogleAnalyticsTracker.getInstance(getContext()).onEvent(new TrackingEvent(TrackingEvent.EventType.SHOW_DEVICE_ACTIVATION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        Context context = getContext();

        settings = ThemeViewModel.getInstance(context);
        // Takes the listener from the state of the child fragment that getOrCreate returns under
        // stateKey, and passes it the current listener.
        listener = (Listener) RetainedStateFragment.getOrCreate(getChildFragmentManager(), listener,
                                                                stateKey).getState();
        AdobeIdListener adobeIdListener = new AdobeIdListener() {
            @Override
            public void onLoginRequested() {
                if(listener != null) {
                    // Dismisses first, then passes the fragment arguments on to the listener.
                    dismiss();
                    listener.onActivated(arguments);
                }
            }

            @Override
            public void onErrorMessage(final String message) {
                // Posts to the main looper, so the error dialog is shown on the UI thread
                // whichever thread reported the error.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(() -> showError(context, message));
            }

            private void closeDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void showError(Context context, String message) {
                UiUtils.showDialog(new AlertDialog.Builder(context)
                        .setTitle(R.string.error_general_title)
                        .setMessage(ErrorHelper.localizeMessage(context, message))
                        .setPositiveButton(R.string.ok, (dialog, which) -> closeDialog(dialog, which))
                        .create());
            }

            @Override
            public void onStateChanged(boolean newState) {
                // Shows one cancellable progress dialog when busy starts and dismisses it when
                // busy ends; repeating the same state does nothing.
                if(progressDialog != null && ! newState) {
                    progressDialog.dismiss();
                    progressDialog = null;
                } else if(progressDialog == null && newState) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getText(R.string.adobe_activation_running));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                }
            }
        };
        WebsiteListener websiteListener = this::openUrl;
        ReaderFacade reader = OnleiheApplication.from(context).getReader();
        // With no reader, adobeActivation stays null and onViewStateRestored dismisses the dialog.
        if(reader == null) {
            return;
        }
        adobeActivation = new AdobeIdItem(context, reader, adobeIdListener, websiteListener);
        // binding property id whose changes refresh the submit button
        adobeActivation.addOnPropertyChangedCallback(
                new WeakPropertyChangedCallback<>(this, 157, AdobeActivationDialog::refreshOnChange));
    }

    private void openUrl(String url) {
        // Opens the URL in a Custom Tab with the theme's primary color as the toolbar color.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setToolbarColor(settings.primaryColor.get()).enableUrlBarHiding().build();
        Intent intent = customTabsIntent.intent;
        intent.setData(Uri.parse(url));
        try {
            ActivityCompat.startActivity(getActivity(), intent, customTabsIntent.startAnimationBundle);
        } catch(ActivityNotFoundException ignored) {
        }
    }

    private static void refreshOnChange(AdobeActivationDialog o, Observable observable, int propertyId) {
        o.updateSubmitButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        adobeActivation.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Closes the dialog when no listener was recovered or no item could be built.
        if(listener == null || adobeActivation == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogCustom)
                .setTitle(R.string.adobe_activation_title)
                .setNegativeButton(R.string.cancel, this::onCancelClicked)
                .setPositiveButton(R.string.my_account_overview_adobe_id_submit_button, this::onSubmitClicked)
                .setView(createContentView(activity.getLayoutInflater(), null));
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if(window != null) {
            // adjust resize, keyboard state unchanged
            window.setSoftInputMode(17);
        }
        return dialog;
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        // Does nothing when there is no listener, so the dialog then stays open.
        if(listener != null) {
            dismiss();
            listener.onDismissed();
        }
    }

    private void onSubmitClicked(DialogInterface dialog, int which) {
        if(listener != null) {
            dismiss();
            // The item is still triggered after the dismiss; its callbacks report progress, errors
            // and the login request.
            adobeActivation.onLoginClick(null);
        }
    }

    private View createContentView(LayoutInflater inflater, ViewGroup container) {
        AdobeIdDialogBinding binder = AdobeIdDialogBinding.inflate(inflater, container, false);
        // With no item the layout is inflated unbound, and the submit button stays disabled.
        if(adobeActivation != null) {
            binder.setRegistrationHandler(adobeActivation);
            binder.setViewModel(settings);
        } else {
            Log.e(TAG, "Adobe Section not found.");
        }
        return binder.getRoot();
    }

    void updateSubmitButton() {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Does nothing before the dialog or its positive button exists; a null item leaves the
        // button disabled.
        if(dialog != null) {
            Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(submitButton != null) {
                submitButton.setEnabled(adobeActivation != null && adobeActivation.isRemembered());
            }
        }
    }

    public interface Listener {

        void onDismissed();

        void onActivated(Bundle parameters);

    }
}
