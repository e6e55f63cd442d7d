package de.lorbevex.ekz.onleihe.gui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.analytics.tracking.android.MapBuilder;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.gui.SearchResult;

/**
 * Helper, um eine Fulltextsuche zu starten.
 *
 */
public class SearchHelper {

	/** Tag für das Logging */
	static public final String TAG = "SearchHelper";

	/** private Instanz für einen Intent */
	private static Intent intent = null;

	/**
	 * Führt eine Fulltextsuche mit dem Text aus, der in einem EditText mit der
	 * Resource-ID "R.id.searchterm" enthalten ist.
	 *
	 * @param activity Activity, die die Suche ausführt.
	 */
	static public void performSearch(final Activity activity) {
		// Requires a view with id searchterm in the activity's layout; without it the cast result
		// is null and reading its text throws.
		EditText searchTerm = (EditText) activity
				.findViewById(R.id.searchterm);
		performSearch(activity, searchTerm.getText().toString());
	}

	/**
	 * Führt eine Fulltextsuche mit dem Text aus, der im Intent unter dem
	 * Attribut "query" (SearchManager.QUERY) hinterlegt ist.
	 *
	 * @param activity Activity, die die Suche startet
	 * @param intent Intent, der den Suchbegriff enthählt
	 */
	static public void performSearch(final Activity activity, Intent intent) {
		// Reads the same "query" extra that the search branch below writes for SearchResult.
		final String searchTerm = intent.getStringExtra("query");
		performSearch(activity, searchTerm);
	}

	/**
	 * Führt eine Fulltextsuche mit dem als Parameter übergebenen Text
	 * durch.</br>
	 * Ist die Länge des übergebenen Suchbegriffels 0 bzw. 1, so wird keine
	 * Suche gestartet, sondern ein Hinweis auf einen ungültigen Suchbegriff
	 * angezeigt.
	 *
	 * @param activity Activity, die die Suche startet
	 * @param searchTerm vom Benutzer angegebener Suchbegriff
	 */
	static public void performSearch(final Activity activity,
			final String searchTerm) {
		// Accepts only terms whose trimmed length is at least 2. For example, " a " trims to "a"
		// and is rejected. Null, blank and one-character input show the error dialog instead.
		if ((searchTerm != null)
				&& !(searchTerm.trim().isEmpty())
				&& (searchTerm.trim().length() > 1)) {
			if (activity != null) {
				OnleiheApplication app = (OnleiheApplication) activity
						.getApplication();
				// A missing application or tracker skips only the tracking event, not the search.
				if ((app != null) && (app.eventTracker != null)) {
					app.eventTracker.send(MapBuilder
							.createEvent(
									activity.getString(R.string.tracking_category_search),
									activity.getString(R.string.tracking_action_fulltext),
									searchTerm.trim(), 1L).build());
				}
			}

			intent = new Intent(activity, SearchResult.class);
			intent.putExtra("command",
					Constants.SR_COMMAND_FULLTEXT);
			// The untrimmed term is passed on, while the tracking event records the trimmed one.
			intent.putExtra("query", searchTerm);
			activity.startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Not cancelable, so back or an outside touch cannot close it; only OK does.
			builder.setMessage(R.string.searchtermerror)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
									// After dismissing, starts the same activity class again on
									// top of the current one.
									intent = new Intent(activity,
											activity.getClass());
									activity.startActivity(intent);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
