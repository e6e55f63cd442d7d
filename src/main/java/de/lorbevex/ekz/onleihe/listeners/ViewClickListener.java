/*
 * Forwards a view click to a ClickHandler together with the position fixed at construction, so one
 * handler can tell rows apart.
 */
package de.lorbevex.ekz.onleihe.listeners;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {

    final ClickHandler handler;
    final int position;

    public ViewClickListener(ClickHandler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        handler.onItemClick(position, v);
    }

    public interface ClickHandler {

        void onItemClick(int position, View view);
    }
}
