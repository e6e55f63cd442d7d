package de.lorbevex.ekz.onleihe.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver, über den der WSClientAsyncTask seine Ergebnisse an den
 * gesetzten Empfänger (Activity oder Fragment) meldet.
 */
public class WSResultReceiver extends ResultReceiver {

	private Receiver mReceiver;

	public WSResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
