package de.lorbevex.ekz.onleihe.interfaces;

/**
 * Interface for an Activation Callback.
 */
public interface ActivationListener {

	/**
	 * Callback method that is called on successful activation.
	 */
	void onSuccess();

	/**
	 * Callback method that is called when the activation workflow asks for
	 * the password again, as the password given was wrong.
	 */
	void onWrongPassword();

	/**
	 * Callback method that is called when an error occurs on activating.
	 * 
	 * @param pMessage
	 *            the error message, may be empty
	 */
	void onError(String pMessage);

}
