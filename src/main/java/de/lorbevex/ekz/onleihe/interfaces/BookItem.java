/*
 * Describes one lent book: its lending id, title and content record, plus flags for early return
 * and non-fulfillment.
 */
package de.lorbevex.ekz.onleihe.interfaces;

import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;

public interface BookItem {

	String getLendingId();

	String getTitle();

	ContentRecord getRecord();

	boolean isNotFulfilled();

	boolean isReturnedEarly();

	void markReturnedEarly();

	void markNotFulfilled();
}
