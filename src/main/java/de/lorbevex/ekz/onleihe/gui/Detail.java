package de.lorbevex.ekz.onleihe.gui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.fragment.DetailFragment;

/**
 * Detailansicht eines Titels. Die Ansicht selbst liefert das DetailFragment;
 * die Buttons des Fragments rufen über android:onClick diese Activity.
 */
public class Detail extends BaseActivity implements DetailFragment.DetailFragmentInterface {

	public static final String TAG = "Detail";

	private DetailFragment detailFragment;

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
		if (savedInstanceState != null) {
			detailFragment = (DetailFragment) getFragmentManager().findFragmentByTag(DetailFragment.class.getName());
		} else {
			detailFragment = new DetailFragment();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(container.getId(), detailFragment, DetailFragment.class.getName());
			fragmentTransaction.commit();
		}

		initDrawer(this, true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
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

	@Override
	public void onBackPressed() {
		// Ein vergrößertes Cover wird zuerst geschlossen.
		ImageView expandedImage = (ImageView) findViewById(R.id.expanded_image);
		if (expandedImage != null && expandedImage.getVisibility() == View.VISIBLE) {
			expandedImage.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}

	// From DetailFragmentInterface:
	@Override
	public void onClickSample(View v) {
		detailFragment.onSampleClick(v);
	}

	@Override
	public void onClickLendNow(View v) {
		detailFragment.onLendNowClick(v);
	}

	@Override
	public void zoomImageFromThumb(View thumbView, String url) {
		final ImageView expandedImage = (ImageView) findViewById(R.id.expanded_image);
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
		return false; // nur DetailFragment
	}

	public void startWebserviceProgressIndicator() {
		if (webServiceReceiverRequests <= 0) {
			webServiceReceiverRequests++;
		}
		if (webServiceReceiverRequests > 0) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	public void stopWebserviceProgressIndicator() {
		if (webServiceReceiverRequests > 0) {
			webServiceReceiverRequests--;
		}
		if (webServiceReceiverRequests == 0) {
			setProgressBarIndeterminateVisibility(false);
		}
	}
}
