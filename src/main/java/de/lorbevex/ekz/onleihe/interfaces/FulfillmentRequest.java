/*
 * Carries the listener and login data that belong to one fulfillment.
 */
package de.lorbevex.ekz.onleihe.interfaces;

public interface FulfillmentRequest {

	FulfillmentListener getListener();

	String getUsername();

	String getPassword();

	String getAuthProvider();

	String getLibraryId();

}
