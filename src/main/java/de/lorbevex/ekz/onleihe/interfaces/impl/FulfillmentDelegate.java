/*
 * Drives one RMSDK fulfillment workflow that turns a document id into a loaned book and reports
 * each step to a FulfillmentListener. startFulfillment builds a delegate holding the document id,
 * the context and a FulfillmentRequest, and creates the workflow with it as the callback. It then
 * starts the workflow on the RMSDK executor. invoke reacts to each state: it supplies the document
 * id and current user id when asked, registers the pending record with LendingManager, and
 * forwards download events. On completion, an activation check, a password-hash request or an
 * error, it calls the listener and releases the workflow.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.lorbevex.ekz.onleihe.interfaces.FulfillmentListener;
import de.lorbevex.ekz.onleihe.interfaces.FulfillmentRequest;
import de.lorbevex.ekz.onleihe.interfaces.utils.DownloadType;
import de.lorbevex.ekz.onleihe.interfaces.utils.EnumParser;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

public class FulfillmentDelegate extends MulticastDelegate {

	/**
	 * Native workflow handle. It is 0 when creation failed or after release, and then updateState
	 * and releaseWorkflow do nothing.
	 */
	private long workflowId = 0;
	/**
	 * Login data handed to LendingManager at FS_FULFILL_DONE and to the listener at FS_DONE.
	 */
	private FulfillmentRequest request;
	private FulfillmentListener listener;
	private String documentId;
	/**
	 * Used only to load the general error text when RMSDK supplies no message.
	 */
	private Context mContext;

	/**
	 * md5_pass_hash is stored as the request's password. If the workflow cannot be created, this
	 * throws LibraryException with RET_CODE.FAILED right away; later failures arrive through the
	 * listener.
	 */
	public static void startFulfillment(Context pContext,
			FulfillmentListener pListener, String acsm_doc_id, String username,
			String library_id, String auth_provider, String md5_pass_hash)
			throws LibraryException {
		final FulfillmentDelegate delegate = new FulfillmentDelegate();
		delegate.listener = pListener;
		delegate.documentId = acsm_doc_id;
		delegate.mContext = pContext;
		delegate.request = new FulfillmentRequestImpl(username, library_id,
				auth_provider, md5_pass_hash, pListener);
		delegate.workflowId = RMSDK_API.fulfillment_createWorkflow(delegate);
		if (delegate.workflowId == 0) {
			throw new LibraryException(Types.RET_CODE.FAILED.getNumVal(),
					"Creating fulfillment workflow failed.");
		}
		// The start call is handed to RMSDK's executor, and states then come back through invoke.
		RMSDK_API.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				RMSDK_API.fulfillment_startWorkflow(delegate.workflowId,
						Types.FULFILLMENT_WORKFLOWS.FW_FULFILLMENT.getNumVal(),
						false, false);
			}
		});
	}

	/**
	 * Does nothing once releaseWorkflow has reset the id.
	 */
	private void updateState(Types.FULFILLMENT_USER_ACTION pState,
			RMSDKWrapperCallbackParam pCallbackParam1,
			RMSDKWrapperCallbackParam pCallbackParam2) {
		if (workflowId != 0) {
			RMSDK_API.fulfillment_updateState(workflowId, pState.getNumVal(),
					pCallbackParam1, pCallbackParam2);
		}
	}

	/**
	 * Everything runs inside a catch-all that only logs. An exception outside the progress branch,
	 * such as an index beyond FULFILLMENT_STATE.values(), is therefore not reported to the
	 * listener. param1 and param2 are the callback objects' string forms, or empty strings when
	 * those objects are null.
	 */
	@Override
	public void invoke(int newStateIndex, long customValue, Object pCallbackData1,
			Object pCallbackData2) {
		try {
			final Types.FULFILLMENT_STATE newSate = Types.FULFILLMENT_STATE.values()[newStateIndex];
			final String param1 = pCallbackData1 != null ? pCallbackData1.toString() : "";
			final String param2 = pCallbackData2 != null ? pCallbackData2.toString() : "";
			Log.d("de.lorbevex.ekz.onleihe", "Fulfillment.invoke: newSate: " + newSate.toString() + ", param1: " + param1
					+ ", param2: " + param2);
			switch (newSate) {
			case FS_DONE:
				// The second parameter is passed on as the lending id, together with the original
				// request.
				listener.onFulfilled(param2,request);
				releaseWorkflow();
				break;
			// Ends this workflow after telling the listener, so a retry needs a new
			// startFulfillment call.
			case FS_CHECK_ACTIVATION:
				listener.onActivationCheck();
				releaseWorkflow();
				break;
			case FS_REQUEST_PASSHASH:
				// The request is not answered, so the fulfillment stops and is reported as failed.
				listener.onFulfillmentError(mContext.getString(
						ResourceIds.StringResources.FULFILLMENT_GENERAL_ERROR));
				releaseWorkflow();
				break;
			// Answers with the document id and then the current activation's user id, and advances
			// with FUA_NEXT.
			case FS_REQUEST_ACSM_DATA:
				updateState(Types.FULFILLMENT_USER_ACTION.FUA_NEXT, new RMSDKWrapperCallbackParam(this.documentId),
						new RMSDKWrapperCallbackParam(ActivationDelegate.getUserId()));
				break;
			// Registers the second parameter as a pending record for this request. The workflow
			// stays open and the listener is not called.
			case FS_FULFILL_DONE:
					LendingManager.registerPendingRecord(param2, request);					
				break;
			// Uses RMSDK's message when it is non-empty, otherwise the localized general error
			// text, then ends the workflow; FS_FAILED does the same.
			case FS_SHOW_ERRORS:
				String errorMessage = "";
				if (!TextUtils.isEmpty(param1)) {
					errorMessage = param1;
				} else {
					errorMessage = mContext.getString(
							ResourceIds.StringResources.FULFILLMENT_GENERAL_ERROR);
				}
				listener.onFulfillmentError(errorMessage);
				releaseWorkflow();
				break;
			case FS_FAILED:
				if (!TextUtils.isEmpty(param1)) {
					errorMessage = param1;
				} else {
					errorMessage = mContext.getString(
							ResourceIds.StringResources.FULFILLMENT_GENERAL_ERROR);
				}
				listener.onFulfillmentError(errorMessage);
				releaseWorkflow();
				break;
			case FS_DOWNLOAD_START:
				listener.onDownloadStart();
				break;
			case FS_DOWNLOAD_END:
				listener.onDownloadEnd();
				break;
			// The amount comes from the second callback object cast to RMSDKWrapperCallbackParam,
			// and the download type is parsed from the first one's string form. Any exception from
			// the cast or the parse is reported as a fulfillment error and ends the workflow.
			case FS_SHOW_DOWNLOAD_PROGRESS:
				try
				{
					double doubleVal = ((RMSDKWrapperCallbackParam)pCallbackData2).doubleVal;
					listener.onDownloadProgress(EnumParser.parseEnum(DownloadType.class, param1), doubleVal);
				}
				catch(Exception e)
				{
					listener.onFulfillmentError(e.getLocalizedMessage());
					releaseWorkflow();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e("de.lorbevex.ekz.onleihe", "Exception in Fulfillment.", e);
		}
	}

	

	private void releaseWorkflow() {
		if (workflowId != 0) {
			RMSDK_API.fulfillment_releaseWorkflow(workflowId);
			workflowId = 0;
		}
	}

}
