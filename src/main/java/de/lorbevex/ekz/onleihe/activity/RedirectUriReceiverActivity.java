package de.lorbevex.ekz.onleihe.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Gets OAuth code and state from OAuth redirect URI intent and broadcasts them
 * with an {@link RedirectUriReceiverActivity#actionName} intent.
 */
public class RedirectUriReceiverActivity extends AppCompatActivity {

	private static final String actionName = RedirectUriReceiverActivity.class.getName();

	/**
	 * Receivers register with this filter; the action is this class's fully qualified name.
	 */
	public static IntentFilter createIntentFilter() {
		return new IntentFilter(actionName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		if (data != null) {
			Intent intent = new Intent();
			intent.setAction(actionName);
			// Restricted to this app's package, so only this app receives code and state.
			intent.setPackage(getPackageName());
			// A missing query parameter is stored as a null extra.
			intent.putExtra("code", data.getQueryParameter("code"));
			intent.putExtra("state", data.getQueryParameter("state"));
			sendBroadcast(intent);
		}
		// Finishes in every case, so the activity never stays on screen.
		finish();
	}
}
