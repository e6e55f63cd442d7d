/*
 * Hosts a list inside a DrawerLayout and ties it to the host activity's action bar. onCreateView
 * inflates the container and list, setDrawerContent then installs an adapter and a click wrapper,
 * and setUp registers an ActionBarDrawerToggle. The toggle's open and close callbacks refresh the
 * options menu and notify an optional DrawerStateListener. setUp must run before
 * onConfigurationChanged or onOptionsItemSelected, which use the toggle without a null check. The
 * host activity must be a ReaderMainActivity, since it is cast to that type.
 */
package de.lorbevex.ekz.onleihe.reader.navigationdrawer;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;

import java.lang.ref.WeakReference;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	private static final String TAG = "NavigationDrawerFragment";

	private ListView drawerList;
	private LinearLayout drawerContainer;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private View drawerView;

	/**
	 * Held weakly so the fragment does not keep the listener alive; it starts empty, so drawer
	 * events notify no one until a listener is set.
	 */
	private WeakReference<DrawerStateListener> drawerListenerRef = new WeakReference<NavigationDrawerFragment.DrawerStateListener>(
			null);

	public interface DrawerStateListener {
		public void onDrawerClosed();

		public void onDrawerOpened();
	}

	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setDrawerStateListener(DrawerStateListener drawerListener) {
		this.drawerListenerRef = new WeakReference<DrawerStateListener>(
				drawerListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opts the fragment into options-menu callbacks, so home-button presses reach
		// onOptionsItemSelected and from there the toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		drawerContainer = (LinearLayout) inflater.inflate(ResourceIds.LayoutRes.rmsdk__fragment_navigation_drawer, container, false);
		drawerList = (ListView) this.drawerContainer.findViewById(ResourceIds.IdRes.rmsdk__lvNavigationDrawer);
		return this.drawerContainer;
	}

	/**
	 * Must be called after onCreateView, because drawerList is used without a null check.
	 */
	public void setDrawerContent(DrawerContent content) {
		final DrawerContent drawerContent = content;
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// drawerLayout is only set by setUp, so before that the click is forwarded without
				// closing the drawer.
				if (drawerLayout != null) {
					drawerLayout.closeDrawer(drawerView);
				}
				// The content's listener is looked up on every click rather than cached, and
				// receives the click after the close request.
				drawerContent.getItemClickListener().onItemClick(
						parent, view, position, id);
			}
		});
		drawerList.setAdapter(drawerContent.getAdapter());
	}

	/**
	 * fragmentId names the drawer view in the activity that item clicks close.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		ActionBar actionBar = getActionBarCompat();
		int color;
		ReaderMainActivity mainActivity = (ReaderMainActivity) getActivity();
		// Icons take the popup theme's accent color, or white when the activity has no popup
		// theme.
		if (mainActivity.getPopupTheme() != null) {
			color = mainActivity.getPopupTheme().getAccentColor();
		} else {
			color = Color.WHITE;
		}
		Drawable drawable = ContextCompat.getDrawable(getContext(), ResourceIds.DrawableRes.rmsdk__ic_navigation);
		Drawable compatDrawable = DrawableCompat.wrap(drawable);
		// mutate gives this drawable its own state, so the tint does not change other drawables
		// loaded from the same resource.
		drawable.mutate();
		DrawableCompat.setTint(compatDrawable, color);

		// Without an action bar the tinted indicator is never shown; the case is only logged.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(compatDrawable);
		} else {
			Log.e(TAG, "*** ActionBar is null!");
		}

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(
				getActivity(), /* host Activity */
				drawerLayout, /* DrawerLayout object */
				ResourceIds.StringResources.NAVIGATION_DRAWER_OPEN, /* "open drawer" description */
				ResourceIds.StringResources.NAVIGATION_DRAWER_CLOSE /* "close drawer" description */
		) {

			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The callback can arrive after the fragment is detached, when getActivity() would
				// return null.
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				// Realigns the indicator icon with the drawer's settled state.
				syncState();
				DrawerStateListener drawerListener = drawerListenerRef.get();
				if (drawerListener != null) {
					drawerListener.onDrawerClosed();
				}
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				syncState();
				DrawerStateListener drawerListener = drawerListenerRef.get();
				if (drawerListener != null) {
					drawerListener.onDrawerOpened();
				}
			}
		};

		// Tints the toggle's arrow in the same color as the custom indicator, so both icons match.
		drawerToggle.getDrawerArrowDrawable().setColor(color);

		// Without this registration the toggle would get no slide, open or close events.
		drawerLayout.addDrawerListener(drawerToggle);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle reload its resources for the new configuration; this throws if setUp was
		// never called.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home item by opening or closing the drawer; other items fall
		// through to the default handling.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBarCompat() {
		// Throws ClassCastException if the host is not a ReaderMainActivity.
		return ((ReaderMainActivity) getActivity()).getSupportActionBar();
	}
}
