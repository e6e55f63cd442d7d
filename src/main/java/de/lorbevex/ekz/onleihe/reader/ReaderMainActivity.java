/*
 * Runs the e-book reader screen: onCreate reads a lending id from the launching intent and
 * resolves the book through a reader facade. When a book is found, it sets up a navigation drawer,
 * a theme manager and five content fragments stacked hidden in one container, then shows the
 * reader fragment and starts loading the book. Switching between reader, contents, bookmarks,
 * highlights and search goes through showView, which hides the visible fragments and manages the
 * fragment back stack by fragment titles. Failures while resolving the book or creating the reader
 * end the activity through finishWithResult. Static fields share the latest activity, the current
 * reader, the screen density, visibility flags and a scheduled executor with other code.
 */
package de.lorbevex.ekz.onleihe.reader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.impl.ReaderFacadeImpl;
import de.lorbevex.ekz.onleihe.interfaces.utils.BrandTheme;
import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.interfaces.utils.ResultCode;
import de.lorbevex.ekz.onleihe.reader.fragments.BaseReaderFragment;
import de.lorbevex.ekz.onleihe.reader.fragments.BookmarksFragment;
import de.lorbevex.ekz.onleihe.reader.fragments.HighlightsFragment;
import de.lorbevex.ekz.onleihe.reader.fragments.NavigationItemsFragment;
import de.lorbevex.ekz.onleihe.reader.fragments.ReaderViewFragment;
import de.lorbevex.ekz.onleihe.reader.fragments.SearchFragment;
import de.lorbevex.ekz.onleihe.reader.navigationdrawer.NavigationDrawerFragment;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.NightTheme;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ThemeManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKEventManager;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.rmsdk.async.ReaderCreateCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The reader's main activity. It initializes the reader UI and the
 * different fragments.
 * 
 */
