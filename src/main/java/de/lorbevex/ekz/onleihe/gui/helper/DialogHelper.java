/*
 * Shows either a filter dialog or a network-error dialog fragment through the activity's fragment
 * manager, picked by an integer id.
 */
package de.lorbevex.ekz.onleihe.gui.helper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import de.lorbevex.ekz.onleihe.gui.fragment.dialog.FilterDialog;
import de.lorbevex.ekz.onleihe.gui.fragment.dialog.NetworkErrorDialog;

/**
 * Helper class to show dialogs from various classes.
 *
 */
public class DialogHelper {

    /**
     * Ids accepted by showDialog; any other value shows nothing.
     */
    public static final int DIALOG_ID_FILTER = 0;
    public static final int DIALOG_ID_ERROR = 1;

    private String TAG = "DialogHelper";
    private Context ctx = null;
    private Activity activity = null;

    public DialogHelper(Context ctx, Activity activity) {
        this.ctx = ctx;
        this.activity = activity;
    }

    private void showDialog(int dialogId) {
        // Needs the activity passed to the constructor to be non-null.
        FragmentManager fragmentManager = activity.getFragmentManager();
        switch (dialogId) {
            case DIALOG_ID_FILTER:
                FilterDialog filterDialog = new FilterDialog();
                filterDialog.show(fragmentManager, "FilterDialog");
                break;
            case DIALOG_ID_ERROR:
                NetworkErrorDialog errorDialog = new NetworkErrorDialog();
                errorDialog.show(fragmentManager, "NetworkErrorDialog");
                break;
            default:
                break;
         }
    }
}
