/*
 * Forwards editor actions from a TextView to an EditorActionHandler, adding the position fixed at
 * construction so one handler can serve several fields.
 */
package de.lorbevex.ekz.onleihe.listeners;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {

    final EditorActionHandler handler;
    final int position;

    public EditorActionListener(EditorActionHandler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The handler's return value is passed straight back, so the handler decides whether the
        // action counts as consumed.
        return handler.onAction(position, v, actionId, event);
    }

    public interface EditorActionHandler {

        boolean onAction(int position, TextView v, int actionId, KeyEvent event);
    }
}
