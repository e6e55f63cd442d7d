/*
 * Runs the on-demand RMSDK activation for a user and reports the outcome to an ActivationListener.
 * startActivation builds a delegate that holds the credentials and passes it as the callback when
 * it creates the activation workflow. It then hands the start call to the RMSDK executor. RMSDK
 * drives invoke with each state change: invoke answers password requests with the stored
 * credentials, advances on activation requests, saves the newest activation as the current user on
 * success, and releases the workflow when it is done or has failed. The static helpers read login
 * state and the user name from the stored activations.
 */
package de.lorbevex.ekz.onleihe.interfaces.impl;

import android.text.TextUtils;
import android.util.Log;

import de.lorbevex.ekz.onleihe.interfaces.ActivationListener;
import de.lorbevex.ekz.onleihe.reader.activation.Activations;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

import java.util.List;

final class ActivationDelegate extends MulticastDelegate {

	/**
	 * Receives the wrong-password, error and success callbacks; it is set before the workflow is
	 * created.
	 */
	private ActivationListener listener;
	/**
	 * Handle of the native workflow. 0 means none was created or it has already been released, and
	 * in that case releaseWorkflow does nothing.
	 */
	private long workflowId = 0;
	/**
	 * Credentials sent back to RMSDK when a password state arrives with no first parameter.
	 */
	private Types.UserAuth userAuth;

	/**
	 * A user counts as logged in when the stored activation record is neither null nor empty.
	 */
	static boolean isLoggedIn() {
		return !TextUtils.isEmpty(Activations.getActivationRecord());
	}

	/**
	 * Reloads the activation list; a null list and an empty list both give false.
	 */
	static boolean hasBooks() {
		List<Activations.Credentials> pActs = Activations.refreshActivations();
		return pActs != null && !pActs.isEmpty();
	}

	static String getUserId() {
		return Activations.getActivationRecord();
	}

	/**
	 * Compares the stored activation record with each credential's user and returns the user name
	 * of the first match. It returns null when no record is stored, when the list is null or
	 * empty, or when nothing matches. Example: with two credentials whose second user equals the
	 * record, the second one's user name is returned.
	 */
	static String getUserName() {
		final String userId = getUserId();
		if (TextUtils.isEmpty(userId))
			return null;
		List<Activations.Credentials> acts = Activations.loadActivations(true);
		if (acts != null) {
			if (!acts.isEmpty()) {
				for (Activations.Credentials cred : acts) {
					if (userId.equals(cred.getUser())) {
						return cred.getUserName();
					}
				}
			}
		}
		return null;
	}

	static void startActivation(ActivationListener pActivationListener,
			String pUsername, String pPassword, String pAuthProvider) {
		// The delegate is filled in before the workflow is created with it as the callback, so
		// invoke finds listener and userAuth already set.
		final ActivationDelegate pActivationCallback = new ActivationDelegate();
		pActivationCallback.userAuth = new Types.UserAuth();
		pActivationCallback.userAuth.username = pUsername;
		pActivationCallback.userAuth.password = pPassword;
		pActivationCallback.userAuth.authprovider = pAuthProvider;
		pActivationCallback.listener = pActivationListener;
		pActivationCallback.workflowId = RMSDK_API
				.activations_createWorkflow(pActivationCallback);
		// When workflow creation returns 0, nothing is started and the listener gets no callback.
		if (pActivationCallback.workflowId != 0) {
			RMSDK_API.getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					RMSDK_API.activations_startWorkflow(
							pActivationCallback.workflowId,
							Types.ACTIVATION_WORKFLOWS.AW_ON_DEMAND.getNumVal());
				}
			});
		}
	}

	/**
	 * Synchronized, so state callbacks on one delegate run one at a time. pNewState indexes
	 * ACTIVATION_STATE.values(); an index outside that range throws ArrayIndexOutOfBoundsException
	 * before any branch runs.
	 */
	@Override
	public synchronized void invoke(int pNewState, long pCustomValue,
			Object pCallbackData1, Object pCallbackData2) {
		final RMSDKWrapperCallbackParam oParam1 = (RMSDKWrapperCallbackParam) pCallbackData1;
		RMSDKWrapperCallbackParam oParam2 = (RMSDKWrapperCallbackParam) pCallbackData2;
		Types.ACTIVATION_STATE newSate = Types.ACTIVATION_STATE.values()[pNewState];
		Log.d("de.lorbevex.ekz.onleihe",
				"RMSDK_API.activations_createWorkflow: state:"
						+ Types.ACTIVATION_STATE.values()[pNewState].toString()
						+ ", param1: "
						+ (oParam1 != null ? oParam1.getStringVal() : " ")
						+ ", param2: "
						+ (oParam2 != null ? oParam2.getStringVal() : " "));
		switch (newSate) {
		case AS_ANON_USER_PASSWORD:
		case AS_OPEN_BOOK_USER_PASSWORD:
		case AS_USER_PASSWORD:
			// A null first parameter is taken as a first request: it is answered with the stored
			// credentials and AUA_NEXT. A non-null one means the earlier credentials were refused,
			// so only the listener is told and the workflow is not advanced here.
			if (oParam1 == null) {
				RMSDKWrapperCallbackParam param = new RMSDKWrapperCallbackParam();
				param.objectVal = userAuth;
				RMSDK_API.activations_updateState(workflowId,
						Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), param,
						null);
			} else {
				listener.onWrongPassword();
			}
			break;
		// Advances with AUA_NEXT and no parameters.
		case AS_NEED_ACTIVATION:
			RMSDK_API.activations_updateState(workflowId,
					Types.ACTIVATION_USER_ACTION.AUA_NEXT.getNumVal(), null, null);
			break;
		// Reports RMSDK's message, or an empty string when there is none. Unlike AS_FAILED, this
		// keeps the workflow open.
		case AS_SHOW_ERRORS:
			if (oParam1 != null && oParam1.getStringVal() != null) {
				listener.onError(oParam1.getStringVal());
			} else {
				listener.onError("");
			}
			break;
		// Releases the workflow without calling the listener; success is reported in
		// AS_SHOW_SUCCESS.
		case AS_DONE:
			releaseWorkflow();
			break;
		case AS_FAILED:
			if (oParam1 != null && oParam1.getStringVal() != null) {
				listener.onError(oParam1.getStringVal());
			} else {
				listener.onError("");
			}
			releaseWorkflow();
			break;
		case AS_SHOW_PROGRESS:
			break;
		case AS_SHOW_SUCCESS:
			// Reloads the activations and stores the user of the last one as the current record;
			// with three credentials, index 2 is saved. An empty or null list leaves the record
			// unchanged, but onSuccess is still called.
			List<Activations.Credentials> acts = Activations.loadActivations(true);
			if ((acts != null) && (acts.size() > 0)) // Use last activation as
														// main activation.
			{
				Activations.saveActivationRecord(acts.get(acts.size() - 1)
						.getUser());
			}
			listener.onSuccess();
			break;
		default:
			Log.e("de.lorbevex.ekz.onleihe", "Unknown activation state '" + pNewState
					+ "'.");
			break;
		}
	}

	/**
	 * Sets the id back to 0 after releasing, so a second AS_DONE or AS_FAILED does not release the
	 * same handle twice.
	 */
	private void releaseWorkflow() {
		if (workflowId != 0) {
			RMSDK_API.activations_releaseWorkflow(workflowId);
			workflowId = 0;
		}
	}

}
