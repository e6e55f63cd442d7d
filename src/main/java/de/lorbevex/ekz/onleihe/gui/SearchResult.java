package de.lorbevex.ekz.onleihe.gui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.fragment.SearchResultFragment;
import de.lorbevex.ekz.onleihe.gui.fragment.dialog.FilterDialog;
import de.lorbevex.ekz.onleihe.gui.helper.SearchHelper;
import de.lorbevex.ekz.onleihe.model.Title;

/**
 * Single-pane screen holding only the result list. Every onCreate, re-creation included, places a
 * new fragment in the container.
 */
public class SearchResult extends BaseActivity 
									implements SearchResultFragment.SearchResultFragmentInterface,
											FilterDialog.FilterDialogInterface {
	
	public static final String TAG = "SearchResult";

	private ViewGroup mSearchResultFragment;

	private Menu mMenu;

	SearchResultFragment searchResultFragment;
		
		// Activity lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		// Init loading-progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Must follow requestWindowFeature and come before setContentView, which the platform
		// requires.
		super.onCreate(savedInstanceState);
				
		app = (OnleiheApplication) getApplicationContext();
		
		// Creation continues after this call either way.
		if (!app.isLoggedIn()) {
			Util.goLoginOrStartOnNotLoggedIn(this);
		}
	
			setContentView(R.layout.search_result);

			handleIntent(getIntent());

			mSearchResultFragment = (ViewGroup) findViewById(R.id.SearchResultFragment);

			if (mSearchResultFragment != null) {

				searchResultFragment = new SearchResultFragment();
				
				// Add the Fragment to the FragmentManager
		        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		        // Tagged with the class name, the same tag Rummage uses for this fragment.
		        fragmentTransaction.replace(mSearchResultFragment.getId(), searchResultFragment, SearchResultFragment.class.getName());
		        fragmentTransaction.commit();        
			}

			// ------------ Drawer

			initDrawer(this, true);
			
		}

    @Override
	protected void onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
//		ActionBarDrawerToggle braucht Sync, um das Symbol richtig anzuzeigen
		drawerToggle.syncState();
	}

	  @Override
	  public void onRestart() {  
		    // Always call the superclass method first
		    super.onRestart();
	
		    // Activity being restarted from stopped state
	
		  }

	  @Override
	  public void onStart() {  
		    super.onStart();
			// Paired with activityStop in onStop.
			EasyTracker.getInstance(this).activityStart(this);

		    // The activity is about to become visible
		  }

	  // Called when the activity has become visible (every time it receives focus).
	  @Override
		protected void onResume() {
			
			// The activity has become visible (it is now "resumed")!
			// Always call the superclass method first
			super.onResume();

		}

	  @Override
	  public void onPause() {  
		  // Another activity is taking focus (this activity is about to be "paused")

		    // Always call the superclass method first
		    super.onPause();

		  }

	 // Called when the activity is no longer visible at all (stopped, still existed).
	  @Override
	  public void onStop() {    
	    super.onStop();
	    // The activity is no longer visible (it is now "stopped")
	    
	    EasyTracker.getInstance(this).activityStop(this);
	    
	  }

		@Override
		public void onDestroy() {
			// call the superclass method first
			super.onDestroy();
			// the activity is about to be destroyed.
			
		}

		@Override
		protected void onNewIntent(Intent intent) {
			
			handleIntent(intent);
			
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {

			// Kept so filter changes can update the icon later.
			mMenu = menu;

			if (mSearchResultFragment != null && searchResultFragment != null) {
				searchResultFragment.onCreateOptionsMenu(mMenu, getMenuInflater());
			}

			updateActionbarFilterState();
			
			return super.onCreateOptionsMenu(mMenu);
			
		}

		// Handle presses on the action bar items
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			if (mSearchResultFragment != null && searchResultFragment.onOptionsItemSelected(item)) {
				return true;
			} else {
			    return super.onOptionsItemSelected(item);			
			}

		}

		public void onClickPerformSearch(View view) {
			
			SearchHelper.performSearch(this);
			
		}

		private void handleIntent(Intent intent) {

			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

				SearchHelper.performSearch(this, intent);

			}
		}

		@Override
		public void updateActionbarFilterState() {
			
			if (mMenu != null) {
			
				MenuItem filterItem = mMenu.findItem(R.id.action_filter);
				
				if (filterItem != null) {
			
					// The plain icon only when nothing is filtered: all media types on and
					// availableOnly off.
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
			
			if (searchResultFragment != null && searchResultFragment.isVisible()) {
				searchResultFragment.updateAddedItems(count);
			}
		
		}

		// wird beim Umschalten des Filters von der Activity (~ FilterDialog) aufgerufen
		@Override
		public void reStartSearch(int index) {

			// Looked up by container id; this local hides the field.
			SearchResultFragment searchResultFragment = (SearchResultFragment) getFragmentManager()
					.findFragmentById(R.id.SearchResultFragment);

			if (searchResultFragment != null && searchResultFragment.isVisible()) {
				searchResultFragment.reStartSearch(index);
			}
			
		}
		
	// From SearchResultFragmentInterface:
    @Override
	public void onResultListItemClick (AdapterView<?> parent, View view, int position, long id, Title adapterItemTitle, Intent nextActivityIntent) {
		startActivity(nextActivityIntent);
	}
    
  @Override
	public boolean hasMultipleFragments() {
		return false; // nur SearchResultFragment
	}

  /**
   * Stays at most 1, so a single stop hides the indicator: start, start, stop gives 1, 1, 0.
   */
  public void startWebserviceProgressIndicator() {
	   if (webServiceReceiverRequests <= 0) {
		   webServiceReceiverRequests++;   
	   }
	   
	   if (webServiceReceiverRequests > 0) {
		   setProgressBarIndeterminateVisibility(true);
	   }
  }
  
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
