/*
 * Shows a bundled HTML page in a WebView, titled by a string resource, with both resource IDs
 * taken from the "title" and "file" intent extras that BaseListActivity sends. onCreate sets the
 * layout and builds the drawer with its toggle, onPostCreate syncs the toggle, and onResume loads
 * the title and page on every return to the screen. Analytics tracking starts and stops with
 * onStart and onStop.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;

import org.acra.ACRA;

public class ContentView extends BaseActivity {

	public static final String TAG = "ContentView";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		app = (OnleiheApplication) this.getApplicationContext();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.contentpage);

		// Passing true creates drawerToggle, which onPostCreate relies on being non-null.
		initDrawer(this, true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing extra yields 0, which is not a valid resource ID, so getText throws
		// NotFoundException; the error is tracked and reported silently, and the title stays
		// unchanged.
		int intentTitle = this.getIntent().getIntExtra("title", 0);
		int intentFile = this.getIntent().getIntExtra("file", 0);

		String title = null;
		try {
			title = (String) getResources().getText(intentTitle);
		} catch (Resources.NotFoundException ex) {
			if(app != null && app.eventTracker != null) {
				app.eventTracker.send(MapBuilder
						.createEvent(getString(R.string.tracking_category_error),
								getString(R.string.tracking_action_webview),
								intentTitle + " | " + intentFile, 1L)
						.build());
			}
			ACRA.getErrorReporter().putCustomData("Webview.title", "" + intentTitle);
			ACRA.getErrorReporter().putCustomData("Webview.file", "" + intentFile);

			ex.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(ex);
		}

		if (title != null) {
			this.getActionBar().setTitle(title);
		}

		// The page is loaded only for a positive file ID. JavaScript is disabled, and the asset
		// base URL makes relative links and images in the HTML resolve to the app's assets.
		if (intentFile > 0) {
			final WebView webview = (WebView) findViewById(R.id.webview);

			if (webview != null) {
				webview.getSettings().setJavaScriptEnabled(false);
				webview.loadDataWithBaseURL("file:///android_asset/", app.readTextFromResource(intentFile),
						"text/html", "utf-8", "");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Web service results are not used on this screen.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}

}
