/*
 * Single-method interface that returns a ReaderFacade on request.
 */
package de.lorbevex.ekz.onleihe.util.provider;

import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;

public interface ReaderProvider {

    ReaderFacade getReader();
}
