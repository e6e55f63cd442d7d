/*
 * Shows title search results from a web service in either a ListView or a GridView, and behaves
 * differently inside the Rummage, Detail and SearchResult activities, which it tells apart by
 * class name. Search parameters come from the activity intent or saved state in onCreate.
 * startWebserviceRequest builds a request intent and runs a WSClientAsyncTask, whose answer
 * returns through a WSResultReceiver to onReceiveResult. onReceiveResult builds or extends a
 * MediaAdapter, attaches it to the visible view and stores the server's total and next offset.
 * Later pages come from reStartSearch, triggered by scrolling to the end, by tapping the last
 * entry while the 'more' button shows, or automatically while the availability filter leaves a
 * page short.
 */
package de.lorbevex.ekz.onleihe.gui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.gui.Detail;
import de.lorbevex.ekz.onleihe.gui.Rummage;
import de.lorbevex.ekz.onleihe.gui.SearchResult;
import de.lorbevex.ekz.onleihe.gui.fragment.dialog.FilterDialog;
import de.lorbevex.ekz.onleihe.gui.fragment.dialog.NetworkErrorDialog;
import de.lorbevex.ekz.onleihe.gui.helper.MediaAdapter;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.util.ArrayList;

/**
 * Acts as its own item-click, scroll and web-service result listener, so every callback reads and
 * updates the same paging fields below.
 */
