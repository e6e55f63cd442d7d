/*
 * Keeps one shared manager over the default partition's record library and reacts to SDK library
 * events. getInstance builds it once, loads the library records and registers it for events.
 * Callers then read records as BookItem wrappers or look them up by the lending id stored in each
 * record's private data. When a record-added event arrives, it is matched to a fulfillment request
 * registered beforehand, stamped with that request's ids, given the old copy's last page, saved
 * and announced. Record-removed events drop the record and fire any one-shot deletion listener
 * kept under its record id.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import android.util.Log;

import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.FulfillmentRequest;
import de.lorbevex.ekz.onleihe.interfaces.ReaderListener;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.reader.activation.RecordLibrary;
import de.lorbevex.ekz.onleihe.reader.device.Device;
import de.lorbevex.ekz.onleihe.reader.device.Partition;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LendingManager implements RMSDKEventManager.EventListener {
	
	private static LendingManager Instance = null;
	private RecordLibrary library;
	private ReaderListener eventCallback;
	/**
	 * Static and shared by all callers. It is keyed by the string passed to registerPendingRecord,
	 * which must equal what the new record's getFulfillment returns, or the event handler will not
	 * find the request.
	 */
	private static Map<String,FulfillmentRequest> pendingRecords = new HashMap<String,FulfillmentRequest>();
	/**
	 * Maps a record id to its listener. Each entry is removed when its removal event arrives, so a
	 * listener fires at most once.
	 */
	private Map<Long, BookDeletedListener> bookDeletedListeners = new HashMap<Long, BookDeletedListener>();
	
	/**
	 * Throws LibraryException if the default partition or its library is missing. Records are
	 * loaded before the instance is returned to anyone.
	 */
	private LendingManager(ReaderListener readerListener) throws LibraryException {
		eventCallback = readerListener;
		Partition defaultPartition = Partition.getDefaultPartition();
		if (defaultPartition == null)
			throw new LibraryException(Types.RET_CODE.FAILED.getNumVal(), "Error loading partition.");
		Device device = defaultPartition.getDevice();
		Log.d("de.lorbevex.ekz.onleihe","Device name:" + device.getDeviceName() );
		Log.d("de.lorbevex.ekz.onleihe","Device type:" + device.getDeviceType() );
		Log.d("de.lorbevex.ekz.onleihe","Partition download folder:" + defaultPartition.getDocumentFolderURL() );
		Log.d("de.lorbevex.ekz.onleihe","Partition root:" + defaultPartition.getRootURL() );
		Log.d("de.lorbevex.ekz.onleihe","Partition name:" + defaultPartition.getPartitionName() );
		Log.d("de.lorbevex.ekz.onleihe","Partition type:" + defaultPartition.getPartitionType() );
		
		
		this.library = defaultPartition.loadLibrary();
		if (library == null)
			throw new LibraryException(Types.RET_CODE.FAILED.getNumVal(), "Error loading library from partition.");
		this.library.loadRecords();
		Log.d("de.lorbevex.ekz.onleihe","Records in Library:" + this.library.getRecords().size() );



	}
	/**
	 * The first call builds the instance and registers it with the given event manager. Later
	 * calls ignore both arguments and return the same instance. If the constructor throws,
	 * Instance stays null and the next call tries again.
	 */
	public static synchronized LendingManager getInstance(RMSDKEventManager rmsdkEvent, ReaderListener eventCallback) throws LibraryException {
		if (Instance == null)
		{
			Instance = new LendingManager(eventCallback);
			rmsdkEvent.register(Instance);
		}

		return Instance;
	}
	
	public static synchronized void registerPendingRecord(String password, FulfillmentRequest listener)
	{
		pendingRecords.put(password, listener);
	}

	public void refreshAll() {
		List<BookItem> items = getRecords();
		for (BookItem item : items) {
			item.markNotFulfilled();
		}
	}
	
	/**
	 * Builds a new list of new wrappers on every call, one per library record.
	 */
	public List<BookItem> getRecords()
	{
		List<BookItem> items = new ArrayList<BookItem>();
		for (ContentRecord record : library.getRecords()) {
			items.add(new BookItemImpl(record));
		}
		return items;
	}

	public BookItem findRecord(String lendingId) {
		if (lendingId == null)
			return null;
		ContentRecord rec = findRecordByLendingId(lendingId);
		if (rec == null)
			return null;
		return new BookItemImpl(rec);
	}

	/**
	 * Stores the listener under the record's id, then cleans up and deletes the record. The
	 * listener runs when the matching removal event arrives. An unknown lending id does nothing
	 * and stores no listener.
	 */
	public void setBookDeletedListener(String lendingId, BookDeletedListener listener)
	{
		ContentRecord rec = findRecordByLendingId(lendingId);
		if (rec != null) {
		    bookDeletedListeners.put(rec.getRecordId(), listener);
		    rec.cleanup();
		    library.deleteRecord(rec.getRecordId());
		}
	}
	
	/**
	 * A linear scan that returns the first record whose mLendingID private data equals the id. A
	 * null id gives null.
	 */
	private ContentRecord findRecordByLendingId(String lendingId)
	{
		if (lendingId == null)
			return null;
		for (ContentRecord record : library.getRecords()) {
			if (lendingId.equals(  record.getPrivateData("mLendingID")))
				return record;
		}
		return null;
	}
	
	@Override
	public void handleEvent(int nMessageType, RMSDKWrapperCallbackParam param1,
			RMSDKWrapperCallbackParam param2, RMSDKWrapperCallbackParam param3) {
		
		// The message number is used as an ordinal of MSG_TYPE, so an out-of-range number throws.
		// Types without a case are ignored.
		switch(Types.MSG_TYPE.values()[nMessageType])
		{
		case LIBRARY_LOADED:
			library.loadRecords();
			if(null != eventCallback)
			{
				eventCallback.onReaderReady();
			}
			break;
		case LIBRARY_RECORD_ADDED:
			long lRecordId = param2.longVal;
			
			ContentRecord record = library.openRecord(lRecordId);
			if (record != null)
			{
				FulfillmentRequest request =  pendingRecords.get(record.getFulfillment());
				
				 if (request !=null) {
					 ContentRecord oldRecord = null;
					 // Every existing record with the same lending id is deleted. The last one
					 // found passes its reading position to the new record.
					 for (BookItem book : getRecords()) {
						if (book.getLendingId().equals(request.getPassword())) {
							library.deleteRecord(book.getRecord().getRecordId());
							oldRecord = book.getRecord();
						}
					 }

					record.setPrivateData("notFulfilled", Boolean.FALSE.toString());
					 record.setPrivateData("mDocumentID", request.getAuthProvider());
					 record.setPrivateData("mLendingID", request.getPassword());
					 record.setPrivateData("customerID", request.getUsername());
					 record.setPrivateData("libraryID", request.getLibraryId());
					 if (oldRecord != null)
					 	record.setLastPageRead(oldRecord.getLastPageRead());
					 record.save();

					 Log.d("de.lorbevex.ekz.onleihe","Record '"+request.getPassword()+"' added.");
					 
					 // The entry is removed before the callbacks run, so a second added event for
					 // the same fulfillment finds no request and is ignored.
					 pendingRecords.remove(record.getFulfillment());
					if(null != eventCallback)
					{
						eventCallback.onBookSelected(new BookItemImpl(record));
					}
					 request.getListener().onRequestPassHash();
					 library.loadRecords();
				 }
			}			
			
			break;
		case LIBRARY_RECORD_REMOVED:
			library.dropRecord(param2.longVal);
			
			if( null != eventCallback)
			{
				eventCallback.onReaderClosed();
			}
			BookDeletedListener listener = bookDeletedListeners.remove(param2.longVal);
			if (listener != null)
				listener.bookDeleted();
			break;
		}
	}

	public interface BookDeletedListener {
		public void bookDeleted();
	}
}
