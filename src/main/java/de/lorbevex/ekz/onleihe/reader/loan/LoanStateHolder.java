/*
 * Tracks the reading state of one ContentRecord and a display string for it. updateState derives
 * the state from the record's checks in a fixed priority order, while setState sets it directly
 * and also refreshes the status text.
 */
package de.lorbevex.ekz.onleihe.reader.loan;

public class LoanStateHolder {
	private ContentRecord   loanItem;
	private LoanState       state;
	private String          statusText;
	
	/**
	 * RS_FULFILLED has no text mapping, so setState gives it an empty status text.
	 */
	public enum LoanState{
		RS_MISSING(0),
		RS_EXPIRED(1),
		RS_BORROWED(2),
		RS_NEW(3),
		RS_READING(4),
		RS_DONE(5),
		RS_ERRORS(6),
		RS_ACSM(7),
		RS_FULFILLED(8);
		
		private int numVal;
		
		LoanState(int numVal)
		{
			this.numVal = numVal;
		}
	}
	
	LoanStateHolder(ContentRecord loanItem)
	{
		this.loanItem = loanItem;
	}
	
	/**
	 * Only this setter refreshes statusText; updateState changes state alone.
	 */
	public void setState(LoanState state)
	{
		this.state = state;
		setStatusText(getStateStringValue());
	}
	public void setStatusText(String text)
	{
		this.statusText = text;
	}
	
	/**
	 * A null state or RS_FULFILLED falls through to "".
	 */
	private String getStateStringValue()
	{
		if(this.state == LoanState.RS_MISSING)
		{
			return "Missing";
		}
		else if(this.state == LoanState.RS_EXPIRED)
		{
			return "Expired";
		}
		else if(this.state == LoanState.RS_ERRORS)
		{
			return "Errors";
		}
		else if(this.state == LoanState.RS_BORROWED)
		{
			return "Borrowed";
		}
		else if(this.state == LoanState.RS_READING)
		{
			return "Reading";
		}
		else if(this.state == LoanState.RS_DONE)
		{
			return "Done";
		}
		else if(this.state == LoanState.RS_NEW)
		{
			return "New";
		}
		else if(this.state ==  LoanState.RS_ACSM)
		{
			return "ACSM";
		}
		
		return "";
	}
	
	/**
	 * The first true check wins, so an expired record that is also loaded becomes RS_EXPIRED.
	 * RS_ERRORS, RS_ACSM and RS_FULFILLED are reached only through setState.
	 */
	public void updateState()
	{
		if(!loanItem.hasContentFile())
		{
			state = LoanState.RS_MISSING;
		}
		else if(loanItem.isExpired())
		{
			state = LoanState.RS_EXPIRED;
		}
		else if(loanItem.isLoaded())
		{
			state = LoanState.RS_BORROWED;
		}
		else if(loanItem.hasNoLastReadTime())
		{
		    state = LoanState.RS_NEW;
		}
		else if(loanItem.isDone())
		{
			state = LoanState.RS_DONE;
		}
		else
		{
			state = LoanState.RS_READING;
		}
	}
}
