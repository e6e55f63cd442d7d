/*
 * Runs one loan return through the SDK. start creates a workflow with this object as its state
 * callback, then starts it on the SDK executor for the record's id. invoke receives state updates
 * and reports done, failure or missing activation to the LoanCallback. After that it releases the
 * workflow handle.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import android.util.Log;

import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.LoanCallback;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

public class ReturnItemWorkflow extends MulticastDelegate {

    private long workflowId = 0;
    private LoanCallback returnCallback;
    private BookItem bookItem;
    public static void start(LoanCallback returnCallback, BookItem bookItem, ContentRecord contentRecord) throws LibraryException
    {
		final ReturnItemWorkflow workflow = new ReturnItemWorkflow();
		workflow.returnCallback =returnCallback;
		workflow.bookItem = bookItem;
		// A handle of 0 means creation failed, and start then throws before anything is executed.
		workflow.workflowId = RMSDK_API.returnItem_createWorkflow(workflow);
		if (workflow.workflowId == 0) { 
		    throw new LibraryException(Types.RET_CODE.FAILED.getNumVal(), "Creating fulfillment workflow failed.");
		}
		
		RMSDK_API.getExecutor().execute(
				new Runnable()
				{
					@Override
					public void run() {
						RMSDK_API.returnItem_startWorkflow(workflow.workflowId, contentRecord.getRecordId());								
					}
				}
				);

    }

    @Override
	public void invoke(int nState, long controlID, Object param1, Object param2) {

		 	// Any exception, including one from a bad state ordinal, is logged and not passed on
		 	// to the caller of invoke.
		 	try
		 	{
		 		// State numbers map to RETURNITEM_STATE by ordinal. Null params become empty
		 		// strings, so RIS_FAILED with a null param1 reports "".
		 		Types.RETURNITEM_STATE state = Types.RETURNITEM_STATE.values()[nState];
		 		
			    String str1 = ""; 
			    String str2 = "";
			    if (param1 != null) {
			      str1 = param1.toString();
			    }
			    if (param2 != null) {
			      str2 = param2.toString();
			    } 
			    Log.d("de.lorbevex.ekz.onleihe", "ReturnItem.invoke: state: " + state.toString() + ", param1: " + str1 + ", param2: " + str2);
			    switch (state) {
				case RIS_DONE:
					bookItem.markReturnedEarly();
					returnCallback.onLoanReturned();
					break;
				case RIS_FAILED:
					returnCallback.onLoanError(str1);
					break;
				case RIS_CHECK_ACTIVATION:
					returnCallback.onLoanError("E_ADEPT_CORE_USER_NOT_ACTIVATED");
				default:
					break;
				}
			 	// Runs after every state, not only the final ones. workflowId is then reset to 0,
			 	// so later calls skip the release.
			 	releaseWorkflow();
		 	}
	 		catch(Exception e)
	 		{
	 			Log.e("de.lorbevex.ekz.onleihe","Exception in Fulfillment.", e);
	 		}

	}		
		
	private void releaseWorkflow() {
		 if (this.workflowId != 0) {
			 RMSDK_API.returnItem_releaseWorkflow(this.workflowId);
			this.workflowId = 0;
		}
	}

}
