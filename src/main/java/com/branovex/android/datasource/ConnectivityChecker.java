package com.branovex.android.datasource;

/**
 * Used by the library to check if there's currently an active internet connection.
 * This is used to suspend network requests until connectivity is regained.
 */
public interface ConnectivityChecker {
    /**
     * Called after a failed network request; false makes it wait for reconnection.
     */
    boolean isConnected();
}
