/*
 * Checked exception with an optional message and no extra fields of its own.
 */
package de.lorbevex.ekz.onleihe.exceptions;

public class MediaTypeException extends Exception {

  public MediaTypeException() {
  }

  public MediaTypeException(String msg) {
    super(msg);
  }
}
