/*
 * Browses the library catalogue level by level ("ebene", 0 being the top level with the main
 * categories). It shows a category list and, when the layout has a second container, a search
 * result pane next to it. onCreate restores or creates the fragments and reads the level from the
 * launching intent. Category clicks and the up action build an intent with the navigation extras.
 * In single-pane layouts that intent starts a new Rummage or SearchResult activity; in two-pane
 * layouts it is handed to both fragments, which update in place. The fields for the level, the
 * fragments and the menu are shared by these callbacks, and the filter icon reads the filter flags
 * kept on the application object.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.google.analytics.tracking.android.EasyTracker;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.fragment.CategoryListFragment;
import de.lorbevex.ekz.onleihe.gui.fragment.SearchResultFragment;
import de.lorbevex.ekz.onleihe.gui.fragment.dialog.FilterDialog;
import de.lorbevex.ekz.onleihe.gui.helper.SearchHelper;
import de.lorbevex.ekz.onleihe.model.Category;
import de.lorbevex.ekz.onleihe.model.Title;

/**
 * Activity that receives callbacks from its category list fragment, its search result fragment and
 * the filter dialog, and routes them between the panes.
 */
public class Rummage extends BaseActivity
		implements CategoryListFragment.CategoryListFragmentInterface,
		SearchResultFragment.SearchResultFragmentInterface,
		FilterDialog.FilterDialogInterface {

	private static final String TAG = "Rummage";

	public OnleiheApplication app = null;

	CategoryListFragment categoryListFragment;
	SearchResultFragment searchResultFragment;

	private ViewGroup mCategoryListFragment;
	private ViewGroup mSearchResultFragment;

	private Menu mMenu;

	/**
	 * Current category depth. It is read from the launching intent as a string extra on a fresh
	 * start and from the saved bundle on recreation.
	 */
	private int ebene = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Init loading-progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The indeterminate progress feature has to be requested before setContentView, so this
		// call stays ahead of the layout.
		super.onCreate(savedInstanceState);

		app = (OnleiheApplication) getApplicationContext();
		
		// A logged-out user is sent to login, but this method does not return here, so the layout
		// and fragments are still set up.
		if (!app.isLoggedIn()) {
			Util.goLoginOrStartOnNotLoggedIn(this);
		}
		
		setContentView(R.layout.rummage);

		// A search intent is processed right away, before the fragment containers are looked up.
		handleIntent(getIntent());

		// Either container may be absent in a given layout. A null search container means
		// single-pane mode and drives hasMultipleFragments.
		mCategoryListFragment = (ViewGroup) findViewById(R.id.CategoryListFragment);
		mSearchResultFragment = (ViewGroup) findViewById(R.id.SearchResultFragment);

		if (savedInstanceState != null) {
			// Restore the state
			ebene = savedInstanceState.getInt("ebene", 0);
			
			if (mCategoryListFragment != null) {
				// Fragments are restored under their class names, the same keys
				// onSaveInstanceState uses.
				categoryListFragment = (CategoryListFragment) getFragmentManager()
						.getFragment(savedInstanceState,
								CategoryListFragment.class.getName());
			}

			if (mSearchResultFragment != null) {
				searchResultFragment = (SearchResultFragment) getFragmentManager()
						.getFragment(savedInstanceState,
								SearchResultFragment.class.getName());
			}
		} else {
			// Create a new Fragments to be placed in the activity layout

			if (mCategoryListFragment != null) {
				categoryListFragment = new CategoryListFragment();

				// Add the Fragment to the FragmentManager
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				// The fragment is tagged with its class name so the FragmentManager can find it
				// again under a stable key.
				fragmentTransaction.replace(mCategoryListFragment.getId(),
						categoryListFragment,
						CategoryListFragment.class.getName());
				fragmentTransaction.commit();
			}

			if (mSearchResultFragment != null) {
				searchResultFragment = new SearchResultFragment();

				// Add the Fragment to the FragmentManager
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(mSearchResultFragment.getId(),
						searchResultFragment,
						SearchResultFragment.class.getName());
				fragmentTransaction.commit();
			}

			// The level arrives as a string, for example "2", which becomes 2. A non-numeric value
			// would make parseInt throw, and a missing extra keeps level 0.
			String ebeneString = getIntent().getStringExtra("ebene");
			if (ebeneString != null) {
				ebene = Integer.parseInt(ebeneString);
			}

		}

		// in Rummage gibt es mehr als eine Ebene, deswegen wird kein
		// DrawerToggle benötigt. Nur in der ersten ist dies der Fall!
		if (ebene == 0) {
			// Only the top level gets a drawer toggle; deeper levels are built without it.
			initDrawer(this, true);
		} else {
			initDrawer(this, false);
		}
	}
	
	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
