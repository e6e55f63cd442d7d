package de.lorbevex.ekz.onleihe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
import de.lorbevex.ekz.onleihe.fragment.TermsDialogFragment;
import de.lorbevex.ekz.onleihe.viewmodel.PrivacyTermsViewModel;
import de.lorbevex.ekz.onleihe.backend.response.MyAccountStatisticsResponse;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.viewmodel.LibraryItem;
import de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.LoginViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/** Jobs of the account side screens, against the backend replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private BackendServer server;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(8089);
        app = RuntimeEnvironment.getApplication();
        // The app's singletons live as long as its process; the tests of this class share one, and
        // each test has a new application that they would not see.
        for (Class<?> type : new Class<?>[]{ServiceLocator.class, BackendClient.class, LibraryAccounts.class,
                CurrentLibraryManager.class, ThemeViewModel.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private void chooseNordhafen() throws Exception {
        LibrarySelectionViewModel libraries = new LibrarySelectionViewModel(app, CurrentLibraryManager.getInstance(app),
                ServiceLocator.getInstance(app).getAccountService(), ThemeViewModel.getInstance(app), false);
        libraries.start();
        // The whole list is shown first, as a user sees it before typing: the filter run started on
        // loading is not cancelled by a later one and could land after it.
        waitFor(() -> libraries.librariesLoaded.get() && !libraries.getDisplayItems().isEmpty());
        libraries.filterText.set("Nordhafen");
        waitFor(() -> libraries.getDisplayItems().stream().anyMatch(i -> i instanceof LibraryItem)
                && libraries.getDisplayItems().stream().noneMatch(
                i -> i instanceof LibraryItem && !"nordhafen".equals(((LibraryItem) i).library.cid)));
        int row = 0;
        while (!(libraries.getDisplayItems().get(row) instanceof LibraryItem)) {
            row++;
        }
        libraries.selectLibrary(row);
        waitFor(libraries.done::get);
    }

    /** Job 1: the first start shows the onboarding pages as an activity on a phone; once skipped, never again. */
    @Test
    public void onboardingOnFirstStartOnly() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Intent onboarding = shadowOf(drawer).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        ((OnboardingDialogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame)).finish();
        assertTrue(activity.isFinishing());

        DrawerActivity again = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Job 1 on a tablet: the onboarding pages come as a dialog over the main screen. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void onboardingAsDialogOnTablet() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(drawer).getNextStartedActivity());
        boolean shown = false;
        for (Fragment f : drawer.getSupportFragmentManager().getFragments()) {
            shown |= f instanceof OnboardingDialogFragment;
        }
        assertTrue(shown);
    }

    /** Job 2: the list filtered by text; picking a library stores it with its theme colours. */
    @Test
    public void libraryChoiceLoadsItsTheme() throws Exception {
        chooseNordhafen();
        CurrentLibrary chosen = PreferenceStore.create(app).getObject("currentLibrary", CurrentLibrary.class);
        assertEquals("nordhafen", chosen.cid);
        waitFor(() -> ThemeViewModel.getInstance(app).primaryColor.get() == Color.parseColor("#1A6FB0"));
    }

    /** Job 4: login with user number and password creates the Android account; a wrong password shows the backend's message. */
    @Test
    public void loginCreatesAccountAndWrongPasswordIsRefused() throws Exception {
        chooseNordhafen();
        LoginViewModel login = logIn("1001", "falsch");
        waitFor(() -> login.errorMessage.get() != null);
        assertEquals(0, LibraryAccounts.getInstance(app).getAccountCount());

        login.setUserPass("geheim1");
        login.login();
        waitFor(() -> LibraryAccounts.getInstance(app).getAccountCount() == 1);
        assertNull(login.errorMessage.get());
    }

    private LoginViewModel logIn(String userId, String password) throws Exception {
        LoginViewModel login = new LoginViewModel(app, ServiceLocator.getInstance(app).getUserService(),
                CurrentLibraryManager.getInstance(app), false, new WeakReference<>(null));
        login.start();
        login.setUserId(userId);
        login.setUserPass(password);
        login.login();
        return login;
    }

    /** Job 3: a call the backend holds back opens the agreement screen; accepting sends the acceptance and the call goes on. */
    @Test
    public void acceptingTheTermsLetsTheHeldCallThrough() throws Exception {
        chooseNordhafen();
        logIn("1002", "geheim2");
        waitFor(() -> LibraryAccounts.getInstance(app).getAccountCount() == 1);

        AtomicReference<Object> outcome = new AtomicReference<>();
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
        waitFor(() -> started.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null);
        PrivacyAgreementActivity screen = Robolectric.buildActivity(PrivacyAgreementActivity.class, started.get()).setup().get();

        TermsDialogFragment terms = (TermsDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(TermsDialogFragment.class.getName());
        Field field = TermsDialogFragment.class.getDeclaredField("presenter");
        field.setAccessible(true);
        PrivacyTermsViewModel presenter = (PrivacyTermsViewModel) field.get(terms);
        waitFor(presenter::hasTermsText);
        presenter.setTermsAccepted(true);
        presenter.setPrivacyAccepted(true);
        presenter.submit();
        waitFor(() -> !call.isAlive());

        assertTrue(screen.isFinishing());
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof MyAccountStatisticsResponse);
    }

    /** Job 6: my account lists the library and the account; logging out keeps the account without its password. */
    @Test
    public void myAccountListsAccountsAndLogsOut() throws Exception {
        chooseNordhafen();
        logIn("1001", "geheim1").rememberPassword.set(true);
        LibraryAccounts accounts = LibraryAccounts.getInstance(app);
        waitFor(() -> accounts.getAccountCount() == 1);
        ServiceLocator services = ServiceLocator.getInstance(app);
        AccountOverviewViewModel overview = new AccountOverviewViewModel(app, null, PreferenceStore.create(app),
                accounts, services.getUserService(), services.getBookService());
        AccountOverviewViewModel.AccountRowItem row = null;
        for (AccountOverviewViewModel.ListItem item : overview.getItems()) {
            if (item instanceof AccountOverviewViewModel.AccountRowItem) {
                row = (AccountOverviewViewModel.AccountRowItem) item;
            }
        }
        assertNotNull(row);
        assertTrue(accounts.hasPassword(accounts.getActiveAccount()));

        overview.removeAccount(accounts.getActiveAccount());
        assertEquals(1, accounts.getAccountCount());
        assertFalse(accounts.hasPassword(accounts.getActiveAccount()));
    }

    /** Job 5 and 7: the drawer's items open their screens (my account, about). */
    @Test
    public void drawerItemsOpenTheirScreens() {
        PreferenceStore.create(app).putString("onboardingdone", "true");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        drawer.openFragment(AccountFragment.class, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof AccountFragment);

        drawer.showAboutFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof InfoTabsFragment);
        assertFalse(drawer.isFinishing());
        assertNotNull(drawer.findViewById(R.id.navigationDrawer));
    }
}
