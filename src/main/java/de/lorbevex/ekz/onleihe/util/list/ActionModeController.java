package de.lorbevex.ekz.onleihe.util.list;

import android.content.Context;
import android.support.v7.app.d;
import android.view.Menu;
import android.view.MenuItem;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailState;

import java.lang.ref.WeakReference;

/**
 * Manages a {@link android.support.v7.view.b_2 ActionMode} with or without an external {@link android.support.v7.view.b_2.a_2
 * Callback}.
 * <p/>
 *
 * @param <T> The multiselect list item viewmodel to controll.
 */
public class ActionModeController<T extends ReservationEmailState> implements android.support.v7.view.b_2.a_2 {

    private final T model;
    private final Context mContext;
    private android.support.v7.view.b_2 actionMode;
    private WeakReference<android.support.v7.view.b_2.a_2> delegateCallback;
    /**
     * The lambda only calls a static method and captures nothing, so it holds the controller only
     * through the argument WeakPropertyChangedCallback passes in.
     */
    private WeakPropertyChangedCallback propertyCallback = new WeakPropertyChangedCallback<>(this,
            (controller, sender, propertyId) -> onPropertyChanged(controller, sender, propertyId));
    /**
     * Passed to model.setEditable when c() runs.
     */
    private boolean deletable;

    public ActionModeController(Context context, T model, WeakReference<android.support.v7.view.b_2.a_2>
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
    public boolean a(android.support.v7.view.b_2 mode, Menu menu) {

        mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
        actionMode = mode;
        // Registered here and removed in c(), so the title follows the model only between a() and
        // c().
        model.addOnPropertyChangedCallback(propertyCallback);
        model.hasError();
        updateTitle();
        if (delegateCallback != null) {
            android.support.v7.view.b_2.a_2 c = delegateCallback.get();
            return c == null || c.a(mode, menu);
        } else {
            return true;
        }
    }

    /**
     * Returns false when there is no delegate or it has been collected.
     */
    @Override
    public boolean b(android.support.v7.view.b_2 mode, Menu menu) {

        if (delegateCallback != null) {
            android.support.v7.view.b_2.a_2 c = delegateCallback.get();
            if (c != null) {
                return c.b(mode, menu);
            }
        }
        return false;
    }

    /**
     * The delete item is always handled here and never reaches the delegate. With a positive
     * status it calls clearError; with status 0 or below it only shows a notice dialog with the
     * email text.
     */
    @Override
    public boolean a(android.support.v7.view.b_2 mode, MenuItem item) {

        if (item.getItemId() == R.id.delete) {
            if (model.getStatus() > 0) {
                model.clearError();
            } else {
                showConfirmDialog(mContext, mContext.getString(R.string.notice), model.getEmailText());
            }
            return true;
        } else if (delegateCallback != null) {
            android.support.v7.view.b_2.a_2 c = delegateCallback.get();
            return c != null && c.a(mode, item);
        } else {
            return false;
        }
    }

    @Override
    public void c(android.support.v7.view.b_2 mode) {

        model.removeOnPropertyChangedCallback(propertyCallback);
        model.setEditable(deletable);
        if (delegateCallback != null) {
            android.support.v7.view.b_2.a_2 c = delegateCallback.get();
            if (c != null) {
                c.c(mode);
            }
        }
    }

    private void showConfirmDialog(Context context, CharSequence title, CharSequence message) {

        d.a_2 dialogBuilder = new d.a_2(context);
        dialogBuilder.p(title);
        dialogBuilder.q(message);
        dialogBuilder.a(R.string.ok, null);
        UiUtils.showDialog(dialogBuilder.jb());
    }

    /**
     * Example: status 3 formats R.string.selected with 3; status 0 or below sets an empty title.
     */
    private void updateTitle() {

        actionMode.setTitle(model.getStatus() > 0 ? mContext.getString(R.string.selected, model.getStatus()) : "");
    }

    private static void onPropertyChanged(ActionModeController controller,
                                          ReservationEmailState sender,
                                          int propertyId) {

        // 55 is the data binding id of the property that affects the title
        if (propertyId == 55) {
            controller.updateTitle();
        }
    }
}
