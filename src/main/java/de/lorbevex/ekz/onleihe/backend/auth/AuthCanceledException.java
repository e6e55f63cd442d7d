/*
 * Signals that the user canceled authentication; the token interceptor throws it wrapped inside an
 * IOException.
 */
package de.lorbevex.ekz.onleihe.backend.auth;

import de.lorbevex.ekz.onleihe.backend.BackendException2;

public class AuthCanceledException extends BackendException2 {
}
