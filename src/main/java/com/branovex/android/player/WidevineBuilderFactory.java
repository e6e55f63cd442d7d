package com.branovex.android.player;

/**
 * Build factory that creates {@link WidevineTrackBuilder} builders.
 */
class WidevineBuilderFactory implements RendererCapabilitiesProvider {
    /**
     * Every call returns a new builder, so no cached session manager is shared between builders.
     */
    @Override
    public RendererCapabilities createCapabilities() {
        return new WidevineTrackBuilder();
    }
}
