/*
 * Tells the caller whether returning a loan succeeded or failed with a message.
 */
package de.lorbevex.ekz.onleihe.interfaces;

public interface LoanCallback {

	void onLoanError(String pErrorMessage);

	void onLoanReturned();

}
