/*
 * Download action for titles that cannot be downloaded: perform shows a message dialog with an OK
 * button that closes it.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

public class UnsupportedDownloadAction implements EntryAction {
    private final Context mContext;

    public UnsupportedDownloadAction(Context context) {
        this.mContext = context;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_download_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_arrow_down;
    }

    /**
     * Always returns false, because no download is started and only the message is shown.
     */
    @Override
    public boolean perform(final MobileSearchEntry entry, final EntryListener listener, final View view) {
        final Context context = view.getContext();
        UiUtils.showDialog(new AlertDialog.Builder(context)
                .setTitle(R.string.action_download_title)
                .setMessage(R.string.action_download_not_supported)
                .setPositiveButton(R.string.ok, UnsupportedDownloadAction::dismissDialog)
                .create());
        return false;
    }

    private static void dismissDialog(final DialogInterface di, final int i) {
        di.dismiss();
    }

}