public class ReaderMainActivity extends AppCompatActivity
		implements NavigationDrawerFragment.DrawerStateListener {

	private static final String TAG = ReaderMainActivity.class.getSimpleName();

	/**
	 * A list of the different visible UI view modes.
	 * 
	 */
	public enum ViewMode {
		/**
		 * Each value maps to exactly one fragment field in getFragmentFor.
		 */
		READER_VIEW, CONTENTS_VIEW, BOOKMARKS_VIEW, HIGHLIGHTS_VIEW, SEARCH_VIEW
	}

	/**
	 * Stays 1.0 until an activity runs onCreate, so before that dpToPx just rounds the dp value.
	 */
	private static float displayDensity = 1.0f;

	/**
	 * Weak, so this static field does not keep a finished activity in memory; each onCreate points
	 * it at the newest instance.
	 */
	private static WeakReference<Activity> activityRef = new WeakReference<>(
			null);

	private NavigationDrawerFragment navigationDrawer;
	private ReaderViewFragment readerFragment;
	private NavigationItemsFragment contentsFragment;
	private BookmarksFragment bookmarksFragment;
	private HighlightsFragment highlightsFragment;
	private SearchFragment searchFragment;

	/**
	 * The fragment last passed to showView or accepted by onFragmentSelected; drawer open and
	 * close events are forwarded to it.
	 */
	private BaseReaderFragment currentFragment;

	private ThemeManager themeManager;

	/**
	 * Null when the intent has no popup theme extra; every use in this class checks for null or
	 * sits behind that extra check.
	 */
	private BrandTheme popupTheme;

	/**
	 * Null means loadLendingInfo has already started finishing the activity, and onCreate then
	 * skips all setup.
	 */
	private BookItem lendingInfo;

	/**
	 * The reading theme handed to a fragment each time showView shows it; a NightTheme also
	 * switches the action bar to a fixed dark colour.
	 */
	private ReadingTheme mCustomTheme;

	/**
	 * Set in loadLendingInfo; getEventManager returns null while it is null.
	 */
	private ReaderFacade readerManager = null;

	/**
	 * A separate Picasso instance for the drawer logo, kept so onDestroy can shut it down.
	 */
	private Picasso logoPicasso;

	private static WeakReference<ReaderBase> readerRef = new WeakReference<>(
			null);
	
	/**
	 * One pool with three core threads, shared by every instance of the activity through
	 * getExecutor.
	 */
	private static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published before any setup, so code reached from the rest of onCreate can find this
		// instance through getCurrentActivity.
		activityRef = new WeakReference<Activity>(ReaderMainActivity.this);

		ReaderMainActivity.displayDensity = this.getResources()
				.getDisplayMetrics().density;

		this.setContentView(ResourceIds.LayoutRes.rmsdk__activity_demain);
		final Toolbar toolbar =
				(Toolbar) this.findViewById(ResourceIds.IdRes.rmsdk__toolbar);

		this.setSupportActionBar(toolbar);

		final Intent intent = this.getIntent();
		// The popup theme must be read before setupNavigationDrawer, because loadLogo uses it to
		// choose the logo source.
		if (intent != null && intent.hasExtra("areader_popup_theme")) {
			this.popupTheme = (BrandTheme) intent
					.getParcelableExtra("areader_popup_theme");
		}

		// When this returns null, finishWithResult has already been called, so nothing else is
		// built.
		this.lendingInfo = this.loadLendingInfo();
		if (this.lendingInfo != null) {
			this.setupNavigationDrawer();

			this.themeManager = new ThemeManager(this);
			// Read before any fragment is shown, since showView passes this theme to the fragment
			// it shows.
			this.mCustomTheme = this.themeManager.getTheme();

			this.readerFragment = new ReaderViewFragment();
			this.searchFragment = new SearchFragment();
			this.contentsFragment = new NavigationItemsFragment();
			// The contents, bookmarks and highlights fragments are each tied to the reader
			// fragment through setHost.
			this.contentsFragment.setHost(this.readerFragment);
			this.bookmarksFragment = new BookmarksFragment();
			this.bookmarksFragment.setHost(this.readerFragment);
			this.highlightsFragment = new HighlightsFragment();
			this.highlightsFragment.setHost(this.readerFragment);

			final FragmentManager fragmentManager = this.getSupportFragmentManager();
			final FragmentTransaction ft = fragmentManager.beginTransaction();
			// All five fragments share one container and start hidden, so visibility alone decides
			// which one is on screen.
			ft.add(ResourceIds.IdRes.rmsdk__view_container, this.readerFragment);
			ft.hide(this.readerFragment);
			ft.add(ResourceIds.IdRes.rmsdk__view_container,
					this.contentsFragment);
			ft.hide(this.contentsFragment);
			ft.add(ResourceIds.IdRes.rmsdk__view_container,
					this.bookmarksFragment);
			ft.hide(this.bookmarksFragment);
			ft.add(ResourceIds.IdRes.rmsdk__view_container,
					this.highlightsFragment);
			ft.hide(this.highlightsFragment);
			ft.add(ResourceIds.IdRes.rmsdk__view_container, this.searchFragment);
			ft.hide(this.searchFragment);
			ft.commit();

			// Runs the commit right away, so the fragments are already added when showView checks
			// isAdded before showing one.
			fragmentManager.executePendingTransactions();
			this.showView(ViewMode.READER_VIEW);

			// Only a failed reader creation is handled here; it finishes with RMSDK_ERROR and
			// passes the reader's error message back.
			this.readerFragment.loadContent(this.lendingInfo.getRecord(), this,
					new ReaderCreateCallback() {
						@Override
						public void handleReaderCreate(Types.RET_CODE result,
								ReaderBase reader, String errorMessage) {
							if (result != Types.RET_CODE.SUCCESS) {
								ReaderMainActivity.this
										.finishWithResult(
												ResultCode.RMSDK_ERROR,
												errorMessage);
							}
						}
					});

			this.prepareTheme();
			ft.show(this.readerFragment);
		}
	}

	/**
	 * With a popup theme extra, colours the action bar and the status bar with the theme's primary
	 * colour (or a fixed dark colour under NightTheme) and tints the book title with the accent
	 * colour. Without the extra, only the plain title is set.
	 */
	private void prepareTheme() {
		final Intent intent = this.getIntent();
		final ActionBar actionBar = this.getSupportActionBar();

		final DrawerLayout drawerLayout =
				(DrawerLayout) this.findViewById(ResourceIds.IdRes.rmsdk__drawer_layout);

		if (intent != null && intent.hasExtra("areader_popup_theme")) {
			this.popupTheme =
					(BrandTheme) intent.getParcelableExtra("areader_popup_theme");

			final int mPrimaryColor;
			if (this.mCustomTheme instanceof NightTheme) {
				mPrimaryColor = Color.parseColor("#2f3534");
			} else {
				mPrimaryColor = this.popupTheme.getPrimaryColor();
			}

			if (actionBar != null) {
				ColorDrawable colorDrawable =
						new ColorDrawable(mPrimaryColor);
				actionBar.setBackgroundDrawable(colorDrawable);
				if (this.lendingInfo != null) {
					Spannable span =
							new SpannableString(this.lendingInfo.getTitle());
					// The span covers the whole title, from 0 to its length.
					span.setSpan(
							new ForegroundColorSpan(
									this.popupTheme.getAccentColor()),
							0, span.length(),
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					actionBar.setTitle(span);
				}
				ReaderMainActivity.updateNavigationState(false);
			} else {
				Log.w(ReaderMainActivity.TAG,
						"ActionBar is null in prepareTheme (1).");
			}

			if (drawerLayout != null) {
				drawerLayout.setStatusBarBackgroundColor(mPrimaryColor);
			}
		} else { // setup the default theme
			if (actionBar != null) {
				// lendingInfo can't be null here, the activity is finished
				// with an error in this case
				if (this.lendingInfo != null) {
					actionBar.setTitle(this.lendingInfo.getTitle());
				}
				ReaderMainActivity.updateNavigationState(false);
			} else {
				Log.w(ReaderMainActivity.TAG,
						"ActionBar is null in prepareTheme (2).");
			}
		}
	}

	/**
	 * Checks the steps in order: intent present, lending id extra present, facade obtainable, book
	 * found. A failed step calls finishWithResult with INVALID_INTENT or RMSDK_ERROR and null is
	 * returned. finish only takes effect later, so the caller must check the result for null.
	 */
	private BookItem loadLendingInfo() {
		BookItem result = null;

		final Intent intent = this.getIntent();
		if (intent == null) {
			this.finishWithResult(ResultCode.INVALID_INTENT,
					"No intent found.");
		} else {
			final String lendingId =
					intent.getStringExtra("mLendingID");
			if (lendingId == null) {
				this.finishWithResult(ResultCode.INVALID_INTENT,
						"Missing lendingId in intent.");
			} else {

				try {
					// If getInstance throws an exception whose message is null, finishWithResult
					// takes its no-message branch: it saves no reader state here and returns the
					// code without an error extra.
					this.readerManager = ReaderFacadeImpl
							.getInstance(this.getApplicationContext());
				} catch (final Exception e) {
					this.finishWithResult(ResultCode.RMSDK_ERROR,
							e.getMessage());
					return null;
				}
				result = this.readerManager.getBook(lendingId);
				if (result == null) {
					this.finishWithResult(ResultCode.INVALID_INTENT,
							"No book found for lendingId.");
				}
			}
		}

		return result;

	}

	public SearchFragment getSearchFragment() {
		return this.searchFragment;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only visible reader fragments are told about the change; hidden ones are not notified.
		final List<BaseReaderFragment> fragments = this.getReaderFragments();
		for (final BaseReaderFragment readerFragment : fragments) {
			readerFragment.onOrientationChange();
		}
	}

	public ThemeManager getThemeManager() {
		return this.themeManager;
	}

	public void applyTheme(final ReadingTheme customTheme) {
		// Only visible fragments receive the theme right away; it is also stored in mCustomTheme,
		// which showView later passes to the fragment it shows.
		for (final BaseReaderFragment fragment : this.getReaderFragments()) {
			fragment.setTheme(customTheme);
			this.mCustomTheme = customTheme;
		}
	}

	/**
	 * Closes the book and de-registers the reader view fragments from the event manager before
	 * returning a result. A null message marks a normal close: the reader state is saved and only
	 * the code is returned. A non-null message travels in an errormessage extra, and no state is
	 * saved. For example, confirming the close dialog returns SUCCESSFULL with saved state.
	 */
	public void finishWithResult(final ResultCode resultcode,
			final String message) {
		if (this.readerFragment != null) {
			this.readerFragment.closeBook();
		}
		if (this.getEventManager() != null) {
			this.getEventManager().forcedDeRegisterOfReaderViewFragments();
		}
		if (message == null) {
			if (this.readerFragment != null) {
				this.readerFragment.saveReaderState();
			}
			this.setResult(resultcode.getNumVal());
		} else {
			final Intent data = new Intent();
			data.putExtra("errormessage", message);
			this.setResult(resultcode.getNumVal(), data);
		}
		this.finish();
	}

	/**
	 * Returns the application context held by the JNI bridge; ReaderSettings uses it to open its
	 * preferences.
	 */
	public static Context getContext() {
		return JNIReaderBridge.getApplicationContext();
	}

	/**
	 * A visible fragment that allows back navigation consumes the press. Otherwise the fragment
	 * back stack is popped, or, when it is empty, a dialog asks whether to close the reader.
	 * Visible fragments that neither use the back stack nor are the main view are hidden on every
	 * press, whatever the outcome.
	 */
	@Override
	public void onBackPressed() {
		boolean allowsNavigationback = false;
		final List<BaseReaderFragment> fragments = this.getReaderFragments();

		for (final BaseReaderFragment readerFragment : fragments) {
			if (readerFragment != null) {
				allowsNavigationback |= readerFragment.allowsBackNavigation();

				final FragmentManager fragmentManager =
						this.getSupportFragmentManager();
				final FragmentTransaction ft = fragmentManager.beginTransaction();
				// Each fragment gets its own transaction, committed even when it hides nothing.
				if (!readerFragment.usesBackStack() && !readerFragment.isMainView()) {
					ft.hide(readerFragment);
				}

				ft.commitAllowingStateLoss();
			}
		}

		if (!allowsNavigationback) {
			if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
			} else {
				final AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				// styleDialogButtons also shows the dialog, so no separate show call is needed
				// here.
				this.styleDialogButtons(builder
						.setTitle(this.lendingInfo != null ? this.lendingInfo.getTitle()
								: null)
						.setMessage(ResourceIds.StringResources.close_reader_question)
						.setNegativeButton(ResourceIds.StringResources.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										dialog.dismiss();
									}
								}).setPositiveButton(ResourceIds.StringResources.yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(final DialogInterface dialog,
													final int which) {
												dialog.dismiss();
												// A null message makes finishWithResult save the
												// reader state before finishing.
												ReaderMainActivity.this
														.finishWithResult(
																ResultCode.SUCCESSFULL,
																null);
											}
										})
						.create());
			}
		} else {
			ReaderMainActivity.updateNavigationState(false);
		}
	}

	/**
	 * Releases the book and the event registrations the same way finishWithResult does, then drops
	 * fragment and manager references and stops the logo loader.
	 */
	@Override
	public void onDestroy() {
		if (this.readerFragment != null) {
			this.readerFragment.closeBook();
		}
		if (this.getEventManager() != null) {
			this.getEventManager().forcedDeRegisterOfReaderViewFragments();
		}

		this.navigationDrawer = null;
		this.readerFragment = null;
		this.searchFragment = null;
		this.contentsFragment = null;
		this.bookmarksFragment = null;
		this.highlightsFragment = null;
		this.currentFragment = null;
		this.themeManager = null;
		this.mCustomTheme = null;

		this.readerManager = null;
		this.lendingInfo = null;

		if (this.logoPicasso != null) {
			this.logoPicasso.shutdown();
			this.logoPicasso = null;
		}

		super.onDestroy();
	}

	// Intentionally does nothing.
	public static void updateNavigationState(final boolean showGoTo) {
	}

	/**
	 * Visibility flags the reader's views report to the activity.
	 */
	private static boolean navigationBarVisible, searchActive, contentsVisible, listVisible;

	public static void setNavigationBarVisible(final boolean visible) {
		ReaderMainActivity.navigationBarVisible = visible;
	}

	public static void setSearchActive(final boolean active) {
		ReaderMainActivity.searchActive = active;
	}

	public static void setContentsVisible(final boolean visible) {
		ReaderMainActivity.contentsVisible = visible;
	}

	public static void setListVisible(final boolean visible) {
		ReaderMainActivity.listVisible = visible;
	}

	/**
	 * The layout must declare the navigation drawer fragment, because setUp is called on the
	 * result without a null check.
	 */
	private void setupNavigationDrawer() {
		this.navigationDrawer =
				(NavigationDrawerFragment) this.getSupportFragmentManager()
				.findFragmentById(ResourceIds.IdRes.rmsdk__navigation_drawer);
		final DrawerLayout drawerLayout =
				(DrawerLayout) this.findViewById(ResourceIds.IdRes.rmsdk__drawer_layout);
		this.navigationDrawer.setUp(ResourceIds.IdRes.rmsdk__navigation_drawer,
				drawerLayout);
		// Drawer open and close events come back to onDrawerOpened and onDrawerClosed, which
		// forward them to currentFragment.
		this.navigationDrawer.setDrawerStateListener(this);
		this.loadLogo(drawerLayout);
	}

	/**
	 * With a themed icon URI, loads the logo through Picasso, using the bundled logo both as
	 * placeholder and as fallback when loading fails. Otherwise the bundled logo is set directly.
	 * A layout without the logo view is skipped.
	 */
	private void loadLogo(final DrawerLayout drawerLayout) {
		final ImageView logoView = (ImageView) drawerLayout
				.findViewById(ResourceIds.IdRes.rmsdk__logoNavigationDrawer);
		if (logoView == null) {
			return;
		}
		if (this.popupTheme != null && this.popupTheme.getIconUri() != null) {
			Picasso.Builder picasso =
					new Picasso.Builder(
							this);
			picasso.listener(new Picasso.Listener() {

				@Override
				public void onImageLoadFailed(final Picasso picasso, final Uri uri,
						final Exception exception) {
					Log.e("de.lorbevex.ekz.onleihe",
							"Loading logo failed for URI '" + uri.toString() +
							"', fallback to default.");
					final Drawable d = ResourcesCompat.getDrawable(
							ReaderMainActivity.this.getResources(),
							ResourceIds.DrawableRes.rmsdk__config_logo,
							ReaderMainActivity.this.getTheme());
					logoView.setImageDrawable(d);
				}
			});
			this.logoPicasso = picasso.build();
			// fit and centerInside scale the image to the view's bounds while keeping its aspect
			// ratio.
			this.logoPicasso.load(
					ReaderMainActivity.this.popupTheme.getIconUri())
			.placeholder(ResourceIds.DrawableRes.rmsdk__config_logo).fit().centerInside()
			.into(logoView);
		} else {
			final Drawable d = ResourcesCompat.getDrawable(
					ReaderMainActivity.this.getResources(),
					ResourceIds.DrawableRes.rmsdk__config_logo,
					ReaderMainActivity.this.getTheme());
			logoView.setImageDrawable(d);
		}
	}

	/**
	 * Collects only added fragments that are BaseReaderFragment instances and currently visible;
	 * fragments of other types and hidden ones are left out. Each call builds a new list.
	 */
	private List<BaseReaderFragment> getReaderFragments() {
		final List<Fragment> fragments =
				this.getSupportFragmentManager()
				.getFragments();

		final List<BaseReaderFragment> baseReaderFragments =
				new ArrayList<>();
		for (final Fragment supportFragment : fragments) {
			if (supportFragment instanceof BaseReaderFragment &&
					supportFragment.isVisible()) {
				baseReaderFragments.add((BaseReaderFragment) supportFragment);
			}
		}
		return baseReaderFragments;
	}

	/**
	 * Returns null before onCreate creates the fragments and after onDestroy clears them.
	 */
	private BaseReaderFragment getFragmentFor(final ViewMode test) {
		BaseReaderFragment result = null;
		switch (test) {
		case READER_VIEW:
			result = this.readerFragment;
			break;
		case CONTENTS_VIEW:
			result = this.contentsFragment;
			break;
		case BOOKMARKS_VIEW:
			result = this.bookmarksFragment;
			break;
		case HIGHLIGHTS_VIEW:
			result = this.highlightsFragment;
			break;
		case SEARCH_VIEW:
			result = this.searchFragment;
			break;
		}

		return result;
	}

	public boolean isViewShown(final ViewMode test) {
		boolean result = false;
		final BaseReaderFragment fragment = this.getFragmentFor(test);

		if (fragment != null) {
			result = fragment.isVisible();
		}

		return result;
	}

	/**
	 * For a view other than the main view, each visible fragment is hidden. A back-stack fragment
	 * records this transaction under its own title unless its section is the requested view. Any
	 * other fragment first pops the back stack down through the entry whose name equals the next
	 * fragment's title, when that entry is on top. For the main view, all visible fragments are
	 * hidden and the whole back stack is popped. For example, a visible back-stack fragment titled
	 * Contents with SEARCH_VIEW requested records the switch as Contents, so back returns to it.
	 */
	public void showView(final ViewMode toShow) {
		final BaseReaderFragment next = this.getFragmentFor(toShow);
		if (next != null) {
			final FragmentManager fragmentManager =
					this.getSupportFragmentManager();
			final FragmentTransaction ft = fragmentManager.beginTransaction();

			// hide the last shown view
			if (!next.isMainView()) {
				for (final BaseReaderFragment fragment : this
						.getReaderFragments()) {
					ft.hide(fragment);

					// fragments using the back stack are added to it, unless
					// they belong to the requested view
					if (fragment.usesBackStack()) {
						// A null section and a section different from the requested view are both
						// treated as not matching.
						if (fragment.getCurrentSection() == null ||
								fragment.getCurrentSection() != toShow) {
							ft.addToBackStack(fragment.getTitle().toString());
						}
					} else {
						final int fragmentsInBackstack =
								fragmentManager.getBackStackEntryCount();

						if (fragmentsInBackstack > 0) {
							final String nextTitle =
									next.getTitle().toString();
							final String fragmentTitle =
									fragmentManager
									.getBackStackEntryAt(
											fragmentsInBackstack - 1)
									.getName();

							if (nextTitle.equals(fragmentTitle)) {
								// if the fragment was in backstack, the
								// user must move a view back
								fragmentManager.popBackStackImmediate(
										next.getTitle().toString(),
										FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
						}

						// Forbids recording this transaction on the back stack.
						ft.disallowAddToBackStack();
					}
				}
			}

			// showing the main view hides every visible fragment and clears
			// the whole back stack
			if (next.isMainView()) {
				for (final BaseReaderFragment fragment : this
						.getReaderFragments()) {
					ft.hide(fragment);
				}
				// Runs synchronously, before the transaction built above is committed.
				fragmentManager.popBackStackImmediate(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			// show the clicked view
			if (next.isAdded()) {
				next.setTheme(this.mCustomTheme);
				ft.show(next);
			}

			// Allows the commit after the activity state has been saved, at the cost of losing the
			// change if the state is restored.
			ft.commitAllowingStateLoss();
		}

		this.currentFragment = next;
	}

	/**
	 * Ignores hidden fragments; an accepted fragment becomes current and fills the drawer with its
	 * own adapter.
	 */
	public void onFragmentSelected(final BaseReaderFragment baseReaderFragment) {
		if (this.navigationDrawer != null && baseReaderFragment != null &&
				!baseReaderFragment.isHidden()) {
			this.currentFragment = baseReaderFragment;
			this.navigationDrawer.setDrawerContent(baseReaderFragment
					.getDrawerAdapter());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Maps a menu item id, compared against string resource ids, to an action. Close finishes
	 * successfully. Cover page and go to page switch to the reader view unless the calling
	 * fragment is the reader fragment, then act on the reader fragment. Contents, bookmarks and
	 * highlights switch views. Any other id does nothing.
	 */
	public static void handleToolbarAction(final int itemId,
			final Fragment baseReaderFragment,
			final ReaderViewFragment readerFragment,
			final ReaderMainActivity readerActivity) {

		if (itemId == ResourceIds.StringResources.STRING_CLOSE_READER) {
			readerActivity.finishWithResult(ResultCode.SUCCESSFULL, null);
		} else if (itemId == ResourceIds.StringResources.STRING_COVER_PAGE) {
			ReaderMainActivity.updateNavigationState(false);
			if (baseReaderFragment != readerFragment) {
				readerActivity
				.showView(ReaderMainActivity.ViewMode.READER_VIEW);
			}
			readerFragment.resetNavigation();
		} else if (itemId == ResourceIds.StringResources.STRING_GO_TO_PAGE) {
			ReaderMainActivity.updateNavigationState(false);
			if (baseReaderFragment != readerFragment) {
				readerActivity
				.showView(ReaderMainActivity.ViewMode.READER_VIEW);
			}
			readerFragment.showGoToPageDialog();
		} else if (itemId == ResourceIds.StringResources.STRING_CONTENTS) {
			readerActivity
			.showView(ReaderMainActivity.ViewMode.CONTENTS_VIEW);
		} else if (itemId == ResourceIds.StringResources.STRING_BOOKMARKS) {
			readerActivity
			.showView(ReaderMainActivity.ViewMode.BOOKMARKS_VIEW);
		} else if (itemId == ResourceIds.StringResources.STRING_HIGHLIGHTS) {
			readerActivity
			.showView(ReaderMainActivity.ViewMode.HIGHLIGHTS_VIEW);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every visible fragment gets onPrepare before the default menu handling runs.
		final List<BaseReaderFragment> fragments = this.getReaderFragments();

		for (final BaseReaderFragment readerFragment : fragments) {
			readerFragment.onPrepare();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		final List<BaseReaderFragment> fragments = this.getReaderFragments();

		// Visible fragments get onPrepare before the activity is paused.
		for (final BaseReaderFragment readerFragment : fragments) {
			readerFragment.onPrepare();
		}

		super.onPause();
	}

	@Override
	public void onDrawerOpened() {
		if (this.currentFragment != null) {
			this.currentFragment.onDrawerOpened();
		}
	}

	@Override
	public void onDrawerClosed() {
		if (this.currentFragment != null) {
			this.currentFragment.onDrawerClosed();
		}
	}

	/**
	 * Returns null before the first onCreate or once the activity has been garbage collected.
	 */
	public static synchronized Activity getCurrentActivity() {
		return ReaderMainActivity.activityRef.get();
	}

	public RMSDKEventManager getEventManager() {
		return this.readerManager != null
				? this.readerManager.getEventManager() : null;
	}

	public static float getDisplayDensity() {
		return ReaderMainActivity.displayDensity;
	}

	/**
	 * Adds 0.5 and then truncates, which rounds half up for positive values: with density 2.75, 10
	 * dp gives 27.5 + 0.5 = 28.0, so 28 px.
	 */
	public static int dpToPx(final float value) {
		final int px =
				(int) (value * ReaderMainActivity.displayDensity + 0.5f);
		return px;
	}

	public BrandTheme getPopupTheme() {
		return this.popupTheme;
	}

	public static ScheduledExecutorService getExecutor() {
		return executorService;
	}

	public static void setCurrentReader(final ReaderBase reader) {
		ReaderMainActivity.readerRef = new WeakReference<>(reader);
	}

	public static ReaderBase getCurrentReader() {
		return ReaderMainActivity.readerRef.get();
	}

	/**
	 * Shows the dialog first, because AlertDialog buttons exist only after show. Positive, neutral
	 * and negative buttons get the theme's normal, pressed and disabled colours; a missing theme
	 * or colour leaves the default.
	 */
	public void styleDialogButtons(final AlertDialog dialog) {
		dialog.show();
		final Button positiveButton =
				dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null) {
			if (this.popupTheme != null && this.popupTheme.getNormalColors() != null) {
				positiveButton.setTextColor(this.popupTheme.getNormalColors());
			}
		}

		final Button neutralButton =
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (neutralButton != null) {
			if (this.popupTheme != null && this.popupTheme.getPressedColors() != null) {
				neutralButton.setTextColor(this.popupTheme.getPressedColors());
			}
		}

		final Button negativeButton =
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null) {
			if (this.popupTheme != null && this.popupTheme.getDisabledColors() != null) {
				negativeButton
				.setTextColor(this.popupTheme.getDisabledColors());
			}
		}
	}
}