//		ActionBarDrawerToggle braucht Sync, um das Symbol richtig anzuzeigen
		if (ebene == 0) {
			// The toggle exists only when it was initialised at level 0, so the sync is limited to
			// that level.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onRestart() {
		// Always call the superclass method first
		super.onRestart();

		// Activity being restarted from stopped state

	}

	@Override
	public void onStart() {

		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);

		// The activity is about to become visible

		super.onStart();

	}

	@Override
	protected void onResume() {

		// The activity has become visible (it is now "resumed")!
		// Always call the superclass method first
		super.onResume();

	}

	@Override
	public void onPause() {
		// Another activity is taking focus (this activity is about to be
		// "paused")

		// Always call the superclass method first
		super.onPause();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The level is saved so a recreated activity restores it before it chooses whether to
		// build the drawer toggle.
		outState.putInt("ebene", ebene);

		if (categoryListFragment != null) {
			getFragmentManager().putFragment(outState,
					CategoryListFragment.class.getName(), categoryListFragment);
		}
		
		// The search fragment is saved only in two-pane mode, matching the restore path, which
		// reads it only when its container exists.
		if (hasMultipleFragments() && searchResultFragment != null) {
			getFragmentManager().putFragment(outState,
					SearchResultFragment.class.getName(), searchResultFragment);
		}
	}

	// Called when the activity is no longer visible at all (stopped, still
	// existed).
	@Override
	public void onStop() {

		EasyTracker.getInstance(this).activityStop(this);

		super.onStop();
		// The activity is no longer visible (it is now "stopped")

	}

	@Override
	public void onDestroy() {
		// call the superclass method first

		super.onDestroy();
		// the activity is about to be destroyed.

		mCategoryListFragment = null;
		mSearchResultFragment = null;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is kept so updateActionbarFilterState can change the filter icon later, from
		// outside this callback.
		mMenu = menu;

		boolean loggedIn = ((OnleiheApplication) getApplicationContext())
				.isLoggedIn();

		// The activity's own items and the search view are added only for a logged-in user. The
		// fragments below still add their items either way.
		if (loggedIn) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.menu_rummage, mMenu);
			
			// Associate searchable configuration with the SearchView
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

			MenuItem searchItem = mMenu.findItem(R.id.action_search);
			SearchView searchView = (SearchView) searchItem.getActionView();
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getComponentName()));
			 
			// Style the search plate of the SearchView
			LinearLayout ll = (LinearLayout) searchView.findViewById(searchView.getContext().getResources()
			        .getIdentifier("android:id/search_plate", null, null));
			ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light));
		}

		if (mCategoryListFragment != null && categoryListFragment != null) {
			categoryListFragment.onCreateOptionsMenu(mMenu, getMenuInflater());
		}

		if (mSearchResultFragment != null && searchResultFragment != null) {
			searchResultFragment.onCreateOptionsMenu(mMenu, getMenuInflater());
		}

		// Sets the filter icon as soon as the menu exists, so it reflects the current filter
		// flags.
		updateActionbarFilterState();

		return super.onCreateOptionsMenu(mMenu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The category list is asked first. Because of short-circuiting, the search pane sees the
		// item only if the list did not consume it.
		if ((mCategoryListFragment != null && categoryListFragment
				.onOptionsItemSelected(item))
				|| (mSearchResultFragment != null && searchResultFragment
						.onOptionsItemSelected(item))) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		handleIntent(intent);
		
	}
	
	private void handleIntent(Intent intent) {

		// Only ACTION_SEARCH intents start a search; any other action is ignored here.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			SearchHelper.performSearch(this, intent);

		}
	}

	@Override
	public void updateActionbarFilterState() {
		
		if (mMenu != null) {
		
			MenuItem filterItem = mMenu.findItem(R.id.action_filter);
			
			if (filterItem != null) {
		
				// The plain icon appears only when every media type is enabled and availableOnly
				// is off. Any other combination, for example eMusic false, shows the active-filter
				// icon.
				if (!app.availableOnly &&
						app.eBooksEpub &&
						app.eBooksPdf &&
						app.eMagazine &&
						app.eAudio &&
						app.eMusic
						) {
					
					filterItem.setIcon(R.drawable.ic_action_bar_filter);
					
				} else {
					
					filterItem.setIcon(R.drawable.ic_action_bar_filter_aktiv);

				}
		
			}
		
		}
		
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

	}

	@Override
	public void updateAddedItems(int count) {
		
		// The count is forwarded only while the search pane is shown.
		if (searchResultFragment != null && searchResultFragment.isVisible()) {
			searchResultFragment.updateAddedItems(count);
		}
	
	}

	// wird beim Umschalten des Filters von der Activity (~ FilterDialog) aufgerufen
	@Override
	public void reStartSearch(int index) {

		// The fragment is looked up by container id through the FragmentManager, not through the
		// field of the same name that it shadows here.
		SearchResultFragment searchResultFragment = (SearchResultFragment) getFragmentManager()
				.findFragmentById(R.id.SearchResultFragment);

		if (searchResultFragment != null && searchResultFragment.isVisible()) {
			searchResultFragment.reStartSearch(index);
		}
		
	}
	
    @Override
	public boolean hasMultipleFragments() {
		// Two-pane mode is decided only by whether the layout has the search result container.
		return mSearchResultFragment != null;
	}

	
	// From CategoryListFragmentInterface:
    @Override
	public void onCategoryListItemClick(AdapterView<?> parent, View view, int position,
			long id, int ebene) {

		// Each list row carries its model object as a view tag; rows without one are ignored.
		Object object = view.getTag(R.id.object);

		if (object == null) {

			return;

		}

		// The class names are compared exactly, so only objects whose class is exactly Category
		// are handled.
		if (Category.class.getName().equals(object.getClass().getName())) {

			Category cat = (Category) view.getTag(R.id.object);
		
			// ---------- Check for news category
			if (cat.contentType == Category.ContentTypes.NEWS.getId()) {
					Intent intent = new Intent(this, SearchResult.class);

					intent.putExtra("libId", app.getLibraryId());

					// News ids 0, 1 and 2 select new, best and returned titles. Any other id
					// leaves the intent without a command extra.
					int catId = Integer.parseInt(cat.id);
	
	   				switch (catId) {
	   				case 0: intent.putExtra("command", Constants.SR_COMMAND_NEWTITLES); break;
	   				case 1: intent.putExtra("command", Constants.SR_COMMAND_BESTTITLES); break;
	   				case 2: intent.putExtra("command", Constants.SR_COMMAND_RETURNEDTITLES); break;
	   				}
					
					// In single-pane mode a SearchResult activity is opened; in two-pane mode the
					// existing result pane is updated instead.
					if (mSearchResultFragment == null) {
						
						startActivity(intent);
	
					} else if (searchResultFragment != null) {
						searchResultFragment.updateCurrentSearchData(
								intent, true);
					}
			
			// ---------- Check for topics category
			} else if (cat.contentType == Category.ContentTypes.TOPICS.getId()) {
	
				// Suchergebnis-View anzeigen

				String selectedItemId;
				String selectedItemTitle;
				int selectedItemPosition;
				Category selectedItemCategory;
				String categoryId;
				int nextEbene;
				String parentId;
				String parentName;

				Intent nextActivityIntent;

				// Basis für die nächste Ebene oder die Suchergebnisse
				if (cat.subcategories) {

					// A category with subcategories leads one level deeper, with itself as the
					// parent and no selected item. For example, at level 1 the next intent carries
					// "2".
					nextActivityIntent = new Intent(this, Rummage.class);

					nextEbene = ebene + 1;
					parentId = cat.id;
					parentName = cat.name;

					selectedItemId = null;
					selectedItemTitle = null;
					selectedItemPosition = -1;
					selectedItemCategory = null;
					categoryId = parentId;

				} else {

					// A leaf category opens its results at the same level. The parent comes from
					// the list fragment, and the clicked category, its id and its position become
					// the selection.
					nextActivityIntent = new Intent(this, SearchResult.class);

					nextEbene = ebene;
					parentId = categoryListFragment.getParentId();
					parentName = categoryListFragment.getParentName();
					
					selectedItemId = cat.id;
					selectedItemTitle = cat.name;
					selectedItemPosition = position;
					selectedItemCategory = cat;
					categoryId = selectedItemId;

				}

				nextActivityIntent.putExtra("libId", app.getLibraryId());
				
				nextActivityIntent.putExtra("command", Constants.SR_COMMAND_CATEGORY);
				nextActivityIntent.putExtra("navMode", 2);
				// The level is sent as a string because onCreate reads it back with getStringExtra
				// and parseInt.
				nextActivityIntent.putExtra("ebene", Integer.toString(nextEbene));
				nextActivityIntent.putExtra("parentId", parentId);
				nextActivityIntent.putExtra("parentName", parentName);
				nextActivityIntent.putExtra("selectedItemPosition", selectedItemPosition);
				nextActivityIntent.putExtra("selectedItemCategoryId", selectedItemId);
				nextActivityIntent.putExtra("selectedItemCategoryTitle", selectedItemTitle);
				nextActivityIntent.putExtra("selectedItemCategory", selectedItemCategory);
				nextActivityIntent.putExtra("categoryId", categoryId);
				nextActivityIntent.putExtra("categoryTitle", cat.name);
			
				// In single-pane mode both branches just start the target activity; only two-pane
				// mode distinguishes them.
				if (mSearchResultFragment == null) {
	
					if (cat.subcategories) {
	
						startActivity(nextActivityIntent);
	
					} else {
	
						startActivity(nextActivityIntent);
	
					}
	
				} else {
	
					if (cat.subcategories) {
	
						if (mCategoryListFragment != null && categoryListFragment != null) {

							// Moving deeper in two-pane mode drops the drawer toggle;
							// updateNavigationDrawer turns it back on.
							deacticateDrawerToggle();

							// The two branches differ only in the flag passed to the category
							// list: true when descending, false for a leaf.
							categoryListFragment.updateCurrentCategoryData(
									nextActivityIntent, true);
	
							searchResultFragment.updateCurrentSearchData(
									nextActivityIntent, true);
	
						}
	
					} else {
	
						if (mSearchResultFragment != null && searchResultFragment != null) {
	
							categoryListFragment.updateCurrentCategoryData(
									nextActivityIntent, false);
	
							searchResultFragment.updateCurrentSearchData(
									nextActivityIntent, true);
							
						}
	
					}
	
				}

			}

		}

	}

    /**
     * Opens the full listing built by the list fragment, either as a new activity or in the result
     * pane.
     */
    @Override
	public void onShowAllClick(View view, Intent nextActivityIntent) {
		
		if (mSearchResultFragment == null) {

			startActivity(nextActivityIntent);

		} else if (searchResultFragment != null) {

			searchResultFragment.updateCurrentSearchData(
					nextActivityIntent, true);
			
		}
		
	}

    @Override
	public void updateNavigationDrawer() {
		
		// Called back by the fragments to restore the drawer toggle removed during deeper
		// navigation.
		activateDrawerToggle(this);
		
	}

    
	 // From SearchResultFragmentInterface:
    @Override
	public void onResultListItemClick (AdapterView<?> parent, View view, int position, long id, Title adapterItemTitle, Intent nextActivityIntent) {
		startActivity(nextActivityIntent);
	}

    @Override
	public void onOptionItemClick(MenuItem item) {
			
			String tempThemaId = null;
			String tempThemaName = null;
			String tempSelectedItemId = null;
			String tempSelectedItemPosition = null;
	
			// Navigates up. The stored entry for the current level gives the parent id and name,
			// plus any selected item id and position.
			int tmpEbene = categoryListFragment.getEbene();
	
			String[] tempThemenEbene = app.getThemenEbene(tmpEbene);
	
			if (tempThemenEbene != null) {
	
				tempThemaId = tempThemenEbene[0];
				tempThemaName = tempThemenEbene[1];
				tempSelectedItemId = tempThemenEbene[2];
				tempSelectedItemPosition = tempThemenEbene[3];
	
			}
	
			// Ohne ausgewählten Eintrag eine Ebene zurückgehen
			if (tempSelectedItemId != null
					|| (tempSelectedItemPosition != null && !tempSelectedItemPosition
							.equals("-1"))) {
			} else {
				// With no selected entry at this level, navigation goes back one level. For
				// example, level 2 becomes 1, and the parent is read from the entry stored for
				// level 1.
				tmpEbene--;
				tempThemenEbene = app.getThemenEbene(tmpEbene);
				if (tempThemenEbene != null) {
					tempThemaId = tempThemenEbene[0];
					tempThemaName = tempThemenEbene[1];
				}
			}
			
			String selectedItemCategoryId = null;
			String selectedItemCategoryTitle = null;
			int selectedItemPosition = -1;
			Category selectedItemCategory = null;
	
			Intent nextActivityIntent = new Intent(this, Rummage.class);
			
			// Level 0 lists the main categories, so no category command is sent for it.
			if (tmpEbene != 0) { // 0: Erste Themen-Ebene mit Haupkategorien
				nextActivityIntent.putExtra("command", Constants.SR_COMMAND_CATEGORY);
			}

			// navMode 1 marks upward navigation, while category clicks send 2. The selection
			// extras are all cleared.
			nextActivityIntent.putExtra("navMode", 1);
			nextActivityIntent.putExtra("ebene", Integer.toString(tmpEbene));
			nextActivityIntent.putExtra("parentId", tempThemaId);
			nextActivityIntent.putExtra("parentName", tempThemaName);
			nextActivityIntent.putExtra("selectedItemPosition", selectedItemPosition);
			nextActivityIntent.putExtra("selectedItemCategoryId", selectedItemCategoryId);
			nextActivityIntent.putExtra("selectedItemCategoryTitle", selectedItemCategoryTitle);
			nextActivityIntent.putExtra("selectedItemCategory", selectedItemCategory);
			nextActivityIntent.putExtra("selectedItemCategory", selectedItemCategory);
			nextActivityIntent.putExtra("categoryId", tempThemaId);
			
			// Two-pane mode updates both panes in place. Otherwise a new Rummage activity is
			// started for the target level.
			if (hasMultipleFragments()) {
				
				categoryListFragment.updateCurrentCategoryData(
						nextActivityIntent, true);
	
				searchResultFragment.updateCurrentSearchData(
						nextActivityIntent, true);
	
			} else {
	
				startActivity(nextActivityIntent);
	
			}
	
		}
	
   /**
    * The counter is raised only from zero or below, so it never exceeds 1. For example, two starts
    * leave it at 1, and a single stop hides the spinner.
    */
   public void startWebserviceProgressIndicator() {
	   if (webServiceReceiverRequests <= 0) {
		   webServiceReceiverRequests++;   
	   }
	   
	   if (webServiceReceiverRequests > 0) {
		   setProgressBarIndeterminateVisibility(true);
	   }
   }
   
   /**
    * The counter never drops below zero, and the spinner is hidden once it reaches zero.
    */
   public void stopWebserviceProgressIndicator() {
	   if (webServiceReceiverRequests> 0) {
		   webServiceReceiverRequests--;
	   }
	   
	   if (webServiceReceiverRequests == 0) {
		   setProgressBarIndeterminateVisibility(false);
	   }
   }
   
	private int webServiceReceiverRequests = 0;

}
