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
	private final Handler mHandler;

	public WSResultReceiver(Handler handler) {
		super(handler);
		mHandler = handler;
	}

	/**
	 * Meldet das Ergebnis im Thread des Handlers (dem UI-Thread des Empfängers),
	 * nicht im Thread des WSClientAsyncTask.
	 */
	@Override
	public void send(final int resultCode, final Bundle resultData) {
		if (mHandler == null) {
			super.send(resultCode, resultData);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onReceiveResult(resultCode, resultData);
				}
			});
		}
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
