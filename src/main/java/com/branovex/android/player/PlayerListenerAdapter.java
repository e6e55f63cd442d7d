/*
 * Implements onAttach and onDetach as empty methods, so subclasses override only the
 * PlayerListener callbacks they need.
 */
package com.branovex.android.player;

/**
 * Default implementation of PlayerListener
 */
public abstract class PlayerListenerAdapter implements PlayerListener {

	@Override
	public void onAttach(OfflineKeyStore playerInstance) {

	}

	@Override
	public void onDetach(OfflineKeyStore playerInstance) {

	}
}
