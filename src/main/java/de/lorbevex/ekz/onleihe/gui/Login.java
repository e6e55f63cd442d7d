/*
 * Activity that signs a user in to the library given by the libId extra. onCreate requests that
 * library's details. The reply labels the screen and, when auto login is on, starts the login with
 * the stored credentials; otherwise the login button reads both input fields. Both requests share
 * one result receiver, and onReceiveResult tells them apart by the command in the result. A
 * successful login stores the session and the credentials, then opens the start screen.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.common.Crypto;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

/**
 * Anmeldung bei der Bücherei "libId". Lädt zuerst die Details der Bücherei;
 * mit "autoLogin" = "true" meldet sie sich danach mit den gespeicherten
 * Zugangsdaten an, sonst mit den eingegebenen.
 */
public class Login extends BaseActivity {

	public static final String TAG = "Login";

	/**
	 * One receiver serves every request of this screen and routes each reply to onReceiveResult.
	 */
	private WSResultReceiver loginReceiver;
	private String libId;
	/**
	 * The credentials of the current attempt are kept in fields, because the success branch stores
	 * them only after the reply arrives.
	 */
	private String userName;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView so the title bar spinner is available.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		app = (OnleiheApplication) getApplicationContext();
		setContentView(R.layout.login);

		libId = getIntent().getStringExtra("libId");

		loginReceiver = new WSResultReceiver(new Handler());
		loginReceiver.setReceiver(this);

		Intent intent = new Intent(this, WSClientAsyncTask.class);
		intent.putExtra("receiver", loginReceiver);
		intent.putExtra("command", Constants.WS_COMMAND_LIBRARYDETAILS);
		intent.putExtra("libId", libId);
		// The task gets the intent with its extras and this activity as its two parameters.
		new WSClientAsyncTask(this).execute(new Object[]{intent, this});
	}

	public void onClickLogin(View view) {
		userName = ((EditText) findViewById(R.id.login_username)).getText().toString();
		password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		login();
	}

	private void login() {
		// The spinner stays on until the success branch or the error branch of onReceiveResult
		// hides it.
		setProgressBarIndeterminateVisibility(true);
		Intent intent = new Intent(this, WSClientAsyncTask.class);
		intent.putExtra("receiver", loginReceiver);
		intent.putExtra("command", Constants.WS_COMMAND_LOGIN);
		intent.putExtra("libId", libId);
		intent.putExtra("username", userName);
		intent.putExtra("password", password);
		new WSClientAsyncTask(this).execute(new Object[]{intent, this});
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		String command = resultData.getString("command");
		if (resultCode == Constants.WS_REQUEST_FINISHED && Constants.WS_COMMAND_LIBRARYDETAILS.equals(command)) {
			Library library = resultData.getParcelable("result");
			// The application receives the result even when it is null; only the label needs a
			// library.
			app.updateLibrary(libId, library);
			if (library != null) {
				((TextView) findViewById(R.id.login_library)).setText(library.name);
			}
			// Auto login runs only when the extra is exactly the string "true".
			if ("true".equals(getIntent().getStringExtra("autoLogin"))) {
				// gespeicherte Zugangsdaten; unverschlüsselt gespeicherte gelten wie sie sind
				try {
					Crypto crypto = Crypto.getInstance();
					userName = crypto.decrypt(app.settings.getString(Constants.PREFS_USERNAME, ""));
					password = crypto.decrypt(app.settings.getString(Constants.PREFS_PASSWORD, ""));
				} catch (Exception e) {
					userName = app.settings.getString(Constants.PREFS_USERNAME, "");
					password = app.settings.getString(Constants.PREFS_PASSWORD, "");
				}
				((EditText) findViewById(R.id.login_username)).setText(userName);
				login();
			}
		} else if (resultCode == Constants.WS_REQUEST_FINISHED && Constants.WS_COMMAND_LOGIN.equals(command)) {
			setProgressBarIndeterminateVisibility(false);
			// The login reply's result string is kept as the user handle, together with the user
			// name.
			app.putData(Constants.USERHANDLEKEY, resultData.getString("result"));
			app.putData(Constants.USERNAME, userName);

			String userCrypted;
			String passwdCrypted;
			// If encryption throws, the plain values are stored, which matches the fallback used
			// when they are read.
			try {
				Crypto crypto = Crypto.getInstance();
				userCrypted = crypto.encrypt(userName);
				passwdCrypted = crypto.encrypt(password);
			} catch (Exception e) {
				userCrypted = userName;
				passwdCrypted = password;
			}
			// The credentials are saved twice: as the general preferences that auto login reads,
			// and under this library's id together with its details.
			app.savePreference(Constants.PREFS_USERNAME, userCrypted);
			app.savePreference(Constants.PREFS_PASSWORD, passwdCrypted);
			app.putLibraryId(libId);
			app.putLibraryPref(libId, app.getLibrary());
			app.putLibraryUserPref(libId, userCrypted, passwdCrypted, "true");
			Util.autoLoginAllowed = true;

			Intent intent = new Intent(this, Start.class);
			// CLEAR_TOP removes the activities above an existing Start in the task, and finish
			// drops Login, so Back does not return here.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (resultCode == Constants.WS_REQUEST_ERROR) {
			setProgressBarIndeterminateVisibility(false);
			String message = Constants.WS_LOGIN_FAILED.equals(resultData.getString(Intent.EXTRA_TEXT))
					? getString(R.string.loginerror) : getString(R.string.webserviceerror);
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
		}
	}
}
