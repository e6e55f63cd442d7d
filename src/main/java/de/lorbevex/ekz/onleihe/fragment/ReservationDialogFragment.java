/*
 * Shows a reservation dialog for one document and keeps its view model and result listener alive
 * across configuration changes. On first creation the view model is built from the arguments
 * (document id, title and three option flags), services from the service locator and the active
 * library account. After recreation both objects are taken from a retained child fragment that
 * onSaveInstanceState filled. The view model reports back through a weakly referenced listener for
 * success or cancel, and through property changes, where askForDelete opens a confirmation dialog.
 * On success the dialog hides and offers a plain close or a jump to the reserved media list.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.api.DummyService;
import de.lorbevex.ekz.onleihe.backend.api.ReservationService;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.ReservationDialogBinding;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.lang.ref.WeakReference;

public class ReservationDialogFragment extends DialogFragment {

    /**
     * Tag of the retained ReservationStateFragment in the child fragment manager; the same tag is
     * used when saving and when looking it up after recreation.
     */
    private static final String stateTag = ReservationStateFragment.class.getCanonicalName();
    private ThemeViewModel settings;
    private ReservationViewModel presenter;
    /**
     * Kept as a field because the view model only receives a WeakReference to it; without this
     * strong reference the listener could be collected and success or cancel would no longer
     * arrive.
     */
    private ReservationViewModel.ReservationListener presenterListener;

    ReservationResultListener resultListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog_FixedSize);
        this.settings = ThemeViewModel.getInstance(getContext());
        // After recreation the state fragment is expected to exist, because onSaveInstanceState
        // adds it with commitNow before the state is written; its fields hand over the live view
        // model and listener.
        if (savedInstanceState != null) {
            ReservationStateFragment stateFragment =
                    (ReservationStateFragment) getChildFragmentManager().findFragmentByTag(stateTag);
            presenter = stateFragment.presenter;
            resultListener = stateFragment.resultListener;
        }
        // Arguments must be set on first creation, because presenter is used below without a null
        // check.
        if (presenter == null && getArguments() != null) {
            Context appContext = getActivity().getApplicationContext();
            DummyService sess_service =
                    ServiceLocator.getInstance(appContext).getSessionService();
            UserService user_service =
                    ServiceLocator.getInstance(appContext).getUserService();
            ReservationService reservation_service =
                    ServiceLocator.getInstance(appContext).getProfileService();
            LibraryAccounts accounts = LibraryAccounts.getInstance(appContext);
            Account curAccount = accounts.getActiveAccount();
            String documentId = getArguments().getString("did");
            String title = getArguments().getString("title");
            boolean newReservation = getArguments().getBoolean("newReservation");
            boolean pauseOption = getArguments().getBoolean("pauseOption");
            boolean autoLendOption = getArguments().getBoolean("autoLendOption");
            presenter = new ReservationViewModel(appContext,
                                sess_service, user_service, reservation_service,
                                accounts, curAccount, documentId, title, newReservation, pauseOption, autoLendOption
            );
            // start() runs only for a newly built view model, not for one taken over from the
            // state fragment.
            presenter.start();
        }
        // Each property change reaches the static showDeleteDialog with this fragment, the view
        // model and the property id, so no lambda here captures the fragment.
        presenter.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, ReservationDialogFragment::showDeleteDialog));
        this.presenterListener = new ReservationViewModel.ReservationListener() {
            @Override
            public void showMessage(CharSequence title) {
                ReservationDialogFragment.this.showSuccess(title);
                if (ReservationDialogFragment.this.resultListener!=null) {
                    ReservationDialogFragment.this.resultListener.onSuccess();
                }
            }

            @Override
            public void onCancel() {
                if (ReservationDialogFragment.this.resultListener!=null) {
                    ReservationDialogFragment.this.resultListener.onCancel();
                }
            }
        };
        presenter.setListener(new WeakReference<>(presenterListener));
    }

    /**
     * Returns early once the fragment is detached, because the AlertDialog builder needs a
     * context; property ids other than askForDelete are ignored.
     */
    private static void showDeleteDialog(ReservationDialogFragment dialog, ReservationViewModel presenter, int propertyId) {
        if (dialog.getContext() == null) {
            return;
        }
        // property id that asks to confirm deleting the reservation
        if (propertyId == BR.askForDelete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
            builder.setMessage(R.string.reservation_delete_question);
            builder.setNegativeButton(R.string.cancel, (d, which) -> ReservationDialogFragment.dismissDialog(d, which));
            // The view model's delete() runs only from the positive button, before the
            // confirmation dialog is dismissed.
            builder.setPositiveButton(R.string.delete, (d, which) -> ReservationDialogFragment.confirmDelete(presenter, d, which));
            UiUtils.showDialog(builder.create());
        }
    }

    private static void dismissDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    private static void confirmDelete(ReservationViewModel fragment, DialogInterface d, int which) {
        fragment.delete();
        d.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReservationDialogBinding dialogBinding =
                ReservationDialogBinding.inflate(inflater, container, false);
        dialogBinding.setBaseViewModel(this.settings);
        // Binds the same view model instance that onCreate obtained, so a recreated view shows the
        // retained state.
        dialogBinding.setReservationViewModel(presenter);
        return dialogBinding.getRoot();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Resizes the layout so the keyboard does not cover the dialog's content, and keeps
            // the soft keyboard hidden when the window gets focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reuses the state fragment if present; otherwise it is added with commitNow so it exists
        // synchronously, before the fragment state is saved, and onCreate can find it after
        // recreation.
        ReservationStateFragment stateFragment =
                (ReservationStateFragment) getChildFragmentManager().findFragmentByTag(stateTag);
        if (stateFragment == null) {
            stateFragment = new ReservationStateFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(stateFragment, stateTag)
                    .commitNow();
        }
        stateFragment.presenter = presenter;
        stateFragment.resultListener = resultListener;
        super.onSaveInstanceState(outState);
    }

    /**
     * A null listener is allowed, since both places that call it check for null first.
     */
    public void setResultListener(ReservationResultListener resultListener) {
        this.resultListener = resultListener;
    }

    void showSuccess(CharSequence title) {
        // hide() rather than dismiss() keeps this fragment attached while the message shows, so
        // the message buttons can still call dismiss(); without a context no message is shown.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.hide();
        }
        Context context = getContext();
        if (context == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(title);
        builder.setNegativeButton(R.string.reservation_to_my_media, (d, which) -> openMyMedia(context, d, which));
        builder.setPositiveButton(R.string.ok, (d, which) -> closeDialog(d, which));
        UiUtils.showDialog(builder.create());
    }

    private void openMyMedia(Context context, DialogInterface d, int which) {
        // Opens the drawer activity with the results fragment's class name and Reserved-topic
        // arguments as extras, then closes both this fragment and the message dialog.
        Intent activityIntent = new Intent(getContext(), DrawerActivity.class);
        activityIntent.putExtra("fragmentClassName",
                SearchResultsFragment.class.getName());
        activityIntent.putExtra("fragmentArguments",
                SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.Reserved));
        context.startActivity(activityIntent);
        dismiss();
        d.dismiss();
    }

    private void closeDialog(DialogInterface d, int which) {
        dismiss();
        d.dismiss();
    }

    /**
     * Callback for the fragment's owner: onSuccess fires after the success message is shown,
     * onCancel when the view model reports cancellation.
     */
    public interface ReservationResultListener {
        void onCancel();
        void onSuccess();
    }


    /**
     * Child fragment kept across configuration changes by setRetainInstance; its public fields
     * carry object references that cannot be put into a Bundle.
     */
    public static class ReservationStateFragment extends Fragment {

        public ReservationViewModel presenter;
        public ReservationResultListener resultListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
