/*
 * A checked exception that carries a numeric error code with its message. getMessage returns the
 * constructor's message, which is also copied into details.
 */
package de.lorbevex.ekz.onleihe.interfaces.utils;

public class LibraryException
  extends Exception {
  private String mErrorMessage;
  private String details;


  private int errorCode;


  public LibraryException(int errorCode, String errorMessage) {
    super(errorMessage);
    this.errorCode = errorCode;
    mErrorMessage = errorMessage;
    cacheMessage();
  }

  @Override
  public String getMessage() {
    return mErrorMessage;
  }

  private void cacheMessage() {
    details = mErrorMessage;
  }
}
