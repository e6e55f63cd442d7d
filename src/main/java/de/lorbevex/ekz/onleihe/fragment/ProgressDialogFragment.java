/*
 * A non-cancelable, indeterminate progress dialog whose title and message come from its arguments.
 * Because it is identified by its fragment tag, code that holds no fragment reference can close it
 * through dismissByTag. That method first looks for the dialog in a reachable activity's fragment
 * manager. Otherwise it sends a local broadcast, and each live instance listens for a broadcast
 * carrying its own tag. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import de.lorbevex.ekz.onleihe.OnleiheApplication;

public class ProgressDialogFragment extends RetainedDialogFragment {

    /**
     * For example, the tag "sync" gives the action
     * "dismiss.de.lorbevex.ekz.onleihe.fragment.ProgressDialogFragment.sync".
     */
    private static final String DISMISS_ACTION_PREFIX =
            "dismiss." + ProgressDialogFragment.class.getName() + '.';

    private BroadcastReceiver dismissReceiver;

    /**
     * Returns the base type, but the instance is always a ProgressDialogFragment with "title" and
     * "message" set.
     */
    public static RetainedDialogFragment newInstance(final CharSequence title,
                                                     final CharSequence message) {
        Bundle args = new Bundle(2);
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The tag given here is the one that dismissByTag must later use.
     */
    public static RetainedDialogFragment show(final FragmentManager manager,
                                              final CharSequence title,
                                              final CharSequence message,
                                              final String tag) {
        RetainedDialogFragment dialog = newInstance(title, message);
        dialog.show(manager, tag);
        return dialog;
    }

    /**
     * Uses the context itself when it is a FragmentActivity, otherwise the application's frontmost
     * activity, which may be null.
     */
    private static FragmentActivity findActivity(final Context context) {
        if (context instanceof FragmentActivity) {
            return (FragmentActivity) context;
        } else {
            return OnleiheApplication.getActivityProvider(context)
                    .getFrontmostActivity();
        }
    }

    /**
     * The broadcast covers the cases that the direct lookup misses: there is no activity, or the
     * tag is not in that activity's fragment manager.
     */
    public static void dismissByTag(final Context context,
                                    final String tag) {
        FragmentActivity activity = findActivity(context);
        if (activity != null) {
            ProgressDialogFragment dismissed = dismissFragment(
                    activity.getSupportFragmentManager(),
                    tag);
            if (dismissed == null) {
                broadcastDismiss(context, tag);
            }
        } else {
            broadcastDismiss(context, tag);
        }
    }

    private static void broadcastDismiss(final Context context,
                                         final String tag) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(DISMISS_ACTION_PREFIX + tag));
    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity saved its state. The result
     * is null when the tag is missing or belongs to another fragment type.
     */
    private static ProgressDialogFragment dismissFragment(final FragmentManager manager,
                                                          final String tag) {
        Fragment existing = manager.findFragmentByTag(tag);
        if (existing instanceof ProgressDialogFragment) {
            final ProgressDialogFragment progressDialogFragment =
                    (ProgressDialogFragment) existing;
            progressDialogFragment.dismissAllowingStateLoss();
            return progressDialogFragment;
        }
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user cannot close the dialog with back or an outside touch; only code can dismiss
        // it.
        setCancelable(false);
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                dismissAllowingStateLoss();
            }
        };
        // The filter uses this instance's tag. A dialog shown without a tag gets the string "null"
        // appended and only hears dismissByTag calls whose tag is also null.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dismissReceiver,
                                                                          new IntentFilter(DISMISS_ACTION_PREFIX + getTag()));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        CharSequence title = null;
        CharSequence message = null;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getCharSequence("title", null);
            message = args.getCharSequence("message", null);
        }
        // Both the dialog and the fragment are made non-cancelable, so the dialog stays up until
        // it is dismissed by tag.
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, so a destroyed dialog no longer reacts
        // to dismiss broadcasts.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                dismissReceiver);
        super.onDestroy();
    }
}
