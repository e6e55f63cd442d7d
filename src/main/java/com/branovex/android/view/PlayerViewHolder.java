/*
 * Player view component that also exposes an Android View through getView().
 */
package com.branovex.android.view;

import android.view.View;

import com.branovex.android.player.PlayerViewPlugin;

public interface PlayerViewHolder extends PlayerViewPlugin.PlayerViewComponent {

    View getView();

}
