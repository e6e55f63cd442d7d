/*
 * Logs out by erasing every stored activation, then refreshing the lending manager's records.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import de.lorbevex.ekz.onleihe.reader.activation.Activations;

public class LogoutHelper {

	public static void logout(LendingManager pMgr) {
		// delete all activations
		Activations.eraseActivations();
		pMgr.refreshAll();
	}

}
