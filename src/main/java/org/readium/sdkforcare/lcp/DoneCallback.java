/*
 * Abstract callback that reports through a boolean whether the user-key retrieval succeeded.
 */
package org.readium.sdkforcare.lcp;

public abstract class DoneCallback {
	public abstract void Done(boolean result);
}
