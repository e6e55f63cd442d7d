package de.lorbevex.ekz.onleihe.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.NavigationAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.binding2.DrawerTabBinding;
import de.lorbevex.ekz.onleihe.dialog.AccountSelectionDialog;
import de.lorbevex.ekz.onleihe.dialog.LibrarySelectionDialog;
import de.lorbevex.ekz.onleihe.dialog.LoginDialog;
import de.lorbevex.ekz.onleihe.fragment.AccountFragment;
import de.lorbevex.ekz.onleihe.fragment.BaseTabFragment;
import de.lorbevex.ekz.onleihe.fragment.InfoTabsFragment;
import de.lorbevex.ekz.onleihe.fragment.OnboardingDialogFragment;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

/**
 * Main screen: a navigation drawer whose header shows the current library and active account, with
 * the selected content in contentFrame. NavigationAdapter supplies the drawer items and reports
 * loading state and navigation requests back here.
 */
public class DrawerActivity extends TabBarActivity implements View.OnClickListener, NavigationAdapter.LoadingCallback, NavigationAdapter.Callbacks {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView libraryText;
    private TextView userText;
    private ImageView logoView;
    private boolean onboardingRunning = false;
    private DrawerTabBinding binding;
    private PreferenceStore mStorageUtil;
    NavigationAdapter navigationAdapter;
    /**
     * Added in the drawer callback onDrawerOpened and removed in onDrawerClosed and onDestroy. Each change of the active
     * account reloads the drawer items.
     */
    LibraryAccounts.AccountChangeListener accountListener = new LibraryAccounts.AccountChangeListener() {
        @Override
        public void onActiveAccountChanged(Account activeAccount) {
            navigationAdapter.refreshItems();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_drawer);
        binding.setViewModel(getViewModel());
        mStorageUtil = PreferenceStore.create(this);
        libraryText = (TextView) findViewById(R.id.tvLibrary);
        userText = (TextView) findViewById(R.id.tvUser);
        logoView = (ImageView) findViewById(R.id.ivLogo);
        findViewById(R.id.parentAccount).setOnClickListener(this);
        showActionBar();
        // setupDrawer must run before refreshHeader, because refreshHeader may call
        // navigationAdapter.loadNavigationItems and the adapter is created in setupDrawer.
        setupDrawer(savedInstanceState);
        refreshHeader();
        if (savedInstanceState == null) {
            // first start: show the fragment requested by the intent
            showFragmentFromIntent(getIntent());
        } else {
            // Restoring the flag keeps onPostCreate from starting onboarding a second time after
            // recreation.
            onboardingRunning = savedInstanceState.getBoolean("onboardingRunning");
        }
    }

