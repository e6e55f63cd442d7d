package com.branovex.android.player;

import android.os.Bundle;

/**
 * This interface describes a provider for playback state listeners.
 */
public interface PlaybackStateListenerProvider {

    /**
     * Create a new {@link PlaybackStateListener} for the given keystore
     * @param keyStore the keystore the listener is created for.
     * @return new {@link PlaybackStateListener} to receive callbacks.
     */
    PlaybackStateListener createListener(final OfflineKeyStore keyStore);

    /**
     * Interface to be notified when the keystore was created, restored or changed.
     */
    interface PlaybackStateListener {

        /**
         * Called when the keystore was created.
         * @param keyStore used for access
         */
        void onCreated(OfflineKeyStore keyStore, Bundle bundle);

        /**
         * Called when state is restored.
         *
         * @param keyStore to use with the playback state store.
         * @param instanceState the instance-state
         */
        void onRestore(final OfflineKeyStore keyStore, final Bundle instanceState);

        /**
         * Called when the playback state changes.
         * @param keyStore to use with the playback state store.
         * @param state the playback state.
         */
        void onStateChanged(final OfflineKeyStore keyStore, final PlaybackState state);

        void onDestroy(OfflineKeyStore keyStore);
    }
}
