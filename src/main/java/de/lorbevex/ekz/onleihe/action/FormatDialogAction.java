/*
 * Base for actions that open AdobeActivationDialog with the library's cid and lid, the entry, and
 * an optional download format as arguments. This class registers itself as the dialog's listener,
 * so subclasses supply its callbacks.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import de.lorbevex.ekz.onleihe.dialog.AdobeActivationDialog;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;

abstract class FormatDialogAction extends BaseAction implements AdobeActivationDialog.Listener {

    private static final String TAG = "a";
    protected final ReaderProvider progressHelper;
    protected final Context mContext;
    protected final PreferenceStore mStorageUtil;

    FormatDialogAction(Context context, PreferenceStore storageUtil, ReaderProvider progressHelper) {
        this.progressHelper = progressHelper;
        this.mContext = context;
        this.mStorageUtil = storageUtil;
    }

    void showFormatDialog(CurrentLibrary library, MobileSearchEntry entry,
            DownloadFormat format) {
        // If the context does not lead to a FragmentActivity, no dialog is shown and nothing
        // signals it.
        FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
        if (activity != null) {
            Bundle args = new Bundle();
            args.putString("cid", library.cid);
            args.putString("lid", library.lid);
            args.putParcelable("entry", entry);
            // A null format leaves out both format keys; a non-null format must have a non-null
            // type.
            if (format != null) {
                args.putString("downloadFormatId", format.id);
                args.putString("downloadFormatType", format.type.id);
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            final AdobeActivationDialog dialog = AdobeActivationDialog.newInstance(activity, this);
            dialog.setArguments(args);
            // Every instance shows its dialog under the same tag "a".
            dialog.show(fm, TAG);
        }
    }
}
