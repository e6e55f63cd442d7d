/*
 * Acts only on entries that already have a lending id: after reading the current library and
 * checking that the entry belongs to it, it asks the user to confirm, then cancels queued media
 * operations for that lending and deletes its audio file. perform returns true only when that
 * confirmation dialog is shown. It returns false when no library is stored, the entry has no
 * lending, or the libraries differ, in which case BaseAction has already shown an error dialog.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AudioStorage;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

public class DownloadAction extends BaseAction implements EntryAction {

    private static final String TAG = "d";
    private final Context mContext;
    private final PreferenceStore mStorageUtil;

    public DownloadAction(Context context, PreferenceStore storageUtil) {
        this.mContext = context;
        this.mStorageUtil = storageUtil;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_download_title);
    }

    @Override
    public boolean perform(final MobileSearchEntry entry, EntryListener listener, View anchor) {
        // The current library is read from the store on every call under the "currentLibrary" key.
        CurrentLibrary library = mStorageUtil
                .getObject("currentLibrary", CurrentLibrary.class);
        if (library == null) {
            return false;
        }
        // A null entry, status or lending id leads to no dialog and a false result.
        if (entry != null && entry.status != null && entry.status.lendingId != null) {
            if (!ensureSameLibrary(anchor.getContext(), entry, library)) {
                return false;
            }
            // expandTemplate puts the entry title in place of the template's first placeholder.
            final CharSequence message =
                    TextUtils.expandTemplate(mContext.getText(R.string.action_audio_download_cancel),
                            entry.title);
            UiUtils.showDialog(new Builder(anchor.getContext())
                    .setTitle(mContext.getString(R.string.action_audio_download_cancel_title))
                    .setMessage(
                            message)
                    .setNegativeButton(R.string.no,
                            (dialog, which) -> {
                                dialog.dismiss();
                            })
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                        // A non-null but empty lending id still shows the dialog, yet Yes then
                        // does no cleanup.
                        if (!TextUtils.isEmpty(entry.status.lendingId)) {
                            // Queued operations for the lending are cancelled before its audio
                            // file is deleted.
                            MediaOperationQueue.getInstance(mContext)
                                    .cancelByLending(entry.status.lendingId);
                            AudioStorage.deleteAudioFile(mContext,
                                    entry.status.lendingId);
                        }
                    })
                    .create());
                    // True means the confirmation was shown, not that anything was cancelled or
                    // deleted.
                    return true;
        }
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_arrow_down;
    }

}