    /**
     * Shows the fragment named by the "fragmentClassName" extra, built with the
     * "fragmentArguments" bundle. An empty, missing or unknown name, or one that does not name a
     * BaseTabFragment, falls back to the on-device search results.
     */
    private void showFragmentFromIntent(Intent intent) {
        expandAppBar(false);
        String fragmentClassName = intent.getStringExtra("fragmentClassName");
        Bundle fragmentArguments = intent.getBundleExtra("fragmentArguments");
        Fragment fragment = null;
        if (!TextUtils.isEmpty(fragmentClassName)) {
            try {
                Class<?> fragmentClass = Class.forName(fragmentClassName, false, getClassLoader());
                if (BaseTabFragment.class.isAssignableFrom(fragmentClass)) {
                    fragment = Fragment.instantiate(this, fragmentClassName, fragmentArguments);
                }
            } catch (ClassNotFoundException e) {
                // unknown names fall back to the search results below
            }
        }
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.contentFrame, fragment == null ? SearchResultsFragment.newOnDeviceInstance(this) : fragment);
        // commitAllowingStateLoss lets this run from onNewIntent after state has been saved. The
        // change can then be lost if the activity is recreated.
        tx.commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Senders set "ignoreIntent" to bring this activity forward without replacing the current
        // content.
        if (!intent.getBooleanExtra("ignoreIntent", false)) {
            showFragmentFromIntent(intent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after creation makes the toggle indicator match the drawer state restored during
        // onCreate.
        drawerToggle.syncState();
        // Runs on every creation; showOnboardingIfNeeded itself guards against repeats.
        showOnboardingIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up library or account changes made in other activities.
        refreshHeader();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the search screen (suggestions and history) opens from the main screen's toolbar
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.menu_search)
                .setIcon(getViewModel().searchIcon.get())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            startActivity(new Intent(this, SearchSuggestionActivity.class));
            return true;
        }
        // The toggle sees the item first, so the home button operates the drawer; other items fall
        // through to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (navigationAdapter != null) {
            // setupDrawer reads this back, using -1 when nothing was saved.
            outState.putInt("navSelectedIndex", navigationAdapter.getSelectedId());
        }
        outState.putBoolean("onboardingRunning", onboardingRunning);
    }

    @Override
    protected void onDestroy() {
        // The listener is still registered if the activity is destroyed between onDrawerOpened and onDrawerClosed.
        // Removing it here keeps LibraryAccounts from holding on to a destroyed activity.
        LibraryAccounts.getInstance(this).removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 100 is library selection and 102 is account selection, both started from
        // onClick; 101 is the login dialog from startLoginDialog.
        if ((requestCode == 100)) {
            // A missing "resultUserRelogin" extra counts as true. After a library is chosen, the
            // header and home view are reset and login opens with a skip button and the active
            // account preset.
            if (resultCode == Activity.RESULT_OK
                    && data.getBooleanExtra("resultUserRelogin", true)) {
                refreshHeader();
                showHomeFragment();
                startLoginDialog(true, true);
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                navigationAdapter.refreshItems();
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                navigationAdapter.refreshItems();
                // Relogin defaults to true and takes precedence, so the account list is shown only
                // when relogin is explicitly false and "resultMyAccounts" is true.
                boolean selectRelogin = data.getBooleanExtra("resultUserRelogin", true);
                boolean showMyAccounts = data.getBooleanExtra("resultMyAccounts", false);
                refreshHeader();
                if (selectRelogin) {
                    showHomeFragment();
                } else if (showMyAccounts) {
                    showMyAccounts();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupDrawer(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        RecyclerView listView = (RecyclerView) findViewById(R.id.navigationDrawer);
        listView.setItemAnimator(null);
        navigationAdapter = new NavigationAdapter(this, this, getViewModel(),
                mStorageUtil,
                ServiceLocator.getInstance(this).getMediaService(),
                this);
        if (savedInstanceState != null) {
            // -1 when no selection was saved.
            navigationAdapter.setSelectedId(savedInstanceState.getInt("navSelectedIndex", -1));
        }
        navigationAdapter.setMode(1);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(navigationAdapter);
        drawerToggle = new ActionBarDrawerToggle(this,  
                drawerLayout, toolbar, R.string.navigation_open, R.string.navigation_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                LibraryAccounts.getInstance(DrawerActivity.this).removeListener(accountListener);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshHeader();
                navigationAdapter.refreshItems();
                LibraryAccounts.getInstance(DrawerActivity.this).addListener(accountListener);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    private void openEpubReader(View view) {
        startActivity(TeaReaderActivity.createIntent(this, "lendingId1", "title of epub", "sub", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/a5601ad48f594d24b3a337b492c56e834ca5d9ea00ef31db2ada12d592df66ef.epub"));
    }

    private void openPdfReader(View view) {
        startActivity(TeaReaderActivity.createIntent(this, "lendingId2", "title of pdf", "sub", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/test.pdf"));
    }

    private void openLcplReader(View view) {
        startActivity(TeaReaderActivity.createIntent(this, "lendingId3", "title of lcpl", "sub", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/test.lcpl"));
    }

    private void showOnboardingIfNeeded() {
        // A missing value and false both mean onboarding has not been completed.
        Boolean onboardingdone = mStorageUtil.getObject("onboardingdone", Boolean.class);
        if ((onboardingdone != null && onboardingdone)) {
            return;
        }
        // The flag is set once onboarding starts and is never cleared in this class. Onboarding
        // therefore starts at most once per activity, including across recreation.
        if (onboardingRunning) {
            return;
        }
        // Tablet layouts show onboarding as a dialog over this screen; other layouts start
        // OnboardingActivity.
        if (getResources().getBoolean(R.bool.onboarding_tablet_layout)) {
            OnboardingDialogFragment actionView = new OnboardingDialogFragment();
            actionView.show(getSupportFragmentManager(), actionView.getTag());
        } else {
            ActivityCompat.startActivity(this, OnboardingActivity.createIntent(this), null);
        }
        onboardingRunning = true;
    }

    /**
     * The lid tagged on libraryText records the last library shown. Navigation items reload only
     * when the stored library's lid differs from it, or on every call while no library is stored.
     */
    void refreshHeader() {
        CurrentLibrary currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        if (currentLibrary == null || !AppUtils.equalsNullSafe(libraryText.getTag(), currentLibrary.lid)) {
            if (currentLibrary != null) {
                libraryText.setTag(currentLibrary.lid);
                libraryText.setText(currentLibrary.title);
                libraryText.setVisibility(View.VISIBLE);
            } else {
                libraryText.setVisibility(View.GONE);
            }
            navigationAdapter.loadNavigationItems();
        }
        LibraryAccounts instance = LibraryAccounts.getInstance(this);
        Account account = instance.getActiveAccount();
        if (account != null) {
            // Prefers the individual username, then the account name with its suffix stripped.
            // Without an active account the header prompts the user to choose a library.
            if (!TextUtils.isEmpty(instance.getIndividualUsername(account))) {
                userText.setText(instance.getIndividualUsername(account));
            } else {
                userText.setText(getString(R.string.my_account_overview_account_user_id_format, LibraryAccounts.stripAccountSuffix(account.name)));
            }
        } else {
            userText.setText(getString(R.string.navigation_choose_library));
        }
        // The logo is loaded from the view model's logoUrl into logoView.
        Picasso.with(this)
            .load(getViewModel().logoUrl.get())
            .resizeDimen(R.dimen.nav_drawer_logo_width, R.dimen.nav_drawer_logo_height)
            .centerInside()
            .placeholder(R.drawable.img_logo_onleihe)
            .into(logoView);
    }

    @Override
    public void openFragment(Class<? extends BaseTabFragment> fragmentClass, Bundle args, boolean clearBackstack) {
        expandAppBar(false);
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.contentFrame, fragment);
        tx.commitAllowingStateLoss();
        // clearBackstack only closes the drawer here; no back stack entries are added or popped.
        if (clearBackstack) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onExitWithoutPassword() {
        // Without a password the login dialog opens without a skip button and with the active
        // account preset.
        startLoginDialog(false, true);
    }

    private void startLoginDialog(boolean showSkipButton, boolean showReloginAccount) {
        Intent loginIntent = new Intent(this, LoginDialog.class);
        loginIntent.putExtra("hasSkipButton", showSkipButton);
        if (showReloginAccount) {
            loginIntent.putExtra("reloginAccount", LibraryAccounts.getInstance(this).getActiveAccount());
        }
        // The result arrives as request 101, which only refreshes the drawer items.
        startActivityForResult(loginIntent, 101);
    }

    @Override
    public void onExitWithPassword() {
        // Logs out: clears the active account's password, then returns to the home view.
        LibraryAccounts.getInstance(this).clearActivePassword();
        showHomeFragment();
    }

    private void showHomeFragment() {
        expandAppBar(false);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.contentFrame, SearchResultsFragment.newOnDeviceInstance(this));
        tx.commitAllowingStateLoss();
        // Selection id 0 goes with the home view. showMyAccounts and showAboutFragment use 16 and
        // 17.
        navigationAdapter.setSelectedId(0);
        navigationAdapter.refreshItems();
    }

    private void showMyAccounts() {
        expandAppBar(false);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.contentFrame, AccountFragment.instantiate(this, AccountFragment.class.getName()));
        tx.commitAllowingStateLoss();
        navigationAdapter.setSelectedId(NavigationAdapter.NavigationItem.ID_ACCOUNT);
        navigationAdapter.refreshItems();
        drawerLayout.closeDrawers();
    }
    
    public void showAboutFragment() {
        expandAppBar(false);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.contentFrame, InfoTabsFragment.newInstance(this));
        tx.commitAllowingStateLoss();
        // Unlike showMyAccounts, this leaves the drawer open.
        navigationAdapter.setSelectedId(17);
        navigationAdapter.refreshItems();        
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.parentAccount) {
            LibraryAccounts instance = LibraryAccounts.getInstance(this);
            // With stored accounts the account picker opens (102). With none, the user has to
            // choose a library first (100).
            if (instance.getAccounts().length > 0) {
                startActivityForResult(new Intent(this, AccountSelectionDialog.class), 102);
            } else {
                startActivityForResult(new Intent(this, LibrarySelectionDialog.class), 100);
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean result = super.onPrepareActionMode(mode, menu);
        // The drawer stays locked closed while an action mode is active; onDestroyActionMode
        // unlocks it.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        super.onDestroyActionMode(mode);
    }

    private void expandAppBar(boolean animate) {
        binding.appbar.setExpanded(true, animate);
    }

    public void setDrawerLockMode(int mode) {
        drawerLayout.setDrawerLockMode(mode);
    }

// navigation adapter
    @Override
    public void setLoading(boolean loading) {
        // Views are looked up on each call and null-checked, so calls before they exist do
        // nothing. The progress bar and the list are always shown alternately.
        ProgressBar progress = (ProgressBar) findViewById(R.id.navigationProgressBar);
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        RecyclerView navigation = (RecyclerView) findViewById(R.id.navigationDrawer);
        if (navigation != null) {
            navigation.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

}