public class SearchResultFragment extends Fragment implements AdapterView.OnItemClickListener,
		WSResultReceiver.Receiver, AbsListView.OnScrollListener {

	/**
	 * Selector passed to showDialog to open the FilterDialog.
	 */
	private static final int 							DIALOG_ID_FILTER = 0;

	/**
	 * Selector passed to showDialog to open the NetworkErrorDialog after a failed request.
	 */
	private static final int 							DIALOG_ID_ERROR = 1;

	private static final String 						TAG = "SearchResultFragment";

	/**
	 * Callbacks the host activity must implement; onAttach casts the activity to this type, and
	 * onResultListItemClick receives the prepared Detail intent from openDetailView.
	 */
	public interface SearchResultFragmentInterface extends FragmentInterface {
		void onResultListItemClick(AdapterView<?> parent, View view, int position, long id, Title t, Intent i);
	}

	/**
	 * Set in onAttach and used for hasMultipleFragments checks and for forwarding item clicks.
	 */
	private SearchResultFragmentInterface 	mSearchResultFragmentInterface;

	// Daten zur aktuellen Suche
	String 	mQuery;
	/**
	 * Chooses which web-service method startWebserviceRequest calls and which title
	 * updateActionBarTitle shows; null or empty is treated like the new-titles command.
	 */
	String 	mCommand;
	/**
	 * Only sent with the category command.
	 */
	String 	mCategoryId;
	/**
	 * Shown as the action bar title for the category command in the SearchResult activity.
	 */
	String 	mCategoryTitle;

	// die 3 Views
	private ListView 	mListView;
	private GridView 	mGridView;
	private ViewGroup 	mContainer;

	// das aktuellste Intent der Activity für diesen Fragment

	private Intent				mActivityIntent;

	// nur für die Detail-Activity, zuletzt ausgewählte Listenposition
	private int 	mSelectedListItemPosition = -1;

	// AsyncTask Objekt der laufenden Webservice-Anfrage
	private WSClientAsyncTask			mWSClientAsyncTask;
	/**
	 * Only dismissed here; after a result it is dismissed unless another automatic page request is
	 * still running.
	 */
	private ProgressDialog             	progressDialog;

	// Adapter für eine Liste von Titeln
	private MediaAdapter mediaAdapter;

	// das Menü der Activity
	private Menu		mMenu;

	// Webservice-Suche
	private int mlistViewType = Constants.ListViewTypes.LIST.getId();
	/**
	 * Adapter position the active view scrolls to after each result; advanced by pageSize on a
	 * 'more' click and recomputed in onScroll.
	 */
	private int 			listOffset = 0;
	/**
	 * Number of titles asked for per request; onAttach sets 20 for list and 25 for grid, and
	 * Detail takes it from its intent.
	 */
	private int 			pageSize = 20;
	/**
	 * Offset of the page currently being requested; zero means a fresh result, so onReceiveResult
	 * replaces the adapter instead of appending.
	 */
	private int 			searchOffset;
	/**
	 * Counts titles received since the last reset, used to decide whether a filtered page was too
	 * short and another page must be fetched.
	 */
	private int 			addedItems = 0;
	/**
	 * Offset reported by the server for the next page; zero disables scroll-triggered loading in
	 * onScroll.
	 */
	private int 			nextOffset = 0;
	/**
	 * Item count seen when the last scroll-triggered load finished, so onScroll can tell when new
	 * rows have arrived.
	 */
	private int 			previousTotal = 0;
	/**
	 * True while a page is pending; starts true so the first onScroll with any items only records
	 * the count instead of loading.
	 */
	private boolean 		loading = true;

	/**
	 * Application object that holds the settings, login state, library id and the availableOnly
	 * filter flag.
	 */
	public OnleiheApplication	app = null;
	
	// Skalieren der Grid-Spaltenanzahl für mehrere Fragments
	private int					mGridViewNumCols;

	/**
	 * Receiver handed to the web-service intent; onPause and onDetach detach it, and reStartSearch
	 * replaces it with a fresh one.
	 */
	public WSResultReceiver		webServiceReceiver;
	
	// Webservice-Abbruch
	private boolean             stopService = false;

	// zuletzt ausgewähltes View Objekt
	private View         		selectedView;
	
	/**
	 * Host activity saved in onAttach; its class decides most branches in this fragment.
	 */
	private Activity			mActivity;
	
	/**
	 * Built by createWebServiceIntent and reused by reStartSearch, which only overwrites offset,
	 * pageSize, receiver and query, so startWebserviceRequest must have run before any reload.
	 */
	private Intent				webServiceIntent;
	
    private Boolean                mInitialCreate;	

	/**
	 * Runs before onCreate, so the stored view type and the matching pageSize are known when
	 * onCreate reads the intent and starts the first request.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;		
		mActivityIntent = mActivity.getIntent();
		app = (OnleiheApplication) mActivity.getApplication();
		// Reads the last view type chosen through changeListViewType, falling back to the list
		// default.
		mlistViewType = app.settings.getInt	("listviewtype", mlistViewType);
		if(mlistViewType == Constants.ListViewTypes.LIST.getId())
			pageSize = 20;
		else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
			pageSize = 25;
		
		// Throws ClassCastException if the host activity does not implement
		// SearchResultFragmentInterface.
		mSearchResultFragmentInterface = (SearchResultFragmentInterface) activity;
	}

	/**
	 * Restores or reads the search parameters, creates the receiver, computes the grid layout and
	 * starts the first web-service request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{
			mQuery = savedInstanceState.getString("query", null);
			mCommand = savedInstanceState.getString("command", null);
			mCategoryId = savedInstanceState.getString("categoryId", null);
			mCategoryTitle = savedInstanceState.getString("categoryTitle", null);
			mSelectedListItemPosition = savedInstanceState.getInt("selectedListItemPosition", 1);
			// After a restore inside Detail, paging still comes from the activity intent, because
			// searchOffset and pageSize are not saved in the bundle.
			if(mActivityIntent != null && mActivity.getClass().getName().equals(Detail.class.getName()))
			{
				searchOffset = mActivityIntent.getIntExtra("searchOffset", 0);
				pageSize = mActivityIntent.getIntExtra("pageSize", 0);
			}
		}
		else if (mActivityIntent != null)
		{
			mQuery = mActivityIntent.getStringExtra("query");
			mCommand = mActivityIntent.getStringExtra("command");
			mCategoryId = mActivityIntent.getStringExtra("categoryId");
			mCategoryTitle = mActivityIntent.getStringExtra("categoryTitle");
			if(mActivity.getClass().getName().equals(Rummage.class.getName()))
			{
				searchOffset = 0;
			}
			else if(mActivity.getClass().getName().equals(Detail.class.getName()))
			{
				// Detail is opened with a pageSize that covers every title already loaded, so it
				// can reload the whole list in one request starting at searchOffset.
				mSelectedListItemPosition = mActivityIntent.getIntExtra("position", -1);
				searchOffset = mActivityIntent.getIntExtra("searchOffset", 0);
				pageSize = mActivityIntent.getIntExtra("pageSize", 0);
			}
		}

		// Receiver is created before updateView, because createWebServiceIntent puts it into the
		// request intent.
		webServiceReceiver = new WSResultReceiver(new Handler());
		webServiceReceiver.setReceiver(this);

		if (selectedView != null)
			selectedView = null;

		// Must run before updateView and onCreateView: it sets mGridViewNumCols and, in Detail,
		// may switch mlistViewType.
		updateListStructureData();

		updateView(true);
	}

	/**
	 * Inflates a layout holding both a ListView and a GridView and shows only the one matching
	 * mlistViewType, hiding the other.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search_result_fragment, container, false);
		mContainer = container;
		// In Rummage the type is read from settings again, which drops any switch that
		// updateListStructureData made for Detail.
		if(mActivity.getClass().getName().equals(Rummage.class.getName()))
			mlistViewType = app.settings.getInt	("listviewtype", mlistViewType);
		
		if(mlistViewType == Constants.ListViewTypes.LIST.getId())
		{
			mListView = (ListView) view.findViewById(R.id.listView);
			mListView.setVisibility(View.VISIBLE);
			mListView.setOnItemClickListener(this);
			mListView.setOnScrollListener(this);
			view.findViewById(R.id.gridView).setVisibility(View.GONE);
		}
		else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
		{
			mGridView = (GridView) view.findViewById(R.id.gridView);
			// Uses the column count computed by updateListStructureData in onCreate.
			mGridView.setNumColumns(mGridViewNumCols);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnScrollListener(this);
			view.findViewById(R.id.listView).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The current receiver is reattached on every resume, because onPause detaches it.
		webServiceReceiver.setReceiver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Results arriving while paused are not delivered to this fragment.
		webServiceReceiver.setReceiver(null); // null setzen, wenn Service-Ergebnis unwichtig wird
	}
	
	/**
	 * Only the search parameters and selected position are kept; paging fields and the adapter are
	 * rebuilt by the new request in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("query", mQuery);
		outState.putString("command", mCommand);
		outState.putString("categoryId", mCategoryId);
		outState.putString("categoryTitle", mCategoryTitle);
		outState.putInt("selectedListItemPosition", mSelectedListItemPosition);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// laufende Webservice-Anfrage abbrechen
		if(mWSClientAsyncTask != null)
		{
			// Cancels the task started by startWebserviceRequest; tasks started by reStartSearch
			// are not held in this field.
			mWSClientAsyncTask.cancel(true);
			mWSClientAsyncTask = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the receiver so a late result cannot reach a detached fragment.
		webServiceReceiver.setReceiver(null);
		webServiceReceiver = null;
	}

	// ------------------------------------- Menu ------------------------------------ 

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu items are only added for logged-in users; otherwise mMenu stays unset.
		super.onCreateOptionsMenu(menu, inflater);
		if(((OnleiheApplication)getActivity().getApplication()).isLoggedIn())
		{
			// With several fragments the search menu is not inflated here, yet the filter and
			// view-type items below are still looked up in the menu.
			if(mSearchResultFragmentInterface.hasMultipleFragments())
			{
			}
			else
			{
				getActivity().getMenuInflater().inflate(R.menu.menu_search_result, menu);
				// Speichert die Searchable-Aktivität und kombiniert
				// diese mit der SearchView. 
				SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE); 
				MenuItem searchItem = menu.findItem(R.id.action_search);
				SearchView searchView = (SearchView) searchItem.getActionView(); 
				// Connects the action bar SearchView to the searchable configuration of the
				// current activity.
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

				// Search View, hellgraue Suchleiste in der Actionbar anpassen
 				LinearLayout ll = (LinearLayout) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
				// Looks up the SearchView's internal search_plate by name and replaces its
				// background with the app's edit-text drawable.
				ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light));
			}

			
			MenuItem filterItem = menu.findItem(R.id.action_filter);
			// Filled filter icon marks that only available titles are shown.
			if (app.availableOnly == false)
				filterItem.setIcon(R.drawable.ic_action_bar_filter);
			else
				filterItem.setIcon(R.drawable.ic_action_bar_filter_aktiv);
			
			MenuItem listviewtype = menu.findItem(R.id.action_viewtype);
			// Icon shows the view type a tap will switch to, not the current one.
			if(mlistViewType == Constants.ListViewTypes.LIST.getId())
				listviewtype.setIcon(R.drawable.ic_action_bar_grid);
			else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
				listviewtype.setIcon(R.drawable.ic_action_bar_list);
			
			mMenu = menu;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the fragment handle filter and view-type items and passes every other item to the
		// default handling.
		return optionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	// --------------------------------- Listener --------------------------------------

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Loads the next page when the last row becomes visible; loading and previousTotal make sure
	 * only one request is sent until more rows arrive.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Example: with previousTotal 20, a call with totalItemCount 40 after a page arrives
		// clears loading and records 40.
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}

		// Example: with 40 items, 8 visible and first visible 32, 40 - 8 <= 32 holds, so the next
		// page is requested.
		if (!loading && nextOffset > 0 && (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
			if(mlistViewType == Constants.ListViewTypes.LIST.getId())
				listOffset = totalItemCount - (visibleItemCount - 2);
			else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
				listOffset = totalItemCount - (visibleItemCount - mGridViewNumCols - 2);
			// reStartSearch uses nextOffset for any positive argument. If nextOffset is 0 because
			// the server sent none, no further page is requested.
			reStartSearch(nextOffset);
			// Blocks further loads until totalItemCount exceeds previousTotal.
			loading = true;
		}
	}

	/**
	 * Handles the web-service answer on the Handler thread: hides the progress indicator, merges
	 * titles into the adapter, shows the list or the empty text, stores total and next offset, and
	 * may request another page at once.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
		// Other result codes are ignored.
		switch (resultCode) {
		
		// Erfolg
		case Constants.WS_REQUEST_FINISHED:

			// Fortschrittsanzeige ausblenden
			if(mActivity.getClass().getName().equals(Rummage.class.getName()))
				((Rummage) mActivity).stopWebserviceProgressIndicator();
			else if(mActivity.getClass().getName().equals(Detail.class.getName()))
				((Detail) mActivity).stopWebserviceProgressIndicator();
			else if(mActivity.getClass().getName().equals(SearchResult.class.getName()))
				((SearchResult) mActivity).stopWebserviceProgressIndicator();

			// A pending stop swallows exactly one finished result and resets the flag.
			if(stopService)
			{
				stopService = false;
				break;
			}
			
			ArrayList<Title> result = new ArrayList<Title>();
			// A missing list produces an empty adapter, which then shows the empty text.
			if (resultData.getParcelableArrayList("result") == null)
			{
					if(mActivity != null)
						mediaAdapter = new MediaAdapter(mActivity.getApplicationContext(), R.layout.mediarow, result, mActivity);
			} else
			{
				ArrayList<Parcelable> tmpList = resultData.getParcelableArrayList("result");
				for ( Parcelable parcelable : tmpList )
				{
					Title t = (Title) parcelable;
					// Counts arrivals across automatic reloads until reset, so short filtered
					// pages add up toward pageSize.
					addedItems++;
					result.add(t);
				}

				// Offset zero starts a new adapter; any later page is appended to the existing
				// one.
				if (searchOffset == 0) {
					mediaAdapter = new MediaAdapter(mActivity, R.layout.mediarow, result, mActivity);
				} else {
					// Die Adapter hat schon Einträge, es muss
					// keine neue Adapter erzeugt werden.
					for ( Title t : result ) {
						mediaAdapter.add(t);
					}
					mediaAdapter.notifyDataSetChanged();
				}
			}
			
			// Recomputes the column count and, in Detail, the view type, so orientation changes
			// apply before the view is chosen below.
			updateListStructureData();

			// Views holen, falls noch nicht vorhanden
            if(mlistViewType == Constants.ListViewTypes.LIST.getId() && mListView == null)
            	mListView = (ListView) mActivity.findViewById(R.id.listView);
            if(mlistViewType == Constants.ListViewTypes.GRID.getId() && mGridView == null)
            	mGridView = (GridView) mActivity.findViewById(R.id.gridView);

            // ListView und GridView TextView zum Anzeigen, wenn nichts gefunden wurde
            if(mediaAdapter.isEmpty())
            {
            	// Looked up in the fragment's container, so it only changes if the empty TextView
            	// is inside it.
            	TextView etv = (TextView) mContainer.findViewById(android.R.id.empty);
            	if(etv != null)
            	{
            		if(app.availableOnly)
            			etv.setText(R.string.emptyFilter);
            		else
            			etv.setText(R.string.empty);
            		if(etv.getVisibility() != View.VISIBLE)
            			etv.setVisibility(View.VISIBLE);
				}
            	
            	if(mListView != null)
            		mListView.setVisibility(View.GONE);
            	if(mGridView != null)
            		mGridView.setVisibility(View.GONE);
            }
            else
            {
				// Clearing the text instead of hiding the TextView keeps it blank while results
				// are shown.
				TextView etv = (TextView) mContainer.findViewById(android.R.id.empty);
				if(etv != null)
				{
					etv.setText("");
				}
				if(mlistViewType == Constants.ListViewTypes.LIST.getId())
				{
					if(mListView != null)
						mListView.setVisibility(View.VISIBLE);
				}
				else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
				{
					if(mGridView != null)
						mGridView.setVisibility(View.VISIBLE);
				}
            }

            // Adapter an die aktive View haengen
			if (mediaAdapter != null)
			{
				// The adapter needs the current type to choose its row layout, and setSelection
				// restores the scroll position after setAdapter resets it.
				if(mlistViewType == Constants.ListViewTypes.LIST.getId())
				{
					mediaAdapter.listViewType = Constants.ListViewTypes.LIST;
					if(mListView != null)
					{
						mListView.setAdapter(mediaAdapter);
						mListView.setSelection(listOffset);
					}
				}
				else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
				{
					mediaAdapter.listViewType = Constants.ListViewTypes.GRID;
					if(mGridView != null)
					{
						mGridView.setAdapter(mediaAdapter);
						mGridView.setSelection(listOffset);
					}
				}

				// A missing or empty total counts as zero; a non-numeric value would throw
				// NumberFormatException.
				if (resultData.getString("total") != null && resultData.getString("total").length() > 0) {
					mediaAdapter.totalResults = Integer.parseInt(resultData.getString("total"));
				} else {
					mediaAdapter.totalResults = 0;
				}
			}

			// Ermittle den Offset für nächste Suche
			if (resultData.getString("nextOffset") != null && resultData.getString("nextOffset").length() > 0) {
				// Zero here stops onScroll from loading further pages.
				nextOffset = Integer.parseInt(resultData.getString("nextOffset"));
			} else {
				nextOffset = 0;
			}

			// ist der Filter angeschaltet und wurden weniger als 'pageSize' ausleihbare Titel gefunden,
			// wird die naechste Seite nachgeladen
			boolean dismissProgress = true;
			// Automatic reloading only applies while the availability filter is on and the server
			// reported results.
			if(mediaAdapter.totalResults > 0)
			{
				if(app.availableOnly)
				{
					// Example: pageSize 20, 12 titles added, searchOffset 0, total 100: 12 < 20
					// and 0 + 20 < 100, so another page is requested and the progress stays
					// visible.
					if(addedItems < pageSize && searchOffset + pageSize < mediaAdapter.totalResults)
					{
						// Progress nicht ausblenden und noch mal suchen
						// ... searchOffset + pageSize < mediaAdapter.totalResults verhindert Loop bei 0 Ergebnis
						dismissProgress = false;
						reStartSearch(searchOffset + pageSize);
					}
					else
						addedItems = 0;
				}
			}

			// am Ende der Treffer keinen 'Mehr' Eintrag anzeigen
			if(searchOffset + pageSize >= mediaAdapter.totalResults)
				mediaAdapter.showMoreButton = false;

			// Daten (Titel, etc.) geholt, Progress ausblenden und View updaten
			if(dismissProgress)
			{
				// Dismiss can fail if the window is gone; the exception is ignored.
				if (progressDialog != null && progressDialog.isShowing())
				{
					try { progressDialog.dismiss(); } catch (Exception e) {}
				}
			}

			// Re-binds listeners and restores the Detail selection only when there is something to
			// show.
			if(!mediaAdapter.isEmpty())
				updateFragmentView();
			break;

		// Fehler
		case Constants.WS_REQUEST_ERROR:

			// Fortschrittsanzeige ausblenden
			if(mActivity.getClass().getName().equals(Rummage.class.getName()))
				((Rummage) mActivity).stopWebserviceProgressIndicator();
			else if(mActivity.getClass().getName().equals(Detail.class.getName()))
				((Detail) mActivity).stopWebserviceProgressIndicator();
			else if(mActivity.getClass().getName().equals(SearchResult.class.getName()))
				((SearchResult) mActivity).stopWebserviceProgressIndicator();
			
			if (progressDialog != null && progressDialog.isShowing())
			{
				try { progressDialog.dismiss(); } catch (Exception e1) {}
			}

			// Any error also ends the request; the dialog is shown through the fragment manager.
			showDialog(DIALOG_ID_ERROR);
			break;
		}
	}

	/**
	 * Tapping the last entry while the adapter shows its 'more' button loads another page; any
	 * other tap opens the title's detail view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(mlistViewType == Constants.ListViewTypes.LIST.getId())
		{
			// Header rows shift the ListView position, so they are subtracted to get the adapter
			// index.
			int clickedBook = position - mListView.getHeaderViewsCount(); // Kopfzeile			
			// Clamps taps past the data, such as a footer, to the last entry.
			if (clickedBook >= mListView.getAdapter().getCount()) {
				clickedBook = mListView.getAdapter().getCount() - 1;
			}
			
			// Wurde der 'Mehr' Eintrag angeklickt?
			if( clickedBook == mListView.getAdapter().getCount() - 1
					&& mediaAdapter.showMoreButton == true )
			{
				// Scrolls the view one page further once the new titles arrive and restarts the
				// short-page count.
				listOffset += pageSize;
				addedItems = 0;
				reStartSearch(searchOffset + pageSize);
			}
			else
			{
				Title t = ((Title) mListView.getAdapter().getItem(clickedBook));
				openDetailView(parent, view, position, id, t);
			}
		}
		else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
		{
			// GridView has no header rows, so the position is already the adapter index.
			int clickedBook = position;
			if (clickedBook >= mGridView.getAdapter().getCount()) {
				clickedBook = mGridView.getAdapter().getCount() - 1;
			}
			
			// Wurde der 'Mehr' Eintrag angeklickt?
			if( clickedBook == mGridView.getAdapter().getCount() - 1
					&& mediaAdapter.showMoreButton == true )
			{
				listOffset += pageSize;
				addedItems = 0;
				reStartSearch(searchOffset + pageSize);
			}
			else
			{
				Title t = ((Title) mGridView.getAdapter().getItem(clickedBook));
				openDetailView(parent, view, position, id, t);
			}
		}
	}

	// ------------------------ Action -----------------------------
	
	private void updateFragmentView()
	{
			// In Detail, marks and scrolls to the title that was opened, so the highlight survives
			// rotation.
			if(mActivity.getClass().getName().equals(Detail.class.getName()) && mSelectedListItemPosition != -1)
			{
				if(mediaAdapter != null) mediaAdapter.setSelectedItem(mSelectedListItemPosition);

				if (mListView != null)
					mListView.setSelection(mSelectedListItemPosition);
				else if (mGridView != null)
					mGridView.setSelection(mSelectedListItemPosition);
			}

		// Looks the views up in the activity again, because an orientation change may have
		// replaced the layout, then shows the active one and hides the other.
		if(mlistViewType == Constants.ListViewTypes.LIST.getId())
		{
			mListView = (ListView) mActivity.findViewById(R.id.listView);
			if(mListView != null)
			{
				mListView.setVisibility(View.VISIBLE);
				mListView.setOnItemClickListener(this);
				mListView.setOnScrollListener(this);
			}
			if(mActivity != null && mActivity.findViewById(R.id.gridView) != null)
				mActivity.findViewById(R.id.gridView).setVisibility(View.GONE);
		}
		else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
		{
			mGridView = (GridView) mActivity.findViewById(R.id.gridView);
			if(mGridView != null)
			{
				mGridView.setNumColumns(mGridViewNumCols);
				mGridView.setVisibility(View.VISIBLE);
				mGridView.setOnItemClickListener(this);
				mGridView.setOnScrollListener(this);
			}
			if(mActivity != null && mActivity.findViewById(R.id.listView) != null)
				mActivity.findViewById(R.id.listView).setVisibility(View.GONE);
		}
	}

	// --- Suchen -----------

	// wenn die Activity (Detail) bereits besteht und der Fragment eine neue Suche anfordert
	public void updateCurrentSearchData(Intent intent, Boolean startWebServiceCall)
	{
		// A null intent keeps the current search and only recomputes layout and optionally reruns
		// the request.
		if(intent != null)
		{
			// frische Suche
			mQuery = intent.getStringExtra("query");
			mCommand = intent.getStringExtra("command");
			mCategoryId = intent.getStringExtra("categoryId");
			mCategoryTitle = intent.getStringExtra("categoryTitle");
			if(mActivity.getClass().getName().equals(Rummage.class.getName()))
			{
				searchOffset = 0;
			}
			else if(mActivity.getClass().getName().equals(Detail.class.getName()))
			{
				mSelectedListItemPosition = intent.getIntExtra("position", -1);
				searchOffset = intent.getIntExtra("searchOffset", 0);
				pageSize = intent.getIntExtra("pageSize", 0);
			}
			
			// Resets scroll paging so onScroll treats the next result as a fresh list.
			listOffset = 0;
			previousTotal = 0;
		}
		updateListStructureData();
		updateView(startWebServiceCall);
	}

	/**
	 * Chooses grid columns by activity, screen size and orientation; in a single-fragment layout
	 * the grid always has 3 columns.
	 */
	private void updateListStructureData()
	{
		if(mSearchResultFragmentInterface.hasMultipleFragments())
		{
			Configuration config = null;
			// getResources throws IllegalStateException while detached; config then stays null and
			// the smallest-size fallbacks apply.
			try {config = getResources().getConfiguration();} catch (IllegalStateException e){}

			if(mActivity.getClass().getName().equals(Rummage.class.getName()))
			{
				// Example: a 720dp tablet uses 5 columns in landscape or undefined orientation and
				// 4 in portrait; 600dp uses 4 and 3.
				if(config != null && config.smallestScreenWidthDp >= 720)
				{
					if(config.orientation == Configuration.ORIENTATION_UNDEFINED || config.orientation == Configuration.ORIENTATION_LANDSCAPE)
						mGridViewNumCols = 5;
					else
						// portrait
						mGridViewNumCols = 4;
				}
				else if(config != null && config.smallestScreenWidthDp >= 600)
				{
					if(config.orientation == Configuration.ORIENTATION_UNDEFINED || config.orientation == Configuration.ORIENTATION_LANDSCAPE)
						mGridViewNumCols = 4;
					else
						// portrait
						mGridViewNumCols = 3;
				}
				else
					mGridViewNumCols = 3;
			}
			else if(mActivity.getClass().getName().equals(Detail.class.getName()))
			{
				// Detail's side list forces a single column and uses a list in landscape and a
				// one-column grid in portrait.
				mGridViewNumCols = 1;
				if(config != null && (config.orientation == Configuration.ORIENTATION_UNDEFINED || config.orientation == Configuration.ORIENTATION_LANDSCAPE))
					mlistViewType = Constants.ListViewTypes.LIST.getId();			
				else
					// portrait
					mlistViewType = Constants.ListViewTypes.GRID.getId();			
			}
		}
		else
			mGridViewNumCols = 3;
	}

	/**
	 * Always refreshes the title; the network request runs only if the caller asks for it.
	 */
	public void updateView(Boolean startWebServiceCall)
	{
		updateActionBarTitle();

		// Webservice-Anfrage nur auf Wunsch starten
		if(startWebServiceCall)
			startWebserviceRequest();
	}

	/**
	 * Only the SearchResult activity shows the command as its title; other commands leave the
	 * title unchanged.
	 */
	public void updateActionBarTitle()
	{
		if(mActivity.getClass().getName().equals(SearchResult.class.getName()))
		{
			// Anpassen der UI
			if (Constants.SR_COMMAND_FULLTEXT.equals(mCommand))
			{
				mActivity.getActionBar().setTitle(mQuery);
			}
			else if(Constants.SR_COMMAND_NEWTITLES.equals(mCommand)
					|| mCommand == null || mCommand.isEmpty())
			{
				// A null or empty command falls back to the new-titles label, matching
				// startWebserviceRequest.
				mActivity.getActionBar().setTitle(getString(R.string.bereich_neu));
			}
			else if (Constants.SR_COMMAND_BESTTITLES.equals(mCommand))
			{
				mActivity.getActionBar().setTitle(getString(R.string.bereich_best));
			}
			else if (Constants.SR_COMMAND_RETURNEDTITLES.equals(mCommand))
			{
				mActivity.getActionBar().setTitle(getString(R.string.bereich_back));
			}
			else if (Constants.SR_COMMAND_CATEGORY.equals(mCommand))
			{
				mActivity.getActionBar().setTitle(mCategoryTitle);
			}
		}
	}

	/**
	 * -1 means no title is selected, so updateFragmentView skips restoring a selection.
	 */
	public void deleteSelectedListItemPosition()
	{
		if(mSelectedListItemPosition != -1)
			mSelectedListItemPosition = -1;
	}
	
	// Befehle an den Webserver senden
	public void startWebserviceRequest()
	{
		// Starts the host's progress indicator first, since onReceiveResult stops it for both
		// success and error.
		if(mActivity.getClass().getName().equals(Rummage.class.getName()))
			((Rummage) mActivity).startWebserviceProgressIndicator();
		else if(mActivity.getClass().getName().equals(Detail.class.getName()))
			((Detail) mActivity).startWebserviceProgressIndicator();
		else if(mActivity.getClass().getName().equals(SearchResult.class.getName()))
			((SearchResult) mActivity).startWebserviceProgressIndicator();
		
		// Each command builds a fresh request intent and a new task; an unknown command starts the
		// indicator but sends no request.
		if (Constants.SR_COMMAND_FULLTEXT.equals(mCommand))
		{
			createWebServiceIntent("getTitlesForSearchterm", mQuery, null);
			Object[] webServiceParams = { webServiceIntent, mActivity };
			mWSClientAsyncTask = new WSClientAsyncTask(mActivity);
			mWSClientAsyncTask.execute(webServiceParams);
		} else if(Constants.SR_COMMAND_NEWTITLES.equals(mCommand)
				|| mCommand == null || mCommand.isEmpty())
		{
			createWebServiceIntent("getNewAddedTitles", null, null);
			Object[] webServiceParams = { webServiceIntent, mActivity };
			mWSClientAsyncTask = new WSClientAsyncTask(mActivity);
			mWSClientAsyncTask.execute(webServiceParams);
		} else if (Constants.SR_COMMAND_BESTTITLES.equals(mCommand))
		{
			createWebServiceIntent("getBestLendingTitles", null, null);
			Object[] webServiceParams = { webServiceIntent, mActivity };
			mWSClientAsyncTask = new WSClientAsyncTask(mActivity);
			mWSClientAsyncTask.execute(webServiceParams);
		} else if (Constants.SR_COMMAND_RETURNEDTITLES.equals(mCommand))
		{
			createWebServiceIntent("getReturnedTitles", null, null);
			Object[] webServiceParams = { webServiceIntent, mActivity };
			mWSClientAsyncTask = new WSClientAsyncTask(mActivity);
			mWSClientAsyncTask.execute(webServiceParams);
		} else if (Constants.SR_COMMAND_CATEGORY.equals(mCommand))
		{
			createWebServiceIntent("getTitlesForCategory", null, mCategoryId);
			Object[] webServiceParams = { webServiceIntent, mActivity };
			mWSClientAsyncTask = new WSClientAsyncTask(mActivity);
			mWSClientAsyncTask.execute(webServiceParams);
		}
	}

	/**
	 * Every request starts at offset 0 with the current pageSize; reStartSearch later changes only
	 * the offset and page fields.
	 */
	private void createWebServiceIntent(String command, String query, String category)
	{
		// Intent und Receiver-Objekt für Webservice-Suche erzeugen
		webServiceIntent = new Intent(mActivity, WSClientAsyncTask.class);
		// The receiver is how the task hands its result back to onReceiveResult.
		webServiceIntent.putExtra("receiver", webServiceReceiver);
		webServiceIntent.putExtra("command", command);
		webServiceIntent.putExtra("libId", app.getLibraryId());
		webServiceIntent.putExtra("mediaTypeId", Constants.MEDIATYPE_EBOOK);
		if(query != null)
			webServiceIntent.putExtra("query", query);
		if(category != null)
			webServiceIntent.putExtra("categoryId", category);
		webServiceIntent.putExtra("offset", 0); 
		webServiceIntent.putExtra("pageSize", pageSize);
	}

	/**
	 * In Detail, highlights the tapped row in place; in any activity it prepares an intent for
	 * Detail and lets the host decide how to show it.
	 */
	private void openDetailView(AdapterView<?> parent, View view, int position, long id, Title t)
	{
		if(mActivity.getClass().getName().equals(Detail.class.getName()))
		{
			// View einfaerben
			view.setBackgroundColor(getResources().getColor(R.color.blue));
			selectedView = view;
			
			// Einfaerbung setzen fuer spaetere Rotation beim Erzeugen des Adapterobjekts
			mSelectedListItemPosition = position;
 			// Saving the position in the adapter keeps the highlight when rows are recreated.
 			parent.setSelection(mSelectedListItemPosition);
			mediaAdapter.setSelectedItem(mSelectedListItemPosition);
			mediaAdapter.notifyDataSetChanged();
		}
		
		// Intent fuer Detail-Activity erzeugen
		Intent intent = new Intent(mActivity, Detail.class);
		intent.putExtra("titleId", t.id);
		intent.putExtra("position", position);				
		// From Rummage the full search is passed on, so the Detail activity can rebuild the same
		// result list.
		if(mActivity.getClass().getName().equals(Rummage.class.getName()))
		{
			intent.putExtra("multiFragmentMode", true);
			intent.putExtra("gridViewNumCols", 1);

			intent.putExtra("query", mQuery);
			intent.putExtra("command", mCommand);
			intent.putExtra("categoryId", mCategoryId);
			intent.putExtra("categoryTitle", mCategoryTitle);
			intent.putExtra("mediaTypeId", Constants.MEDIATYPE_EBOOK);
			intent.putExtra("searchOffset", 0);
			// Example: with searchOffset 40 and pageSize 20, Detail asks for 60 titles from offset
			// 0, covering every page loaded so far.
			intent.putExtra("pageSize", searchOffset + pageSize);
		}
		else if(mActivity.getClass().getName().equals(Detail.class.getName()))
		{
		}
		
		mSearchResultFragmentInterface.onResultListItemClick(parent, view, position, id, t, intent);
	}
	
	// Webservice Auto-Nachladen im SearchResultFragment
	public void reStartSearch(int newOffset)
	{
		// Loads one more page into the existing adapter by reusing the last request intent.
		if(mActivity.getClass().getName().equals(Rummage.class.getName()))
			((Rummage) mActivity).startWebserviceProgressIndicator();
		else if(mActivity.getClass().getName().equals(Detail.class.getName()))
			((Detail) mActivity).startWebserviceProgressIndicator();
		else if(mActivity.getClass().getName().equals(SearchResult.class.getName()))
			((SearchResult) mActivity).startWebserviceProgressIndicator();
		
		// Example: reStartSearch(40) with nextOffset 20 requests offset 20; only zero or negative
		// arguments are used as given.
		if (newOffset > 0) {
			searchOffset = nextOffset;
		}
		else
			searchOffset = newOffset;
		
		// Intent und Receiver-Objekt für Webservice-Suche erzeugen
		webServiceReceiver = new WSResultReceiver(new Handler());
		// A new receiver is attached for each reload and replaces the one set in the intent.
		webServiceReceiver.setReceiver(this);
		// Query comes from the activity intent or, failing that, the action bar title, so a reload
		// keeps the search term.
		String query = mActivity.getIntent().getStringExtra("query");
		if(query == null && mActivity != null && mActivity.getActionBar() != null && mActivity.getActionBar().getTitle() != null)
			query = mActivity.getActionBar().getTitle().toString();
		if( query != null )
			webServiceIntent.putExtra("query", query);
		webServiceIntent.putExtra("receiver", webServiceReceiver);
		// Non-zero offset makes onReceiveResult append to the current adapter instead of replacing
		// it.
		webServiceIntent.putExtra("offset", searchOffset); // Aktuelles Offset
		webServiceIntent.putExtra("pageSize", pageSize);
		// Webservice Suche starten
		Object[] webServiceParams = { webServiceIntent, mActivity };
		new WSClientAsyncTask(mActivity).execute(webServiceParams);
	}
	
	/**
	 * Lets the host set the short-page counter used by the filter reload check.
	 */
	public void updateAddedItems(int count)
	{
		addedItems = count;
	}
	
	// --- Menu ---------------

	private void changeListViewType(MenuItem item)
	{
		// zwischen ListView und GridView umschalten
		if(mlistViewType == Constants.ListViewTypes.LIST.getId())
			mlistViewType = Constants.ListViewTypes.GRID.getId();			
		else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
			mlistViewType = Constants.ListViewTypes.LIST.getId();			

		// Aktionen am Layout für den Ansichtswechsel
		if(mlistViewType == Constants.ListViewTypes.LIST.getId())
		{
			// Icon shows the type the next tap will switch to.
			item.setIcon(R.drawable.ic_action_bar_grid);
			mContainer.findViewById(R.id.gridView).setVisibility(View.GONE);
			
			// Adapter updaten
			if(mediaAdapter != null)
				mediaAdapter.listViewType = Constants.ListViewTypes.LIST;

			mListView = (ListView) mContainer.findViewById(R.id.listView);
			// Sharing one adapter between both views keeps the loaded titles when switching.
			mListView.setAdapter(mediaAdapter);
			mListView.setSelection(listOffset);
			mListView.setVisibility(View.VISIBLE);
			mListView.setOnItemClickListener(this);
			mListView.setOnScrollListener(this);
		}
		else if(mlistViewType == Constants.ListViewTypes.GRID.getId())
		{
			item.setIcon(R.drawable.ic_action_bar_list);
			mContainer.findViewById(R.id.listView).setVisibility(View.GONE);
			
			// Adapter updaten
			if(mediaAdapter != null)
				mediaAdapter.listViewType = Constants.ListViewTypes.GRID;
			
			mGridView = (GridView) mContainer.findViewById(R.id.gridView);
			mGridView.setAdapter(mediaAdapter);
			mGridView.setSelection(listOffset);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnScrollListener(this);
		}
		
		// Stores the chosen type so onAttach and onCreateView use it next time.
		SharedPreferences.Editor editor = app.settings.edit();
		editor.putInt("listviewtype", mlistViewType);
		editor.commit();
	}

	/**
	 * Returns true for filter and view-type items, false for any other item.
	 */
	public boolean optionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (R.id.action_filter):
			onClickFilter();
			return true;
		case (R.id.action_viewtype):
				changeListViewType(item);
				return true;
		}
		return false;
	}
	
	/**
	 * Takes effect on the next onCreateView or updateFragmentView, unless updateListStructureData
	 * overwrites it first.
	 */
	public void setGridViewNumCols(int numCols)
	{
		mGridViewNumCols = numCols;
	}

	// --- Filter ---------------

	public void onClickFilter(View view)
	{
		onClickFilter();
	}
	
	/**
	 * Opening the dialog is all this does; applying the filter happens outside this fragment.
	 */
	public void onClickFilter()
	{
		showDialog(DIALOG_ID_FILTER);
	}
	
	/**
	 * Shows the dialog for the given selector through the fragment manager; unknown ids do
	 * nothing.
	 */
	private void showDialog(int dialogId)
	{
		FragmentManager fragmentManager = getFragmentManager();
		switch (dialogId) {
		case  (DIALOG_ID_FILTER):
			FilterDialog filterDialog = new FilterDialog();
			filterDialog.show(fragmentManager, "FilterDialog");
			break;
		case (DIALOG_ID_ERROR):
			NetworkErrorDialog errorDialog = new NetworkErrorDialog();
			errorDialog.show(fragmentManager, "NetworkErrorDialog");
			break;
		}
	}

}
