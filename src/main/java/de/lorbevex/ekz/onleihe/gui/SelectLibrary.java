/*
 * Activity that lists the libraries from the web service's library list request. onCreate wires
 * the list view to a name adapter, shows the spinner and sends the request. onReceiveResult fills
 * the list, and a tap opens Login for the chosen library.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.util.ArrayList;

/**
 * Auswahl der Bücherei aus der Liste des Webservice; die gewählte öffnet die
 * Anmeldung.
 */
public class SelectLibrary extends BaseActivity implements AdapterView.OnItemClickListener {

	public static final String TAG = "SelectLibrary";

	/**
	 * Runs parallel to the adapter: entry i here is the library whose name is shown at row i, and
	 * onItemClick relies on that.
	 */
	private final ArrayList<Library> libraries = new ArrayList<Library>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		app = (OnleiheApplication) getApplicationContext();
		setContentView(R.layout.select_library);

		// Holds only the names; the Library objects themselves stay in libraries.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(android.R.id.list);
		// The empty view shows whenever the adapter has no rows, both before the reply arrives and
		// after an empty result.
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		WSResultReceiver receiver = new WSResultReceiver(new Handler());
		receiver.setReceiver(this);
		Intent intent = new Intent(this, WSClientAsyncTask.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command", Constants.WS_COMMAND_LIBRARYLIST);
		// Hidden again in both the success branch and the error branch of onReceiveResult.
		setProgressBarIndeterminateVisibility(true);
		new WSClientAsyncTask(this).execute(new Object[]{intent, this});
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (resultCode == Constants.WS_REQUEST_FINISHED
				&& Constants.WS_COMMAND_LIBRARYLIST.equals(resultData.getString("command"))) {
			setProgressBarIndeterminateVisibility(false);
			ArrayList<Parcelable> result = resultData.getParcelableArrayList("result");
			// Both collections are cleared before refilling, so a repeated reply does not
			// duplicate rows; a null result leaves the list empty.
			libraries.clear();
			adapter.clear();
			if (result != null) {
				for (Parcelable p : result) {
					// Each element is cast to Library, so the reply may contain only Library
					// objects.
					Library library = (Library) p;
					libraries.add(library);
					adapter.add(library.name);
				}
			}
		} else if (resultCode == Constants.WS_REQUEST_ERROR) {
			setProgressBarIndeterminateVisibility(false);
			showAlertDialog(getString(R.string.webserviceerror));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, Login.class);
		// Passes the library's id field, not lid or cid, as the libId that Login uses for its
		// requests.
		intent.putExtra("libId", libraries.get(position).id);
		startActivity(intent);
	}
}
