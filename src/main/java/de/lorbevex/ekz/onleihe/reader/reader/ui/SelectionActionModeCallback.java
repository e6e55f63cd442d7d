package de.lorbevex.ekz.onleihe.reader.reader.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;

/**
 * Action mode callback for text selection that reports item clicks and mode destruction to an
 * ActionModeListener.
 */
public class SelectionActionModeCallback extends ReaderActionModeCallback {

    private ReaderBase reader;
    private ActionModeListener listener;

    /**
     * The listener must not be null, since it is called without a check. pageLayout goes to the
     * superclass and may be null, as ReaderWebView passes.
     */
    public SelectionActionModeCallback(ActionModeListener listener, RMSDKPageLayout pageLayout) {
        super(pageLayout);
        this.listener = listener;
    }
    /**
     * Called to report a user click on an action button.
     *
     * @param mode The current ActionMode
     * @param item The item that was clicked
     * @return true if this callback handled the event, false if the standard MenuItem
     * invocation should continue.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        super.onActionItemClicked(mode, item);
        // The superclass result is discarded; the listener decides whether the click was handled.
        return listener.onActionItemSelected(item);
    }

    /**
     * Called when an action mode is about to be exited and destroyed.
     *
     * @param mode The current ActionMode being destroyed
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        listener.onActionModeDestroyed();
    }

    /**
     * Called when action mode is first created. The menu supplied will be used to
     * generate action buttons for the action mode.
     *
     * @param mode ActionMode being created
     * @param menu Menu used to populate action buttons
     * @return true if the action mode should be created, false if entering this
     * mode should be aborted.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Called to refresh the action mode's menu. The menu is cleared before the
     * superclass prepares it.
     *
     * @param mode ActionMode being prepared
     * @param menu Menu used to populate action buttons
     * @return true if the menu or action mode was updated, false otherwise.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        reader = ReaderMainActivity.getCurrentReader();
        // Clearing first stops items from piling up when the menu is prepared repeatedly. The
        // superclass then adds its own items, and false is returned regardless.
        menu.clear();
        super.onPrepareActionMode(mode, menu);
        return false;
    }

    public void setLayout(RMSDKPageLayout pageLayout) {
        // Replaces the layout given at construction in the inherited field.
        this.pageLayout = pageLayout;
    }

    public static interface ActionModeListener {
        boolean onActionItemSelected(MenuItem item);

        void onActionModeDestroyed();
    }
}
