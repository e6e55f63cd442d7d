/*
 * Keeps one process-wide copy of the device's audio output capabilities. The first getInstance
 * call builds the holder, registers an ExoPlayer AudioCapabilitiesReceiver and stores the
 * capabilities that registration returns. Later capability broadcasts replace the stored value
 * through onAudioCapabilitiesChanged, and getAudioCapabilities returns whatever was stored last.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.PlayerSDK;

public class AudioCapabilitiesHolder implements com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver.Listener {

    private static AudioCapabilitiesHolder instance;

    /**
     * The context only matters on the first call, when the holder is built; later calls return the
     * same holder whatever context they pass.
     */
    public static AudioCapabilitiesHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AudioCapabilitiesHolder(context);
        }
        return instance;
    }

    private com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver receiver;
    private com.google.android.exoplayer2.audio.AudioCapabilities capabilities;

    private AudioCapabilitiesHolder(Context context) {
        // first check if we have an explicit context
        if(context == null){
            // Lets try to get the global context
            context = PlayerSDK.getContext();
        }
        // The receiver is registered on the application context, and register() returns the
        // capabilities at that moment, so the field is filled before any change callback arrives.
        receiver = new com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver(context.getApplicationContext(), this);
        capabilities = receiver.register();
    }

    public com.google.android.exoplayer2.audio.AudioCapabilities getAudioCapabilities() {
        return capabilities;
    }

    @Override
    public void onAudioCapabilitiesChanged(com.google.android.exoplayer2.audio.AudioCapabilities audioCapabilities) {
        capabilities = audioCapabilities;
    }
}
