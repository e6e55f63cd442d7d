/*
 * Single entry point from the app into the reader. initialize comes first; after that the app can
 * activate with a user name and password, fulfill a document into a loan, look up loaned books by
 * lending id, and build an Intent that opens a book. Login state, user name and logout are all
 * based on the stored activations.
 */
package de.lorbevex.ekz.onleihe.interfaces;

import android.content.Context;
import android.content.Intent;

import de.lorbevex.ekz.onleihe.interfaces.impl.LendingManager.BookDeletedListener;
import de.lorbevex.ekz.onleihe.interfaces.utils.BrandTheme;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;

public interface ReaderFacade {

	RMSDKEventManager getEventManager();

	boolean hasBooks();

	boolean isLoggedIn();

	String getUserName();

	void logout();

	/**
	 * In the implementation shown, this starts the return workflow for the loan instead of opening
	 * the book.
	 */
	void showBook(String lendingId, LoanCallback pLoanCallback)
			throws LibraryException;

	void activate(String pUsername, String pPassword,
			ActivationListener pActivationListener);

	void startFulfillment(String documentId, String username,
			String libraryId, String password, String authProvider,
			FulfillmentListener fulfillmentListener) throws LibraryException;

	BookItem getBook(String lendingId);

	void initialize(ReaderListener pReaderListener) throws LibraryException;

	Intent createReaderIntent(Context pContext, String lendingId,
			BrandTheme pTheme) throws LibraryException;

	void downloadLicense(String lendingId, BookDeletedListener listener);

}
