/*
 * Result codes with fixed numbers. getNumVal returns the number, for example 3 for RMSDK_ERROR.
 */
package de.lorbevex.ekz.onleihe.interfaces.utils;

public enum ResultCode {

	SUCCESSFULL(0),
	INVALID_INTENT(1),
	INVALID_BOOK_OR_RECORD(2),
	RMSDK_ERROR(3);
	
	private int mNumVal;
	private ResultCode(int numVal)
	{
		mNumVal = numVal;
		
	}
	
	public int getNumVal()
	{
		return mNumVal;
	}
}
