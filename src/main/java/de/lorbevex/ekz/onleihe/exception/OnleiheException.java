/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package de.lorbevex.ekz.onleihe.exception;

public class OnleiheException extends Exception {

    public OnleiheException(String message) {
        super(message);
    }
}
