/*
 * Holds a non-null player component; the constructor rejects null with a NullPointerException.
 */
package com.branovex.android.player;

public class ViewLifecycleDelegate {
    private final PlayerComponent view;

    public ViewLifecycleDelegate(PlayerComponent view) {
        if (view == null) {
            throw new NullPointerException("NULL player view not permitted!");
        }
        this.view = view;
    }
}
