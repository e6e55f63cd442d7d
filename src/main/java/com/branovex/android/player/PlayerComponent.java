package com.branovex.android.player;

import android.view.ViewGroup;

/**
 * Ties a view hierarchy to its OfflineKeyStore; onStart and onStop are meant to be called as a
 * pair.
 */
public interface PlayerComponent {

    // Root container view wrapping all component elements
    ViewGroup getRootView();

    // Container for the video output
    ViewGroup getVideoView();

    // Get player for this view
    OfflineKeyStore getPlayerController();

    // toggle visibility
    void setVisible(boolean visible);

    // Lifecycle callbacks (a component without work on start or stop keeps these)
    default void onStart() {
    }

    default void onStop() {
    }

    void prepareRenderView();

    void releaseRenderView();

}
