/*
 * Callbacks for a book fulfillment workflow: download start, end and progress, activation check,
 * password-hash request, success with a lending id, or an error.
 */
package de.lorbevex.ekz.onleihe.interfaces;

import de.lorbevex.ekz.onleihe.interfaces.utils.DownloadType;

public interface FulfillmentListener {

	void onDownloadStart();

	void onDownloadEnd();

	void onActivationCheck();

	void onRequestPassHash();

	void onDownloadProgress(DownloadType downloadType, double progress);

	void onFulfilled(String lendingId, FulfillmentRequest fulfillmentRequest);

	void onFulfillmentError(String pMessage);

}
