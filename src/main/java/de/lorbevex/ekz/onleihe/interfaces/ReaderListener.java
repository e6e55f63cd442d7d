package de.lorbevex.ekz.onleihe.interfaces;

/**
 * Listener for Reader status changes.
 */
public interface ReaderListener {

	/**
	 * Passed to initialize, which hands it to the LendingManager together with the event manager.
	 */
	void onReaderReady();

	void onReaderClosed();

	void onBookSelected(BookItem pRecord);

}
