/*
 * Robolectric tests of onboarding, library choice, login, the terms screen, and the my-account and
 * about screens, each run against a BackendServer that startBackend starts and stopBackend stops
 * around every test. Before each test, the app singletons' static instance fields are cleared by
 * reflection, so objects built for one test's application are not handed to the next. Most tests
 * first choose a library through chooseLibrary, and many then log in through logIn. They wait with
 * waitFor, which keeps the main looper running until a condition holds. View models are built
 * directly or read from fragments by reflection, and views are found by walking the view tree.
 */
package de.lorbevex.ekz.onleihe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.accounts.AccountManager;
import android.net.Uri;
import android.widget.PopupMenu;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadow.api.Shadow;
import java.time.Duration;
import java.util.Map;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowPopupMenu;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import de.lorbevex.ekz.onleihe.accounts.AccountStatisticsViewModel;
import de.lorbevex.ekz.onleihe.accounts.AddAccountItem;
import de.lorbevex.ekz.onleihe.accounts.AdobeIdItem;
import de.lorbevex.ekz.onleihe.interfaces.AdobeTestSupport;
import de.lorbevex.ekz.onleihe.backend.auth.LoginAccountAuthenticator;
import de.lorbevex.ekz.onleihe.dialog.LoginDialog;
import de.lorbevex.ekz.onleihe.dialog.LibrarySelectionDialog;
import de.lorbevex.ekz.onleihe.fragment.MyAccountOverviewFragment;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.viewmodel.SearchTabsViewModel;
import android.support.design.widget.TabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailViewModel;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.databinding.DataBindingUtil;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import de.lorbevex.ekz.onleihe.binding2.LoginFragmentBinding;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;
import de.lorbevex.ekz.onleihe.backend.BackendClient;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.fragment.AccountFragment;
import de.lorbevex.ekz.onleihe.fragment.InfoTabsFragment;
import de.lorbevex.ekz.onleihe.fragment.OnboardingDialogFragment;
import de.lorbevex.ekz.onleihe.fragment.PlayerFragment;
import de.lorbevex.ekz.onleihe.binding2.PrivacyBaseBinding;
import de.lorbevex.ekz.onleihe.binding2.OnboardingBaseBinding;
import de.lorbevex.ekz.onleihe.fragment.TermsDialogFragment;
import de.lorbevex.ekz.onleihe.viewmodel.PrivacyTermsViewModel;
import de.lorbevex.ekz.onleihe.backend.response.MyAccountStatisticsResponse;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.viewmodel.LibraryItem;
import de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.LoginViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.NewsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/** Jobs of the account side screens, against the backend replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The running backend. It is reassigned when a test stops it and starts it again.
     */
    private BackendServer server;
    /**
     * Robolectric's application for the current test, passed to every singleton and view model.
     */
    private Application app;

    @Before
    public void startBackend() throws Exception {
        // The port is fixed, and the website tests expect URLs on this port in the intents the app
        // starts.
        server = BackendServer.start(8089);
        app = RuntimeEnvironment.getApplication();
        // the main screen's footer player binds the audio and sleep timer services, which run as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        // The app's singletons live as long as its process; the tests of this class share one, and
        // each test has a new application that they would not see.
        for (Class<?> type : new Class<?>[]{ServiceLocator.class, BackendClient.class, LibraryAccounts.class,
                CurrentLibraryManager.class, ThemeViewModel.class}) {
            // The field is static, so set(null, null) needs no target object. setAccessible lets
            // the write through whatever access the field declares.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopBackend() {
        // Runs after every test, since each @Before starts a new server on the same port.
        server.stop();
    }

    /**
     * Polls for at most 20 seconds. Each round runs the tasks queued on the main looper, then
     * sleeps 10 ms so background threads can go on. The final assert checks the condition once
     * more, so a condition met right at the deadline still passes, and one never met fails with
     * "condition not reached".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private void chooseNordhafen() throws Exception {
        chooseLibrary("Nordhafen", "nordhafen");
    }

    /**
     * Builds a LibrarySelectionViewModel as the selection dialog would, loads the list, filters it
     * by text and picks the first library row. filter is the typed text; cid is the id that every
     * remaining library row must have.
     */
    private void chooseLibrary(String filter, String cid) throws Exception {
        LibrarySelectionViewModel libraries = new LibrarySelectionViewModel(app, CurrentLibraryManager.getInstance(app),
                ServiceLocator.getInstance(app).getAccountService(), ThemeViewModel.getInstance(app), false);
        libraries.start();
        // The whole list is shown first, as a user sees it before typing: the filter run started on
        // loading is not cancelled by a later one and could land after it.
        waitFor(() -> libraries.librariesLoaded.get() && !libraries.getDisplayItems().isEmpty());
        libraries.filterText.set(filter);
        // Waits until at least one library row is shown and every library row has the wanted cid.
        // Items that are not LibraryItem may stay in the list and are ignored.
        waitFor(() -> libraries.getDisplayItems().stream().anyMatch(i -> i instanceof LibraryItem)
                && libraries.getDisplayItems().stream().noneMatch(
                i -> i instanceof LibraryItem && !cid.equals(((LibraryItem) i).library.cid)));
        // The first LibraryItem's position among all display items is the index selectLibrary
        // takes; with one non-library item ahead of it, row becomes 1. The loop relies on the wait
        // above having seen a LibraryItem.
        int row = 0;
        while (!(libraries.getDisplayItems().get(row) instanceof LibraryItem)) {
            row++;
        }
        libraries.selectLibrary(row);
        waitFor(libraries.done::get);
    }

    /** First start and onboarding: the first start shows the onboarding pages as an activity on a phone; once finished, never again. */
    @Test
    public void onboardingOnFirstStartOnly() {
        // setup runs create, start and resume. With the fresh preferences of a new application,
        // the drawer starts OnboardingActivity, and Robolectric only records that start as the
        // next started intent.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Intent onboarding = shadowOf(drawer).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // The recorded intent is built into a real activity here, since the drawer's start did not
        // create one.
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        OnboardingBaseBinding pages = DataBindingUtil.getBinding(
                activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getView());
        // Three next clicks walk through the pages, with the looper idled after each so the page
        // change is carried out before the next click.
        for (int page = 0; page < 3; page++) {
            pages.nextButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, pages.backButton.getVisibility());
        pages.backButton.performClick();
        assertTrue(activity.isFinishing());

        // A second drawer built in the same test records no started activity.
        DrawerActivity again = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** First start and onboarding on a tablet: the onboarding pages come as a dialog over the main screen. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void onboardingAsDialogOnTablet() {
        // The sw720dp-land qualifier gives a large landscape screen configuration.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(drawer).getNextStartedActivity());
        boolean shown = false;
        // shown turns true if any one fragment in the drawer's manager is an
        // OnboardingDialogFragment.
        for (Fragment f : drawer.getSupportFragmentManager().getFragments()) {
            shown |= f instanceof OnboardingDialogFragment;
        }
        assertTrue(shown);
    }

    /** Library choice with the filter: the list filtered by text; picking a library stores it with its theme colours. */
    @Test
    public void libraryChoiceLoadsItsTheme() throws Exception {
        chooseNordhafen();
        // Reads the stored selection back from the preference key currentLibrary.
        CurrentLibrary chosen = PreferenceStore.create(app).getObject("currentLibrary", CurrentLibrary.class);
        assertEquals("nordhafen", chosen.cid);
        // The theme colour is polled, since it may be set after the selection is done. It is
        // compared as the integer that parseColor yields.
        waitFor(() -> ThemeViewModel.getInstance(app).primaryColor.get() == Color.parseColor("#1A6FB0"));
    }

    /** Library choice: leaving the list while it loads and coming back loads it again. */
    @Test
    public void libraryListLoadsAgainAfterAPause() throws Exception {
        // no idle between the steps: the list pauses while its first load is still on its way
        ActivityController<LibrarySelectionDialog> dialog =
                Robolectric.buildActivity(LibrarySelectionDialog.class).create().start().resume().pause().resume();
        // A count above zero proves the list loaded after the activity resumed again.
        AdapterView<?> list = dialog.get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    /** Login: login with user number and password creates the Android account; a wrong password shows the backend's message. */
    @Test
    public void loginCreatesAccountAndWrongPasswordIsRefused() throws Exception {
        chooseNordhafen();
        // the form as shown: its buttons have a size, the password is masked in its labelled field,
        // the box shows its check mark, and the typed user number outlives a recreation
        ActivityController<LoginDialog> dialog = Robolectric.buildActivity(LoginDialog.class).setup();
        // findBinding finds the layout's binding from a view inside it.
        LoginFragmentBinding form = DataBindingUtil.findBinding(dialog.get().findViewById(R.id.userInput));
        form.userInput.setText("1001");
        // recreate() rebuilds the activity and its views, so the binding is looked up again from
        // the new views.
        form = DataBindingUtil.findBinding(dialog.recreate().get().findViewById(R.id.userInput));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1001", form.userInput.getText().toString());
        // A width above zero is only reached once the button has been measured and laid out.
        assertTrue(form.footerView.nextButton.getWidth() > 0);
        assertTrue(form.passInput.getParent().getParent() instanceof TextInputLayout);
        // The text class combined with the password variation masks the typed text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, form.passInput.getInputType());
        assertNotNull(form.statusCheckbox.getCheckMarkDrawable());

        // With the wrong password the backend refuses, the view model exposes an error message,
        // and no account is added.
        LoginViewModel login = logIn("1001", "falsch");
        waitFor(() -> login.errorMessage.get() != null);
        assertEquals(0, LibraryAccounts.getInstance(app).getAccountCount());

        // The same view model is tried again with the right password. The test expects exactly one
        // account and the error message back to null.
        login.setUserPass("geheim1");
        login.login();
        waitFor(() -> LibraryAccounts.getInstance(app).getAccountCount() == 1);
        assertNull(login.errorMessage.get());
    }

    /**
     * Builds a LoginViewModel as the login screen would and starts a login. It returns without
     * waiting, so callers wait for the account count themselves.
     */
    private LoginViewModel logIn(String userId, String password) throws Exception {
        LoginViewModel login = new LoginViewModel(app, ServiceLocator.getInstance(app).getUserService(),
                CurrentLibraryManager.getInstance(app), false, new WeakReference<>(null));
        login.start();
        login.setUserId(userId);
        login.setUserPass(password);
        login.login();
        return login;
    }

    /** Terms blocking a call: a call the backend holds back opens the agreement screen; accepting sends the acceptance and the call goes on. */
    @Test
    public void acceptingTheTermsLetsTheHeldCallThrough() throws Exception {
        chooseNordhafen();
        logIn("1002", "geheim2");
        waitFor(() -> LibraryAccounts.getInstance(app).getAccountCount() == 1);

        // Holds either the response body or the exception thrown, so the final assert's message
        // shows what came back.
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The call runs on its own thread because execute() blocks until the backend answers. The
        // test thread must meanwhile keep the main looper going and accept the terms.
        Thread call = new Thread(() -> {
            try {
                outcome.set(ServiceLocator.getInstance(app).getSettingsService()
                        .getStatistics("nordhafen", "de", null).execute().body());
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        call.start();
        AtomicReference<Intent> started = new AtomicReference<>();
        // updateAndGet keeps the first intent found. getNextStartedActivity removes it from the
        // queue, so without keeping it a later poll would read null again.
        waitFor(() -> started.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null);
        PrivacyAgreementActivity screen = Robolectric.buildActivity(PrivacyAgreementActivity.class, started.get()).setup().get();

        // The terms fragment is found by its class name used as tag, and its view model is then
        // read by reflection from the presenter field.
        TermsDialogFragment terms = (TermsDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(TermsDialogFragment.class.getName());
        Field field = TermsDialogFragment.class.getDeclaredField("presenter");
        field.setAccessible(true);
        PrivacyTermsViewModel presenter = (PrivacyTermsViewModel) field.get(terms);
        // Waits for the terms text before accepting and submitting.
        waitFor(presenter::hasTermsText);
        presenter.setTermsAccepted(true);
        presenter.setPrivacyAccepted(true);
        presenter.submit();
        // The call thread ends once the held request has its answer. The activity is then expected
        // to finish and the outcome to be a statistics response.
        waitFor(() -> !call.isAlive());

        assertTrue(screen.isFinishing());
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof MyAccountStatisticsResponse);
    }

    /** My account: my account lists the library and the account; logging out keeps the account without its password. */
    @Test
    public void myAccountListsAccountsAndLogsOut() throws Exception {
        chooseNordhafen();
        // rememberPassword is set on the view model returned by logIn, and the test then expects
        // the active account to have a stored password.
        logIn("1001", "geheim1").rememberPassword.set(true);
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        waitFor(() -> accounts.getAccountCount() == 1);
        ServiceLocator services = ServiceLocator.getInstance(app);
        AccountOverviewViewModel overview = new AccountOverviewViewModel(app, null, PreferenceStore.create(app),
                accounts, services.getUserService(), services.getBookService());
        // Keeps the last AccountRowItem found; the test only asserts that one exists.
        AccountOverviewViewModel.AccountRowItem row = null;
        for (AccountOverviewViewModel.ListItem item : overview.getItems()) {
            if (item instanceof AccountOverviewViewModel.AccountRowItem) {
                row = (AccountOverviewViewModel.AccountRowItem) item;
            }
        }
        assertNotNull(row);
        assertTrue(accounts.hasPassword(accounts.getActiveAccount()));

        // Here removeAccount keeps the account (the count stays 1) but drops its password.
        overview.removeAccount(accounts.getActiveAccount());
        assertEquals(1, accounts.getAccountCount());
        assertFalse(accounts.hasPassword(accounts.getActiveAccount()));
    }

    /** Drawer items: the drawer's items open their screens (my account, about). */
    @Test
    public void drawerItemsOpenTheirScreens() {
        // Marks onboarding as done, so the drawer opens without starting OnboardingActivity.
        PreferenceStore.create(app).putString("onboardingdone", "true");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        drawer.openFragment(AccountFragment.class, null, true);
        // The idle lets the fragment transaction run before contentFrame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof AccountFragment);

        drawer.showAboutFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof InfoTabsFragment);
        assertFalse(drawer.isFinishing());
        assertNotNull(drawer.findViewById(R.id.navigationDrawer));
    }
    /** Drawer items: Meine Medien's toolbar names the page shown, after the login (which reloads every tab's list) and on each tab chosen. */
    @Test
    public void myMediaTitleNamesThePageShown() throws Exception {
        chooseNordhafen();
        // One title is stored on the device through OnDeviceStorage. insert returns a jdeferred
        // promise, which is waited on until it is no longer pending.
        MobileSearchEntry kept = new MobileSearchEntry();
        kept.documentId = "D1001";
        kept.title = "Harbour Lights";
        kept.sub = "Mara Lindqvist";
        org.jdeferred.Promise<?, ?, ?> stored = new OnDeviceStorage(PreferenceStore.create(app)).insert("nordhafen", "nordhafen-1", kept);
        waitFor(() -> !stored.isPending());
        PreferenceStore.create(app).putString("onboardingdone", "true");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // The SearchTabsViewModel is read by reflection from the model field of the
        // SearchResultsFragment in contentFrame.
        Field field = SearchResultsFragment.class.getDeclaredField("model");
        field.setAccessible(true);
        SearchTabsViewModel myMedia = (SearchTabsViewModel) field.get(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame));
        logIn("1001", "geheim1");
        // Waits for the account, for four tabs and for no tab's view model to be busy before the
        // title is checked.
        waitFor(() -> LibraryAccounts.getInstance(app).getAccountCount() == 1 && myMedia.getTabs().size() == 4
                && myMedia.getTabs().stream().noneMatch(tab -> tab.getViewModel().isBusy()));
        assertEquals("Auf dem Gerät", String.valueOf(drawer.getSupportActionBar().getTitle()));

        TabLayout tabs = drawer.findViewById(R.id.tabs);
        // The toolbar title is polled after each selection, since it may change after the
        // selection itself.
        tabs.getTabAt(1).select();
        waitFor(() -> "Ausgeliehen".equals(String.valueOf(drawer.getSupportActionBar().getTitle())));
        // the on-device page keeps its list and is not loaded again
        tabs.getTabAt(0).select();
        waitFor(() -> "Auf dem Gerät".equals(String.valueOf(drawer.getSupportActionBar().getTitle())));
    }

    /** About: about shows news, imprint, privacy with the analytics switch, terms and licences. */
    @Test
    public void aboutShowsItsPages() throws Exception {
        chooseNordhafen();
        PreferenceStore.create(app).putString("onboardingdone", "true");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        drawer.showAboutFragment();
        shadowOf(Looper.getMainLooper()).idle();
        InfoTabsFragment about = (InfoTabsFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // One expected text per pager page, in page order. Each is looked for in the HTML that the
        // page's web views loaded.
        String[] expected = {"am Sonntagabend aktualisiert", "<h1>Impressum</h1>", "<h1>Datenschutzerklärung</h1>",
                "<h1>Nutzungsbedingungen</h1>", "otherLicenseContent"};
        for (int page = 0; page < expected.length; page++) {
            about.binding.tabPager.setCurrentItem(page);
            String text = expected[page];
            waitFor(() -> pageHtml(about).contains(text));
        }
        // On page 2, the page fragment of type PlayerFragment with a view carries the tracking
        // switch in its PrivacyBaseBinding.
        about.binding.tabPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat tracking = null;
        for (Fragment page : about.getChildFragmentManager().getFragments()) {
            if (page instanceof PlayerFragment && page.getView() != null) {
                tracking = DataBindingUtil.<PrivacyBaseBinding>getBinding(page.getView()).trackingSwitch;
            }
        }
        // Clicking the switch must flip the tracker's enabled state, whatever it was before.
        boolean before = GoogleAnalyticsTracker.getInstance(app).isEnabled();
        tracking.performClick();
        assertEquals(!before, GoogleAnalyticsTracker.getInstance(app).isEnabled());
    }

    /** About: the loaded news are kept when the screen is recreated. */
    @Test
    public void newsSurviveRecreation() throws Exception {
        chooseNordhafen();
        NewsViewModel news = new NewsViewModel(app, PreferenceStore.create(app), ServiceLocator.getInstance(app).getSettingsService());
        news.start();
        waitFor(() -> news.getGlobalNews() != null);
        String html = news.getGlobalNews();
        // The state is saved into a Bundle and restored into a new view model that is never
        // started, so the test compares the restored text without a new load being asked for.
        Bundle state = new Bundle();
        news.saveState(state);
        NewsViewModel restored = new NewsViewModel(app, PreferenceStore.create(app), ServiceLocator.getInstance(app).getSettingsService());
        restored.restoreState(state);
        assertEquals(html, restored.getGlobalNews());
    }

    /**
     * Joins the loaded HTML of the web views of every page fragment. A page without a view passes
     * null to collectHtml, which then adds nothing.
     */
    private static String pageHtml(InfoTabsFragment about) {
        StringBuilder html = new StringBuilder();
        for (Fragment page : about.getChildFragmentManager().getFragments()) {
            collectHtml(page.getView(), html);
        }
        return html.toString();
    }

    /**
     * A WebView with data from loadDataWithBaseURL adds that data. Any other ViewGroup, or a
     * WebView with no such data, is searched through its children.
     */
    private static void collectHtml(View view, StringBuilder html) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            html.append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectHtml(((ViewGroup) view).getChildAt(i), html);
            }
        }
    }
    /** Login: the system's "add account" opens the login, which goes through the library's OpenID page and back. */
    @Test
    public void addAccountLogsInThroughOpenIdPage() throws Exception {
        chooseLibrary("Südland", "suedland");
        // The authenticator's addAccount returns a Bundle whose KEY_INTENT entry is the intent
        // that opens the login screen.
        Intent login = new LoginAccountAuthenticator(app).addAccount(null, app.getString(R.string.login_account_type),
                "fullAccess", null, null).getParcelable(AccountManager.KEY_INTENT);
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, login).setup().get();
        AtomicReference<Intent> browser = new AtomicReference<>();
        // The dialog opens the library's OpenID page as a started activity; it is kept once found,
        // as in the terms test.
        waitFor(() -> browser.updateAndGet(i -> i != null ? i : shadowOf(dialog).getNextStartedActivity()) != null);

        // the browser: the user logs in on the library's page, which sends it to the app's redirect URI
        HttpURLConnection page = (HttpURLConnection) new URL(browser.get().getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's redirect URI,
        // can be read.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write("userId=2001&userPass=passwort".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, page.getResponseCode());
        // The redirect URI is delivered to RedirectUriReceiverActivity as a VIEW intent, as a
        // browser would deliver it.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).setup();

        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        // The dialog finishes once the login completes. The active account is then expected to be
        // the suedland one with a password.
        waitFor(dialog::isFinishing);
        assertEquals("suedland", accounts.getCid(accounts.getActiveAccount()));
        assertTrue(accounts.hasPassword(accounts.getActiveAccount()));
    }

    /** Login: leaving the OpenID login without a redirect, after starting it twice, leaves no redirect receiver behind. */
    @Test
    public void openIdLoginLeftWithoutRedirectKeepsNoReceiver() throws Exception {
        chooseLibrary("Südland", "suedland");
        ActivityController<LoginDialog> dialog = Robolectric.buildActivity(LoginDialog.class).setup();
        // the external page opens, and again when the login starts once more after a library choice
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity removes it, so
        // the wait below sees only the second start.
        shadowOf(app).getNextStartedActivity();
        dialog.get().onActivityResult(100, LoginDialog.RESULT_OK, null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Receivers are counted for an intent whose action is RedirectUriReceiverActivity's class
        // name. After two starts one is registered, and after destroy none.
        Intent redirect = new Intent(RedirectUriReceiverActivity.class.getName());
        assertEquals(1, shadowOf(app).getReceiversForIntent(redirect).size());
        dialog.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(redirect).size());
    }

    /** My account: in my account a second account is added, the first switched to and the second deleted. */
    @Test
    public void myAccountAddsSwitchesAndDeletesAccounts() throws Exception {
        chooseNordhafen();
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        logIn("1001", "geheim1");
        waitFor(() -> accounts.getAccountCount() == 1);
        logIn("1002", "geheim2");
        waitFor(() -> accounts.getAccountCount() == 2);
        DrawerActivity drawer = openMyAccount();
        AccountOverviewViewModel overview = presenterOf(drawer, MyAccountOverviewFragment.class);

        // The add-account item starts LoginDialog.
        itemOf(overview, AddAccountItem.class).onToggleClick(null);
        assertEquals(LoginDialog.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());

        // the row's cell switches to its account; its action button opens the account's menu
        accountRow(overview, "1001").onRemoveClick(null);
        assertEquals("1001", LibraryAccounts.stripAccountSuffix(accounts.getActiveAccount().name));

        // onOpenClick is given the decor view and opens the popup menu that the delete item is
        // chosen from below.
        accountRow(overview, "1002").onOpenClick(drawer.getWindow().getDecorView());
        // The platform posts each account listener's call to a handler; Robolectric calls them
        // while it walks its listener map, which the called ones change.
        Field listeners = ShadowAccountManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ShadowAccountManager shadowAccounts = Shadow.extract(AccountManager.get(app));
        @SuppressWarnings("unchecked") Map<Object, Object> registered = (Map<Object, Object>) listeners.get(shadowAccounts);
        // The replacement map's entrySet returns a copy, so iteration runs over a snapshot that
        // the listeners' changes do not touch.
        listeners.set(shadowAccounts, new HashMap<Object, Object>(registered) {
            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                return new LinkedHashSet<>(super.entrySet());
            }
        });
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.my_account_delete));
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After deletion one account is left, and the first one stays active.
        assertEquals(1, accounts.getAccountCount());
        assertEquals("1001", LibraryAccounts.stripAccountSuffix(accounts.getActiveAccount().name));
    }

    /**
     * Searches the child fragments of each top-level fragment and returns the presenter field of
     * the first one of type. The field is looked up on type itself, so it must be declared in that
     * class. The test fails if no such fragment exists.
     */
    private static <T> T presenterOf(DrawerActivity drawer, Class<? extends Fragment> type) throws Exception {
        for (Fragment tabs : drawer.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page)) {
                    Field field = type.getDeclaredField("presenter");
                    field.setAccessible(true);
                    @SuppressWarnings("unchecked") T presenter = (T) field.get(page);
                    return presenter;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Returns the first overview item of the given class, and fails the test if there is none.
     */
    private static <T> T itemOf(AccountOverviewViewModel overview, Class<T> type) {
        for (AccountOverviewViewModel.ListItem item : overview.getItems()) {
            if (type.isInstance(item)) {
                return type.cast(item);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Returns the account row whose number equals the given one, and fails the test if there is
     * none.
     */
    private static AccountOverviewViewModel.AccountRowItem accountRow(AccountOverviewViewModel overview, String number) {
        for (AccountOverviewViewModel.ListItem item : overview.getItems()) {
            if (item instanceof AccountOverviewViewModel.AccountRowItem
                    && number.equals(((AccountOverviewViewModel.AccountRowItem) item).getNumber())) {
                return (AccountOverviewViewModel.AccountRowItem) item;
            }
        }
        throw new AssertionError("no account " + number);
    }

    /** My account: the edited reservation e-mail goes to the backend and stays with the account. */
    @Test
    public void reservationEmailIsSent() throws Exception {
        ReservationEmailViewModel mail = reservationEmailOf1001();
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        mail.setReservationEmail("anna@example.org");
        mail.sendReservationEmail();
        waitFor(() -> mail.status.get() == 1);
        assertEquals("anna@example.org", accounts.getReservationEmail(accounts.getActiveAccount()));
    }

    /** My account: an edited form whose e-mail does not reach the backend is not reported as saved. */
    @Test
    public void reservationEmailNotSentIsNotReportedAsSaved() throws Exception {
        ReservationEmailViewModel mail = reservationEmailOf1001();
        mail.setPendingEmail("Anna");
        mail.setReservationEmail("anna@example.org");
        // The server is stopped before sending, so the request cannot reach the backend.
        server.stop();
        mail.sendReservationEmail();
        waitFor(() -> !mail.isBusy());
        // The server is started again before the assert, so stopBackend has a running server to
        // stop. The status read afterwards must be 2, not the 1 that reservationEmailIsSent waits
        // for.
        server = BackendServer.start(8089);
        assertEquals(2, mail.status.get());
    }

    /** The reservation e-mail form of user 1001, logged in at Nordhafen. */
    private ReservationEmailViewModel reservationEmailOf1001() throws Exception {
        chooseNordhafen();
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        logIn("1001", "geheim1");
        waitFor(() -> accounts.getAccountCount() == 1);
        // Built for the active account, which is the one just logged in.
        return new ReservationEmailViewModel(app,
                ServiceLocator.getInstance(app).getUserService(), accounts, accounts.getActiveAccount());
    }

    /** My account: the contact form reaches the backend with the media type chosen from its list; an empty message is not sent. */
    @Test
    public void contactFormIsSent() throws Exception {
        chooseNordhafen();
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        logIn("1001", "geheim1");
        waitFor(() -> accounts.getAccountCount() == 1);
        DrawerActivity drawer = openMyAccount();
        // the form starts with the reservation email that the overview fetches
        waitFor(() -> accounts.getReservationEmail(accounts.getActiveAccount()) != null);
        // pressContact waits for the backend's contact option and then opens the form as a dialog.
        pressContact(presenterOf(drawer, MyAccountOverviewFragment.class));
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.etContactName)).setText("Anna Berg");
        // Sending with the message empty sets an error on the message field and sends nothing.
        withText(form.getWindow().getDecorView(), "Senden").performClick();
        assertNotNull(((TextView) form.findViewById(R.id.etContactText)).getError());
        ((TextView) form.findViewById(R.id.etContactText)).setText("Bitte mehr Hörbücher.");
        // the list opens below the laid-out spinner, which has a height to tap, in a window of its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View types = form.findViewById(R.id.spMediaTypes);
        assertTrue(types.getHeight() > 0);
        types.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The last root in WindowManagerGlobal's list is taken as the drop-down's window, the
        // newest one opened.
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        View row = withText(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]), "eAudio");
        // Climbs from the matching text view to the row that is a direct child of the AdapterView,
        // since performItemClick needs that row and its position.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        withText(form.getWindow().getDecorView(), "Senden").performClick();
        // The backend records each contact message it receives. Exactly one is expected, with the
        // text, the user number and the chosen media type.
        waitFor(() -> server.backend().messages().size() == 1);
        assertEquals("Bitte mehr Hörbücher.", server.backend().messages().get(0).get("text").getAsString());
        assertEquals("1001", server.backend().messages().get(0).get("userNumber").getAsString());
        assertEquals("eAudio", server.backend().messages().get(0).get("mediaId").getAsString());
    }

    /** The view under root that shows text. */
    private static View withText(View root, String text) {
        // contentEquals compares the CharSequence's characters, so styled text matches too. The
        // search is depth-first and returns null when no TextView matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** My account: the statistics list the backend's sections for the account. */
    @Test
    public void statisticsShowTheBackendsSections() throws Exception {
        chooseNordhafen();
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        logIn("1001", "geheim1");
        waitFor(() -> accounts.getAccountCount() == 1);
        AccountStatisticsViewModel statistics = new AccountStatisticsViewModel(app, accounts,
                ServiceLocator.getInstance(app).getSettingsService());
        statistics.start();
        // Waits for three sections. The first is expected to have limit 5 and text ending with a
        // line reading 0%.
        waitFor(() -> statistics.getItems().size() == 3);
        assertEquals(5, statistics.getItems().get(0).getLimit());
        assertTrue(statistics.getItems().get(0).getText().toString().endsWith("\n0%"));
    }

    /** My account: the overview runs while its tab is shown and pauses while the statistics tab is. */
    @Test
    public void overviewPausesWhileStatisticsTabShown() throws Exception {
        chooseNordhafen();
        DrawerActivity drawer = openMyAccount();
        AccountOverviewViewModel overview = presenterOf(drawer, MyAccountOverviewFragment.class);
        assertTrue(overview.isStarted());
        android.support.v4.view.ViewPager pager = drawer.findViewById(R.id.tabPager);
        // Passing false skips the smooth scroll, so the page changes at once, and the idle lets
        // the tab's lifecycle calls run.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overview.isStarted());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overview.isStarted());
    }

    /** My account: the website link in my account opens the library's homepage in a browser tab. */
    @Test
    public void myAccountOpensLibraryWebsite() throws Exception {
        chooseNordhafen();
        DrawerActivity drawer = openMyAccount();
        AccountOverviewViewModel overview = presenterOf(drawer, MyAccountOverviewFragment.class);
        // The contact item's info click starts a VIEW intent with the library's homepage.
        itemOf(overview, AccountOverviewViewModel.ContactMethodItem.class).onInfoClick(null);
        Intent browser = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8089/files/", browser.getDataString());
    }

    /** My account: without an Adobe ID my account asks for one; once activated it shows the ID, which can be logged out. */
    @Test
    public void myAccountActivatesAdobeId() throws Exception {
        // Sets the system property rmsdk.adobeids to the test ID and password joined by a colon
        // before the screen is built.
        System.setProperty("rmsdk.adobeids", AdobeTestSupport.ADOBE_ID + ":" + AdobeTestSupport.ADOBE_PASSWORD);
        chooseNordhafen();
        DrawerActivity drawer = openMyAccount();
        AdobeIdItem adobe = itemOf(presenterOf(drawer, MyAccountOverviewFragment.class), AdobeIdItem.class);
        assertFalse(adobe.isActivated());
        adobe.setUsername(AdobeTestSupport.ADOBE_ID);
        adobe.setPassword(AdobeTestSupport.ADOBE_PASSWORD);
        adobe.onLoginClick(null);
        waitFor(adobe::isActivated);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the ID is activated, the e-mail field is no longer shown, and the latest dialog
        // shows the success text.
        assertFalse(drawer.findViewById(R.id.adobe_id_email).isShown());
        assertEquals(app.getString(R.string.adobe_activation_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(AdobeTestSupport.ADOBE_ID, adobe.getUsername());

        // onForgotClick logs the ID out, so isActivated turns false again.
        adobe.onForgotClick(null);
        assertFalse(adobe.isActivated());
    }

    /** My account: where the backend says so, contact opens the library's external page or the imprint instead of the form. */
    @Test
    public void contactOpensExternalPageOrImprint() throws Exception {
        // For the library fluss, contact opens an external page. After choosing suedland, the same
        // overview's contact shows InfoTabsFragment in contentFrame instead.
        chooseLibrary("Fluss", "fluss");
        DrawerActivity drawer = openMyAccount();
        AccountOverviewViewModel overview = presenterOf(drawer, MyAccountOverviewFragment.class);
        pressContact(overview);
        assertEquals("http://127.0.0.1:8089/files/", shadowOf(drawer).getNextStartedActivity().getDataString());

        chooseLibrary("Südland", "suedland");
        pressContact(overview);
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof InfoTabsFragment);
    }

    /** Presses the library's contact button once the backend's contact option has come. */
    private static void pressContact(AccountOverviewViewModel overview) throws Exception {
        AccountOverviewViewModel.ContactMethodItem library = itemOf(overview, AccountOverviewViewModel.ContactMethodItem.class);
        // The response field is read by reflection, and the click waits until it is set. The
        // lambda turns IllegalAccessException into an AssertionError because BooleanSupplier
        // cannot throw checked exceptions.
        Field response = library.getClass().getDeclaredField("response");
        response.setAccessible(true);
        waitFor(() -> {
            try {
                return response.get(library) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        library.onContactClick(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks onboarding done, opens AccountFragment in the drawer and idles the looper, so its page
     * fragments and presenters exist when presenterOf looks for them.
     */
    private DrawerActivity openMyAccount() {
        PreferenceStore.create(app).putString("onboardingdone", "true");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        drawer.openFragment(AccountFragment.class, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        return drawer;
    }
}
