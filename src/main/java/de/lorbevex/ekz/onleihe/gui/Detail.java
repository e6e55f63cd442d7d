/*
 * Activity that shows one title's details, with the search result list beside it when the layout
 * has a second pane. onCreate sets up both fragments. Button clicks and zoom requests arrive
 * through the DetailFragmentInterface methods and go back to the detail fragment. A list click
 * reloads the detail fragment in place, and filter dialog calls reach the list fragment only while
 * it is visible. A counter of running web service requests decides when the title bar spinner
 * shows.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.fragment.DetailFragment;
import de.lorbevex.ekz.onleihe.gui.fragment.SearchResultFragment;
import de.lorbevex.ekz.onleihe.gui.fragment.dialog.FilterDialog;
import de.lorbevex.ekz.onleihe.model.Title;

/**
 * Detailansicht eines Titels. Die Ansicht selbst liefert das DetailFragment;
 * die Buttons des Fragments rufen über android:onClick diese Activity. Auf
 * großen Bildschirmen steht die Trefferliste (SearchResultFragment) daneben.
 */
public class Detail extends BaseActivity implements DetailFragment.DetailFragmentInterface,
		SearchResultFragment.SearchResultFragmentInterface, FilterDialog.FilterDialogInterface {

	public static final String TAG = "Detail";

	private DetailFragment detailFragment;
	/**
	 * Stays null without a list pane, so every forward to it below checks for null first.
	 */
	private SearchResultFragment searchResultFragment;
	/**
	 * The list pane container, or null when the layout has none; hasMultipleFragments relies on
	 * this.
	 */
	private ViewGroup mSearchResultFragment;

	/**
	 * Number of web service requests still running, kept by the start and stop methods at the end
	 * of the class.
	 */
	private int webServiceReceiverRequests = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Init loading-progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		app = (OnleiheApplication) getApplicationContext();

		if (!app.isLoggedIn()) {
			Util.goLoginOrStartOnNotLoggedIn(this);
		}

		setContentView(R.layout.detail);

		ViewGroup container = (ViewGroup) findViewById(R.id.DetailFragment);
		// only the layout for large screens has the list pane
		mSearchResultFragment = (ViewGroup) findViewById(R.id.SearchResultFragment);
		// After a recreation the FragmentManager has already restored the fragments, so they are
		// looked up by their class-name tags instead of being added a second time.
		if (savedInstanceState != null) {
			detailFragment = (DetailFragment) getFragmentManager().findFragmentByTag(DetailFragment.class.getName());
			searchResultFragment = (SearchResultFragment) getFragmentManager().findFragmentByTag(SearchResultFragment.class.getName());
		} else {
			detailFragment = new DetailFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(container.getId(), detailFragment, DetailFragment.class.getName());
			// A list fragment is created only when the list pane exists; its column count comes
			// from the gridViewNumCols extra, or 1 when that extra is absent.
			if (mSearchResultFragment != null) {
				searchResultFragment = new SearchResultFragment();
				searchResultFragment.setGridViewNumCols(getIntent().getIntExtra("gridViewNumCols", 1));
				fragmentTransaction.replace(mSearchResultFragment.getId(), searchResultFragment, SearchResultFragment.class.getName());
			}
			// Both replacements go in one transaction, so the two panes are committed together.
			fragmentTransaction.commit();
		}

		initDrawer(this, true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate and the restore of saved state, so the toggle is synced
		// against the final drawer state.
		drawerToggle.syncState();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the activity's start to the analytics tracker; onStop reports the matching stop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Ein vergrößertes Cover wird zuerst geschlossen.
		ImageView expandedImage = (ImageView) findViewById(R.id.expanded_image);
		// The null check covers layouts that have no expanded_image view.
		if (expandedImage != null && expandedImage.getVisibility() == View.VISIBLE) {
			expandedImage.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Web service results are not handled by this activity.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}

	// From DetailFragmentInterface:
	@Override
	public void onClickSample(View v) {
		// Each click handler here only forwards the clicked view to the matching DetailFragment
		// method.
		detailFragment.onSampleClick(v);
	}

	@Override
	public void onClickLendNow(View v) {
		detailFragment.onLendNowClick(v);
	}

	@Override
	public void zoomImageFromThumb(View thumbView, String url) {
		final ImageView expandedImage = (ImageView) findViewById(R.id.expanded_image);
		// Shows the enlarged image view; tapping it, like pressing Back, hides it again.
		expandedImage.setVisibility(View.VISIBLE);
		expandedImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				expandedImage.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void navto(Class<?> whereto, String command) {
		navigateTo(whereto, command);
	}

	@Override
	public boolean hasMultipleFragments() {
		// True only for the large-screen layout, where onCreate found the list pane.
		return mSearchResultFragment != null;
	}

	// From SearchResultFragmentInterface: a title chosen in the list beside shows here.
	@Override
	public void onResultListItemClick(AdapterView<?> parent, View view, int position, long id, Title t, Intent nextActivityIntent) {
		// The chosen entry's intent reloads the detail fragment already on screen instead of
		// starting another Detail activity.
		detailFragment.updateCurrentDetailData(nextActivityIntent, true);
	}

	// From FilterDialogInterface:
	@Override
	public void updateAddedItems(int count) {
		// Filter dialog updates are dropped when there is no list fragment or when it is not
		// visible.
		if (searchResultFragment != null && searchResultFragment.isVisible()) {
			searchResultFragment.updateAddedItems(count);
		}
	}

	@Override
	public void updateActionbarFilterState() {
	}

	@Override
	public void reStartSearch(int index) {
		if (searchResultFragment != null && searchResultFragment.isVisible()) {
			searchResultFragment.reStartSearch(index);
		}
	}

	/**
	 * Each start adds one to the counter and shows the spinner.
	 */
	public void startWebserviceProgressIndicator() {
		webServiceReceiverRequests++;
		if (webServiceReceiverRequests > 0) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * The counter never goes below zero, and the spinner hides only at zero. Two starts and one
	 * stop leave 1, so the spinner stays; the second stop reaches 0 and hides it. A stop with no
	 * pending start leaves the counter at 0.
	 */
	public void stopWebserviceProgressIndicator() {
		if (webServiceReceiverRequests > 0) {
			webServiceReceiverRequests--;
		}
		if (webServiceReceiverRequests == 0) {
			setProgressBarIndeterminateVisibility(false);
		}
	}
}
