/*
 * Provides the shared base for list screens: a left navigation drawer, menu routing and the common
 * drawer actions (help, account, about box, logout, close). On each restart it reads the stored
 * user key, password and library ID from the application settings and, when all three are
 * non-empty, starts a login through WSClientAsyncTask whose results return through a
 * WSResultReceiver pointing at this activity. The receiver is kept in a static field shared by
 * every instance, and each instance remembers the one it created so it can clear the static on
 * destroy without removing another screen's receiver. Subclasses call initDrawer after setting a
 * layout that holds the drawer views, because the toggle, item click handling and the logout
 * broadcast intent are all created there.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.DrawerItemAdapter;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.common.Crypto;
import de.lorbevex.ekz.onleihe.common.CustomDrawerLayout;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

public abstract class BaseListActivity extends ListActivity implements WSResultReceiver.Receiver {

	public static final String TAG = "BaseListActivity";

	public static final String BROADCAST_LOGOUT_FROM_LIBRARY = "de.lorbevex.ekz.onleihe.gui.baselistactivity.logoutfromlibrary";


	protected ActionBarDrawerToggle drawerToggle;
	private CustomDrawerLayout drawerLayout;

	private ListView listView;

	private Intent logoutFromLibrary;

	private DrawerItemAdapter drawerItemAdapter;

	OnleiheApplication app = null;

	/**
	 * Shared across all instances; each login started in onRestart replaces it with a receiver
	 * bound to the restarting activity.
	 */
	public static WSResultReceiver wsReceiver;

	/**
	 * The receiver this instance created, kept only so onDestroy can tell whether the static field
	 * still belongs to it.
	 */
	private WSResultReceiver ownWsReceiver;

	@Override
	protected void onDestroy() {
		// The static field is cleared only if no later instance has replaced it, so destroying an
		// older screen does not cut off a newer screen's login callback.
		if (wsReceiver != null && wsReceiver == ownWsReceiver) {
			wsReceiver = null;
		}
		ownWsReceiver = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		app = (OnleiheApplication) this.getApplicationContext();

		Crypto crypto;
		String un;
		String pw;
		// If decryption throws, the stored settings strings are used unchanged as the user key and
		// password.
		try {
			crypto = Crypto.getInstance();
			un = crypto.decrypt(app.settings.getString("userkey", ""));
			pw = crypto.decrypt(app.settings.getString("password", ""));
		} catch (Exception e) {
			un = app.settings.getString("userkey", "");
			pw = app.settings.getString("password", "");
		}

		// Read the Library ID settings
		String li = app.getLibraryId();

		// bootstrap the (re)login regarding the user credentials
		// (username; password; library ID) size > 0
		if (un != null && un.length() > 0 && pw != null && pw.length() > 0 && li != null && li.length() > 0) {
			// A fresh receiver is made on every qualifying restart, and its Handler is created on
			// the thread running onRestart, the main thread, so results are delivered there.
			wsReceiver = new WSResultReceiver(new Handler());
			wsReceiver.setReceiver(this);
			ownWsReceiver = wsReceiver;
			final Intent intent = new Intent(this, WSClientAsyncTask.class);
			intent.putExtra("receiver", wsReceiver);
			intent.putExtra("command", "login");
			intent.putExtra("libId", li);
			intent.putExtra("username", un);
			intent.putExtra("password", pw);

			// The task gets the command intent plus this activity as its parameters; the intent
			// carries the receiver under "receiver" for the reply.
			Object[] webServiceParams = { intent, this };

			WSClientAsyncTask wsClientAsyncTask = new WSClientAsyncTask(this);
			wsClientAsyncTask.execute(webServiceParams);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the first chance, so a tap on the home icon opens or closes the
		// drawer before any subclass handling; drawerToggle is null when initDrawer ran without a
		// toggle.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (optionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * called by onOptionsItemSelected(item) to do the view specific items
	 * 
	 * @param item the selected menu item
	 * @return true if the item was handled
	 */
	public boolean optionsItemSelected(MenuItem item) {
		// The switch has no cases, so the base class handles nothing and returns false; subclasses
		// override this and return true for their own items.
		switch (item.getItemId()) {
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Must be called after setContentView, since it looks up the drawer layout and list. With
	 * hasToogle false, drawerToggle stays null, so subclasses that call drawerToggle.syncState
	 * need true.
	 */
	public void initDrawer(final Activity activity, boolean hasToogle) {

		try {

			// This intent is reused by both the logout confirmation and the close dialog's neutral
			// button; until initDrawer runs it is null.
			logoutFromLibrary = new Intent(BROADCAST_LOGOUT_FROM_LIBRARY);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity.getBaseContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		// Initialize drawer
		drawerLayout = (CustomDrawerLayout) findViewById(R.id.drawerLayout);

		// Initialize drawer toggle
		if (hasToogle) {
			// The toggle adds a long toast on every drawer open and close, using the same strings
			// as its accessibility descriptions.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					Toast.makeText(getApplicationContext(), R.string.navigation_drawer_open, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					Toast.makeText(getApplicationContext(), R.string.navigation_drawer_close, Toast.LENGTH_LONG).show();
				}
			};

			drawerLayout.setDrawerListener(drawerToggle);
		}

		listView = (ListView) findViewById(R.id.nav_drawer_left_list);
		// Item names and icons come from two parallel resource arrays, so an entry's position in
		// both must match.
		drawerItemAdapter = new DrawerItemAdapter(this, getResources().getStringArray(
				R.array.nav_drawer_left_items_names_main), getResources().obtainTypedArray(
				R.array.nav_drawer_left_items_icons_main));
		listView.setAdapter(drawerItemAdapter);

		// Set click listener on each menu item so we can trigger proper
		// action
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Close drawer
				drawerLayout.closeDrawer(Gravity.LEFT);

				// Positions 1 to 9 map to the actions below and must follow the order of the names
				// array; position 0 and anything past 9 fall to default, which only closes the
				// drawer and highlights the row.
				switch (position) {
				case 1:

					onClickHome(view);
					break;
				case 2:

					onClickRummage(view);
					break;
				case 3:
					onClickLendedTitles(view);
					break;
				case 4:
					onClickReservedTitles(view);
					break;
				case 5:

					onClickHelp(activity, view);
					break;
				case 6:

					onClickAccount(activity, view);
					break;
				case 7:

					onClickApp(activity, view);
					break;
				case 8:

					onClickLogout(activity, view);
					break;
				case 9:

					onClickClose(activity, view);
					break;
				default:
					break;
				}

				// Highlight selected item
				listView.setItemChecked(position, true);
			}
		});

		// Enable Up button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Both logo views must exist in the current layout; the same library logo URL is shown in
	 * each. Nothing happens when no library is set, and loader exceptions are swallowed.
	 */
	public void loadLogo() {
		ImageView iv = (ImageView) findViewById(R.id.logo);
		ImageView ivNavLogo = (ImageView) findViewById(R.id.nav_drawer_item_logo_image);
		if (iv != null && ivNavLogo != null) {
			OnleiheApplication app = (OnleiheApplication) this.getApplicationContext();
			Library l = app.getLibrary();
			if (l != null) {
				try {
					ImageLoader.getInstance().displayImage(l.logoUrl, iv);
					ImageLoader.getInstance().displayImage(l.logoUrl, ivNavLogo);
				} catch (Exception e) {

				}
			}
		}
	}

	public void onClickLogo(View view) {
		Intent intent = new Intent(this, Start.class);
		startActivity(intent);
	}

	public void onClickHome(View view) {
		this.navigateTo(Start.class);
	}

	public void onClickRummage(View view) {
		this.navigateTo(Rummage.class);
	}

	/**
	 * Sets the shared application flag to true before opening MyMedia with the lended-titles
	 * command; onClickReservedTitles sets it to false, so the flag always reflects the most recent
	 * of these two choices.
	 */
	public void onClickLendedTitles(View view) {
		((OnleiheApplication) this.getApplicationContext()).inLendedMode = true;
		this.navigateTo(MyMedia.class, Constants.MM_COMMAND_LENDEDTITLES);
	}

	public void onClickReservedTitles(View view) {
		((OnleiheApplication) this.getApplicationContext()).inLendedMode = false;

		this.navigateTo(MyMedia.class, Constants.MM_COMMAND_RESERVEDTITLES);
	}

	// ----------------------------------------------------------------------
	// Seitenmenue
	// ----------------------------------------------------------------------

	private void onClickHelp(Activity activity, View view) {

		// Title and file are passed as resource IDs; ContentView reads both with getIntExtra and
		// treats a missing value as 0.
		Intent intent = new Intent(activity, ContentView.class);
		intent.putExtra("title", R.string.title_hilfe);
		intent.putExtra("file", R.raw.help);
		activity.startActivity(intent);
	}

	public void onClickAccount(final Activity activity, View view) {
		// show account activity
		Intent intent = new Intent(activity, Preferences.class);
		activity.startActivity(intent);

	}

	public void onClickApp(final Activity activity, View view) {
		// Show the about box as a custom dialog
		final Dialog dialog = new Dialog(activity);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.about);

		// Set version to the about box title
		PackageInfo pInfo = null;
		try {
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The installed version name is appended to the about box title, for example "About 2.1".
		final String version = pInfo.versionName;
		dialog.setTitle(activity.getString(R.string.title_about) + " " + version);

		final Button button = (Button) dialog.findViewById(R.id.about_btn_impressum);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(activity, ContentView.class);
				intent.putExtra("title", R.string.title_impressum);
				intent.putExtra("file", R.raw.impressum);
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});

		final Button button2 = (Button) dialog.findViewById(R.id.about_btn_datenschutz);
		button2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(activity, ContentView.class);
				intent.putExtra("title", R.string.title_datenschutz);
				intent.putExtra("file", R.raw.datenschutz);
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});

		final Button button3 = (Button) dialog.findViewById(R.id.about_btn_nutz_bed);
		button3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(activity, ContentView.class);
				intent.putExtra("title", R.string.title_nutzungsbedingungen);
				intent.putExtra("file", R.raw.bedingungen);
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	public void onClickContact(final Activity activity, View view) {
	}

	/**
	 * Only "yes" acts: if the audio service runs and the player is playing, a pause command is
	 * broadcast first, then the logout broadcast is sent and Util.logout is called. "No" has no
	 * listener, so it just closes the dialog.
	 */
	public void onClickLogout(final Activity activity, View view) {
		new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.logout_confirm))
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OnleiheApplication app = (OnleiheApplication) getApplicationContext();
						if (app != null) {
							if (app.isAudioServiceRunning) {
								if (app.isMediaPlayerPlaying) {
									final Intent pauseIt = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol");
									pauseIt.putExtra("command", "pause");
									sendBroadcast(pauseIt);
								}
							}
						}

						// broadcast a logout message
						activity.sendBroadcast(logoutFromLibrary);
						Util.logout(activity);
					}
				}).setNegativeButton(activity.getString(R.string.no), null).show();
	}

	public void onClickClose(final Activity activity, View view) {
		closeApp(activity);
	}

	/**
	 * FLAG_ACTIVITY_NO_ANIMATION suppresses the transition so drawer navigation switches screens
	 * without animation.
	 */
	protected void navigateTo(Class<?> cls) {
		// show activity
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Same as the one-argument form but adds the "command" extra read by the target screen.
	 */
	protected void navigateTo(Class<?> cls, String command) {
		// show activity
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("command", command);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Offers three choices: the positive button stops the audio service if running, shows the home
	 * screen and finishes this activity; the neutral button performs the same pause, broadcast and
	 * Util.logout sequence as onClickLogout; the negative button just closes the dialog.
	 */
	protected void closeApp(final Activity activity) {
		new AlertDialog.Builder(BaseListActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.close_dialog_title).setMessage(R.string.close_dialog_message)
				.setPositiveButton(R.string.close_dialog_positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OnleiheApplication app = (OnleiheApplication) getApplicationContext();
						if (app != null) {
							if (app.isAudioServiceRunning) {
								activity.stopService(app.serviceIntentAudioService);
							}
						}
						// Exit application
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						finish();
					}
				}).setNeutralButton(R.string.close_dialog_neutral_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OnleiheApplication app = (OnleiheApplication) getApplicationContext();
						if (app != null) {
							if (app.isAudioServiceRunning) {
								if(app.isMediaPlayerPlaying) {
									final Intent pauseIt = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol");
									pauseIt.putExtra("command", "pause");
									sendBroadcast(pauseIt);
								}
							}
						}

						// broadcast a logout message
						activity.sendBroadcast(logoutFromLibrary);
						Util.logout(activity);
					}
				})
				.setNegativeButton(R.string.close_dialog_negative_button, null).show();
	}

}
