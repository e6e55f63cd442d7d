package de.lorbevex.ekz.onleihe.util.list;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailState;

import java.lang.ref.WeakReference;

/**
 * Manages a {@link ActionMode} with or without an external {@link ActionMode.Callback
 * Callback}.
 * <p/>
 *
 * @param <T> The multiselect list item viewmodel to controll.
 */
public class ActionModeController<T extends ReservationEmailState> implements ActionMode.Callback {

    private final T model;
    private final Context mContext;
    private ActionMode actionMode;
    private WeakReference<ActionMode.Callback> delegateCallback;
    /**
     * The lambda only calls a static method and captures nothing, so it holds the controller only
     * through the argument WeakPropertyChangedCallback passes in.
     */
    private WeakPropertyChangedCallback propertyCallback = new WeakPropertyChangedCallback<ActionModeController, ReservationEmailState>(this,
            (controller, sender, propertyId) -> onPropertyChanged(controller, sender, propertyId));
    /**
     * Passed to model.setEditable when onDestroyActionMode() runs.
     */
    private boolean deletable;

    public ActionModeController(Context context, T model, WeakReference<ActionMode.Callback>
            callback) {

        mContext = context;
        this.model = model;
        delegateCallback = callback;
    }

    public void setDeletable(boolean deletable) {

        this.deletable = deletable;
    }

    /**
     * Order matters: actionMode must be set before updateTitle(), which dereferences it. Returns
     * true when no delegate is set or it has been collected; otherwise the delegate's result
     * decides.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
        actionMode = mode;
        // Registered here and removed in onDestroyActionMode(), so the title follows the model only between
        // onCreateActionMode() and onDestroyActionMode().
        model.addOnPropertyChangedCallback(propertyCallback);
        model.enterEditMode();
        updateTitle();
        if (delegateCallback != null) {
            ActionMode.Callback c = delegateCallback.get();
            return c == null || c.onCreateActionMode(mode, menu);
        } else {
            return true;
        }
    }

    /**
     * Returns false when there is no delegate or it has been collected.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        if (delegateCallback != null) {
            ActionMode.Callback c = delegateCallback.get();
            if (c != null) {
                return c.onPrepareActionMode(mode, menu);
            }
        }
        return false;
    }

    /**
     * The delete item is always handled here and never reaches the delegate. With a positive
     * selected count it calls deleteSelected; with a count of 0 or below it only shows a notice
     * dialog with the delete notice.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.delete) {
            if (model.getSelectedCount() > 0) {
                model.deleteSelected();
            } else {
                showConfirmDialog(mContext, mContext.getString(R.string.notice), model.getDeleteNotice());
            }
            return true;
        } else if (delegateCallback != null) {
            ActionMode.Callback c = delegateCallback.get();
            return c != null && c.onActionItemClicked(mode, item);
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        model.removeOnPropertyChangedCallback(propertyCallback);
        model.setEditable(deletable);
        if (delegateCallback != null) {
            ActionMode.Callback c = delegateCallback.get();
            if (c != null) {
                c.onDestroyActionMode(mode);
            }
        }
    }

    private void showConfirmDialog(Context context, CharSequence title, CharSequence message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        UiUtils.showDialog(dialogBuilder.create());
    }

    /**
     * Example: a selected count of 3 formats R.string.selected with 3; 0 or below sets an empty title.
     */
    private void updateTitle() {

        actionMode.setTitle(model.getSelectedCount() > 0 ? mContext.getString(R.string.selected, model.getSelectedCount()) : "");
    }

    private static void onPropertyChanged(ActionModeController controller,
                                          ReservationEmailState sender,
                                          int propertyId) {

        // BR.selectedCount is the data binding id of the property that affects the title
        if (propertyId == BR.selectedCount) {
            controller.updateTitle();
        }
    }
}
