/*
 * Checked exception with no message, optionally wrapping the cause of a failed agreement wait.
 */
package de.lorbevex.ekz.onleihe.backend;

public class AgreementTimeoutException extends BackendException2 {

    public AgreementTimeoutException() {
    }

    public AgreementTimeoutException(Throwable cause) {
        super(null, cause);
    }
}
