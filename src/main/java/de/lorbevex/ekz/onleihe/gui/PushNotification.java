/*
 * Shows a push message's title and text, parsed from the JSON string in the intent extra; without
 * that extra the views stay as the layout set them.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.os.Bundle;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zeigt eine Push-Nachricht an; geöffnet aus ihrer Benachrichtigung (die
 * Nachricht kommt als JSON im Extra "com.parse.Data").
 */
public class PushNotification extends BaseActivity {

	public static final String TAG = "PushNotification";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification);

		String data = getIntent().getStringExtra("com.parse.Data");
		if (data != null) {
			try {
				// A missing title key falls back to the app name, and a missing alert key to an
				// empty string.
				JSONObject push = new JSONObject(data);
				((TextView) findViewById(R.id.title)).setText(push.optString("title", getString(R.string.app_name)));
				((TextView) findViewById(R.id.message)).setText(push.optString("alert"));
			} catch (JSONException e) {
				// Malformed JSON only prints a stack trace; the views keep their layout text.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}
}
