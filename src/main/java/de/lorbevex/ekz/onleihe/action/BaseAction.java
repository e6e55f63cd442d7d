/*
 * Shared helpers for entry actions: finding a host activity, showing and dismissing a progress
 * dialog, checking that an entry belongs to the current library, and building success and error
 * dialogs. Subclasses call showProgress before starting work and dismissProgress when it ends, and
 * both use the tag from getProgressTag. ensureSameLibrary pairs isSameLibrary with
 * showErrorDialog, so a caller only has to stop when it returns false. The success dialog can
 * carry a second button that opens a search-results screen for a topic through DrawerActivity.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog.Builder;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest.TopicEnum;
import de.lorbevex.ekz.onleihe.exception.ErrorDetailException;
import de.lorbevex.ekz.onleihe.fragment.ProgressDialogFragment;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.ErrorHelper.ErrorContent;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;

import java.util.Collections;

public abstract class BaseAction implements EntryAction {

    protected FragmentActivity getHostActivity(Context context) {
        // A context that is not a FragmentActivity, such as an application context, falls back to
        // the frontmost activity from the activity provider, which may be null.
        return context instanceof FragmentActivity ? (FragmentActivity) context
                : OnleiheApplication.getActivityProvider(context).getFrontmostActivity();
    }

    /**
     * Needs no host activity: only the context and this class's tag are passed on.
     */
    protected final void dismissProgress(Context context) {
        ProgressDialogFragment.dismissByTag(context, getProgressTag());
    }

    protected final void showProgress(Context context) {
        FragmentActivity activity = getHostActivity(context);
        // Without a host activity no dialog is shown, but a later dismissProgress with the same
        // tag is still called by subclasses.
        if (activity != null) {
            ProgressDialogFragment
                    .show(activity.getSupportFragmentManager(), null, context.getText(
                            R.string.progress), getProgressTag());
        }
    }

    /**
     * There is one tag per concrete class, e.g.
     * "de.lorbevex.ekz.onleihe.action.WishlistAction$Progress", so show and dismiss refer to the
     * same dialog. Two instances of the same class share it.
     */
    protected String getProgressTag() {
        return getClass().getName() + "$Progress";
    }

    protected void showSuccessDialog(final Context context, CharSequence message,
            DialogInterface.OnClickListener onClickListener, CharSequence actionLabel,
            final TopicEnum topicEnum) {
        Builder builder = new Builder(context);
        builder.setTitle(R.string.success);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, onClickListener);
        // Both the label and the topic are needed for the second button; if either is null the
        // dialog offers only OK.
        if (actionLabel != null && topicEnum != null) {
            builder.setNegativeButton(actionLabel, (dialog, which) -> {
                Intent intent = new Intent(context, DrawerActivity.class);
                // The extras name the fragment class for DrawerActivity to show and the arguments
                // built for the given topic.
                intent.putExtra("fragmentClassName",
                        SearchResultsFragment.class.getName());
                intent.putExtra("fragmentArguments",
                        SearchResultsFragment.topicArguments(topicEnum));
                context.startActivity(intent);
                dialog.dismiss();
            });
        }
        UiUtils.showDialog(builder.create());
    }

    protected boolean ensureSameLibrary(Context context, MobileSearchEntry entry,
            CurrentLibrary library) {
        if (!isSameLibrary(entry, library)) {
            // The exception carries the entry's cid and lid next to the current library's cid and
            // lid.
            showErrorDialog(context, entry,
                    new ErrorDetailException(entry.cid, library.cid, entry.lid, library.lid));
            return false;
        }
        return true;
    }

    protected boolean isSameLibrary(MobileSearchEntry entry,
            CurrentLibrary library) {
        // A null cid or lid on the entry counts as a match, so an entry with cid null and lid "x"
        // matches any library whose lid is "x"; library must be non-null.
        return (entry.cid == null || entry.cid.equals(library.cid)) && (entry.lid == null ||
                entry.lid.equals(library.lid));
    }

    protected void showErrorDialog(Context context, MobileSearchEntry entry, Throwable error) {
        Builder builder = new Builder(context);
        ErrorContent errorContent = ErrorHelper
                .createErrorContent(context, error,
                        Collections.singletonMap("!book!", entry.title));
        builder.setTitle(errorContent.title);
        builder.setMessage(errorContent.message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
        });
        UiUtils.showDialog(builder.create());
    }
}
