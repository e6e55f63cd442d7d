/*
 * Opens the reservation dialog so an existing reservation of a title can be edited. perform reads
 * the current library from the preference store and checks it against the entry with
 * ensureSameLibrary. It then finds a FragmentActivity for mContext and shows a
 * ReservationDialogFragment set up through its argument bundle. The result arrives later through
 * the dialog's listener, which passes it on to the EntryListener.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.fragment.ReservationDialogFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;

public class EditReservationAction extends BaseAction implements EntryAction {

    private final Context mContext;
    private final PreferenceStore mStorageUtil;

    public EditReservationAction(Context context, PreferenceStore utilsBase) {
        this.mContext = context;
        this.mStorageUtil = utilsBase;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_edit_reservation_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_bell;
    }

    @Override
    public boolean perform(final MobileSearchEntry entry,
                           final EntryListener listener, View view) {
        CurrentLibrary currentLibrary = mStorageUtil
        .getObject("currentLibrary", CurrentLibrary.class);
        // Returning false at any of these checks means no dialog is shown and no listener callback
        // will follow.
        if (currentLibrary == null) return false;
        if (!ensureSameLibrary(view.getContext(), entry, currentLibrary))
            return false;
        FragmentActivity activity = UiUtils.getFragmentActivity(mContext);

        if (activity == null) {
            return false;
        }
        final ReservationDialogFragment dialog = new ReservationDialogFragment();
        // Success reports the entry as updated before ending the loading state. Cancel dismisses
        // the dialog itself and only ends the loading state, so the entry is left unchanged.
        dialog.setResultListener(new ReservationDialogFragment.ReservationResultListener() {

            @Override
            public void onSuccess() {
                listener.onEntryUpdated(entry);
                listener.onLoadFinished();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                listener.onLoadFinished();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("did",
                entry.documentId);
        bundle.putString("title",
                entry.title);
        // These flags open the dialog in edit mode without the pause option. Auto lending is
        // preselected only when the entry has a status whose automaticLending is true, so a null
        // status gives false.
        bundle.putBoolean("newReservation",
                false);
        bundle.putBoolean("pauseOption", false);
        bundle.putBoolean("autoLendOption",
                entry.status != null
                        && entry.status.automaticLending.booleanValue());
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(),
                ReservationDialogFragment.class.getSimpleName());

        // True only means the dialog was shown; the outcome arrives asynchronously through the
        // result listener.
        return true;
    }
}
