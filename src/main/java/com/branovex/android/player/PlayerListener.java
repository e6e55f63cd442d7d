package com.branovex.android.player;

/**
 * Notified when an {@link OfflineKeyStore} is attached or detached.
 */
public interface PlayerListener {

    /**
     * Notifies that this player was attached.
     *
     * @param keyStore the attached keystore.
     */
    void onAttach(OfflineKeyStore keyStore);

    /**
     * Notifies that this player was detached
     * @param keyStore the detached keystore.
     */
    void onDetach(OfflineKeyStore keyStore);
}
