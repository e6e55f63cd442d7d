/*
 * Supplies a new PlayReadyRendererCapabilities each time capabilities are created.
 */
package com.branovex.android.player;

class PlayReadyCapabilitiesFactory implements RendererCapabilitiesProvider {

	@Override
	public RendererCapabilities createCapabilities() {
		return new PlayReadyRendererCapabilities();
	}
}
