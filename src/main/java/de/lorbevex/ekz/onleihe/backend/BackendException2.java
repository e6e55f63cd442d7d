/*
 * Checked exception base class offering an empty constructor or one taking a message and a cause.
 */
package de.lorbevex.ekz.onleihe.backend;

public class BackendException2 extends Exception {

    public BackendException2() {
    }

    public BackendException2(String message, Throwable cause) {
        super(message, cause);
    }

}
