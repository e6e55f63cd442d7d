package de.lorbevex.ekz.onleihe;

/**
 * The app's bindable variable IDs: the same numbering as the reader module's table
 * ({@link com.norveren.care_android_sdk.BR}), which it inherits.
 */
public class BR extends com.norveren.care_android_sdk.BR {
}
