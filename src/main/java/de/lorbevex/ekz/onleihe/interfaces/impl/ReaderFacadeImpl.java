/*
 * Process-wide ReaderFacade that sets up RMSDK and routes each facade call to a helper class.
 * getInstance builds the single instance on first use; this starts the Java native bridge, copies
 * reader resources and creates the event manager. initialize must follow before any lending call:
 * it starts RMSDK with the resource directory, turns off auto download, registers the event
 * manager and obtains the LendingManager. Activation and login queries go to ActivationDelegate,
 * fulfillment to FulfillmentDelegate, logout to LogoutHelper, and book lookup and return to
 * LendingManager and ReturnItemWorkflow.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.rmsdk.android.RMSDKJavaBridge;

import de.lorbevex.ekz.onleihe.interfaces.ActivationListener;
import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.FulfillmentListener;
import de.lorbevex.ekz.onleihe.interfaces.LoanCallback;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.ReaderListener;
import de.lorbevex.ekz.onleihe.interfaces.impl.LendingManager.BookDeletedListener;
import de.lorbevex.ekz.onleihe.interfaces.utils.BrandTheme;
import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.rmsdk.ResourceCopier;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

public class ReaderFacadeImpl implements ReaderFacade {

	/**
	 * Created lazily by getInstance. The Context from the first call is kept, and Contexts passed
	 * in later calls are ignored.
	 */
	private static ReaderFacadeImpl instance;
	private Context context;
	private ResourceCopier resourceManager;
	private RMSDKEventManager eventManager;
	/**
	 * Null until initialize runs. getBook, createReaderIntent, downloadLicense, logout and
	 * showBook dereference it and throw NullPointerException if called earlier.
	 */
	private LendingManager handler;
	/**
	 * Makes initialize run only once. A second call, even with another listener, returns at once
	 * and keeps the first LendingManager.
	 */
	private boolean initialized = false;

	/**
	 * Throws LibraryException with RET_CODE.FAILED when the native bridge fails, before anything
	 * else is created. getInstance assigns the instance only after the constructor returns, so a
	 * later call tries again.
	 */
	private ReaderFacadeImpl(Context pContext) throws LibraryException {
		if (!RMSDKJavaBridge.initialize(pContext)) {
			throw new LibraryException(Types.RET_CODE.FAILED.getNumVal(), "Unable to initialize RMSDK Java native bridge.");
		}
		this.context = pContext;
		Log.d("de.lorbevex.ekz.onleihe", "Java Bridge mInitialized.");
		this.resourceManager = new ResourceCopier(pContext);
		Log.d("de.lorbevex.ekz.onleihe", "Resource Manager loaded.");
		resourceManager.copyAssets();
		Log.d("de.lorbevex.ekz.onleihe", "Reader resources copied.");
		this.eventManager = new RMSDKEventManager();
		Log.d("de.lorbevex.ekz.onleihe", "EventManager loaded.");
	}

	public static ReaderFacade getInstance(Context pContext)
			throws LibraryException {
		if (instance == null) {
			instance = new ReaderFacadeImpl(pContext);
		}
		return instance;
	}

	public RMSDKEventManager getEventManager() {
		return eventManager;
	}

	@Override
	public void initialize(ReaderListener pListener) throws LibraryException {
		if (initialized) {
			return;
		}
		Log.d("de.lorbevex.ekz.onleihe", resourceManager.getResourceDir());
		// The native return value indexes RET_CODE.values(), and anything other than SUCCESS
		// becomes a LibraryException carrying that code. In that case initialized stays false, so
		// a later call can retry. The path is turned into bytes with the default charset.
		Types.RET_CODE nRet = Types.RET_CODE.values()[RMSDK_API.rmsdk_init(resourceManager
				.getResourceDir().getBytes())];
		if (nRet != Types.RET_CODE.SUCCESS) {
			throw new LibraryException(nRet.getNumVal(),
					"Initializing the RMSDK failed.");
		}
		RMSDK_API.rmsdk_setProperty("EnableAutoDownload", Boolean.FALSE.toString());
		RMSDK_API.rmsdk_setCallBack(eventManager);
		// LendingManager receives the event manager registered just above, together with the
		// reader listener.
		handler = LendingManager.getInstance(eventManager, pListener);
		initialized = true;
	}

	@Override
	public Intent createReaderIntent(Context pContext, String pLendingId,
			BrandTheme pTheme) throws LibraryException {
		// The JNI reader bridge is initialized with the caller's Context before the lookup, so
		// this happens even when the book turns out to be missing.
		JNIReaderBridge.getInstance().init(pContext);
		BookItem pRecord = handler.findRecord(pLendingId);
		// Throws RET_RECORD_HAS_FATAL_ERROR when no record matches the lending id.
		if (pRecord == null) {
			throw new LibraryException(
					Types.RET_CODE.RET_RECORD_HAS_FATAL_ERROR.getNumVal(),
					"Book not found.");
		}
		Intent areaderIntent = new Intent(pContext, ReaderMainActivity.class);
		// The activity receives the lending id under "mLendingID" and the theme under
		// "areader_popup_theme".
		areaderIntent.putExtra("mLendingID",pLendingId);
		areaderIntent.putExtra("areader_popup_theme", pTheme);
		return areaderIntent;
	}
	
	@Override
	public BookItem getBook(String pLendingId)
	{
		return handler.findRecord(pLendingId);
	} 
	
	@Override
	public void downloadLicense (String pLendingId, BookDeletedListener listener) {
		handler.setBookDeletedListener(pLendingId, listener);
	}

	@Override
	public boolean hasBooks() {
		return ActivationDelegate.hasBooks();
	}

	@Override
	public boolean isLoggedIn() {
		return ActivationDelegate.isLoggedIn();
	}

	@Override
	public String getUserName() {
		return ActivationDelegate.getUserName();
	}

	@Override
	public void activate(String pUsername, String pPassword,
			ActivationListener pActivationListener) {
		// Always uses the "AdobeID" auth provider; the facade offers no way to choose another.
		ActivationDelegate.startActivation(pActivationListener, pUsername,
				pPassword, "AdobeID");
	}

	@Override
	public void logout() {
		LogoutHelper.logout(handler);
	}

	@Override
	public void startFulfillment(String acsm_doc_id, String username, String library_id, String password,
			String auth_provider, FulfillmentListener fulfillmentListener) throws LibraryException
	{
		// Arguments are reordered for FulfillmentDelegate, which takes auth_provider before the
		// password. The password becomes the request's pass hash.
		FulfillmentDelegate.startFulfillment(context, fulfillmentListener, acsm_doc_id, username, library_id, auth_provider, password);
	}

	@Override
	public void showBook(String pLendingId, LoanCallback pLoanCallback)
			throws LibraryException {
		BookItem item = handler.findRecord(pLendingId);
		if (item == null) {
			throw new LibraryException(
					Types.RET_CODE.RET_RECORD_HAS_FATAL_ERROR.getNumVal(),
					"Book not found.");
		}
		ReturnItemWorkflow.start(pLoanCallback, item, item.getRecord());
	}
}
