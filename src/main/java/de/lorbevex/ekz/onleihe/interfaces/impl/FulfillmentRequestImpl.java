/*
 * Holds the login data and listener for one fulfillment, set once in the constructor.
 * FulfillmentDelegate passes it on with its success callback and its pending-record registration.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import de.lorbevex.ekz.onleihe.interfaces.FulfillmentListener;
import de.lorbevex.ekz.onleihe.interfaces.FulfillmentRequest;

public final class FulfillmentRequestImpl implements FulfillmentRequest {

	private String username;
	private String password;
	private String libraryId;
	private String authProvider;
	private FulfillmentListener listener;

	/**
	 * The argument order differs from the field order: the library id comes second and the
	 * password fourth. Swapping two String arguments still compiles but mixes up the values.
	 */
	public FulfillmentRequestImpl(String pUsername, String pLibraryId,
			String pAuthProvider, String pPassword, FulfillmentListener pListener) {
		super();
		this.username = pUsername;
		this.password = pPassword;
		this.authProvider = pAuthProvider;
		this.libraryId = pLibraryId;
		this.listener = pListener;
	}

	public FulfillmentListener getListener() {
		return listener;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getAuthProvider() {
		return authProvider;
	}

	public String getLibraryId() {
		return libraryId;
	}


}
