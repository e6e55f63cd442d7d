package de.lorbevex.ekz.onleihe.backend;

/**
 * A backend call that failed on the network, not with an error response.
 */
public class BackendNetworkException extends BackendException2 {

    public BackendNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
