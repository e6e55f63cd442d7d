/*
 * Binding adapters for a CheckedTextView. Checked-state writes are skipped when the value already
 * matches. Clicks can optionally toggle the view and report the change back to data binding.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.view.View;
import android.widget.CheckedTextView;

public class CheckedTextBindings {

    public static void setChecked(CheckedTextView view, boolean checked) {
        // Comparing first leaves the view untouched when the bound value merely echoes the current
        // state.
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }

    public static void setOnClickListener(CheckedTextView view, final View.OnClickListener onClick,
                                          final android.databinding.InverseBindingListener notify) {
        if (notify == null) {
            view.setOnClickListener(onClick);
        } else {
            // With a notifier present, each click toggles the view, runs the caller's listener if
            // one was given, and then notifies.
            view.setOnClickListener(v -> handleToggleClick(onClick, notify, v));
        }
    }

    private static void handleToggleClick(View.OnClickListener onClick, android.databinding.InverseBindingListener notify, View v) {
        ((CheckedTextView) v).toggle();
        if (onClick != null) {
            onClick.onClick(v);
        }
        // Notifying last lets data binding read the already-toggled state.
        notify.onChange();
    }
}
