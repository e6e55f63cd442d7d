/*
 * Sets a SwipeRefreshLayout's refreshing state. When suppressed, only turning refreshing off is
 * applied and turning it on is ignored. When not suppressed, the value is passed through
 * unchanged.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.support.v4.widget.SwipeRefreshLayout;

public class SwipeRefreshBindings {

    public static void setRefreshingState(SwipeRefreshLayout view, boolean refreshing, boolean suppressed) {
        if (suppressed && !refreshing) {
            view.setRefreshing(false);
        } else if (!suppressed) {
            view.setRefreshing(refreshing);
        }
    }
}
