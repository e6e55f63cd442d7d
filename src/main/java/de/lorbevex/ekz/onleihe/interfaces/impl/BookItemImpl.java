/*
 * Wraps a ContentRecord as a BookItem by reading the lending id and flags from the record's
 * private data, where a missing key reads as an empty string. The early-return flag is cached at
 * construction and updated by markReturnedEarly. The not-fulfilled flag is read from the record on
 * every call.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;

public final class BookItemImpl implements BookItem{

	private ContentRecord record;
	private boolean returnedEarly;
	private String lendingId;
	private String customerId;
	private String libraryId;
	private String documentId;

	/**
	 * Boolean.valueOf gives true only for "true", ignoring case, so any other non-empty stored
	 * value leaves returnedEarly false.
	 */
	public BookItemImpl(ContentRecord pRecord) {
		super();
		this.record = pRecord;
		this.returnedEarly=false;
		this.lendingId=getRecordValue("mLendingID");
		this.customerId=getRecordValue("customerID");
		this.libraryId=getRecordValue("libraryID");
		this.documentId=getRecordValue("mDocumentID");
		if(!TextUtils.isEmpty(getRecordValue("returnedEarly")))
		{
			this.returnedEarly = Boolean.valueOf(getRecordValue("returnedEarly"));
		}
	}

	public String getLendingId() {
		return lendingId;
	}

	@Override
	public String getTitle() {
		return record.getTitle();
	}

	public boolean isNotFulfilled() {
		if(!TextUtils.isEmpty(getRecordValue("notFulfilled")))
		{
			return Boolean.valueOf(getRecordValue("notFulfilled"));
		}
		return false;
	}

	public boolean isReturnedEarly() {
		return returnedEarly;
	}


	public ContentRecord getRecord() {
		return record;
	}


	@Override
	public void markNotFulfilled() {
		// Writes only to the record, which isNotFulfilled reads again on every call.
		record.setPrivateData("notFulfilled", Boolean.TRUE.toString());
	}

	@Override
	public void markReturnedEarly() {
		// Both the record and the cached field are updated, because isReturnedEarly reads only the
		// field.
		record.setPrivateData("returnedEarly", Boolean.TRUE.toString());
		this.returnedEarly = true;
	}
	
	/**
	 * Turns a missing key into "", so callers test with TextUtils.isEmpty and never deal with
	 * null.
	 */
	private String getRecordValue(String pKey)
	{
		String o = record.getPrivateData(pKey);
		if(o==null)
		{
			return "";
		}
		return o.toString();
	}
}
