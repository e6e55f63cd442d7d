/*
 * Checks that a call which the backend holds back for unaccepted terms waits for the user's
 * answer. Before each test a fresh backend is started, four app singletons are cleared by
 * reflection, and a user is logged in whose terms are out of date. heldCall runs the statistics
 * request on its own thread. awaitAgreementScreen idles the main looper until an activity is
 * started. answer broadcasts the user's choice and waits for the call thread to end. Accepting,
 * after the acceptance has been sent to the backend, lets the call finish with statistics;
 * declining ends it with an IOException caused by AgreementTimeoutException.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import de.lorbevex.ekz.onleihe.activity.PrivacyAgreementActivity;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.DocumentRequest;
import de.lorbevex.ekz.onleihe.backend.request.UserLoginRequest;
import de.lorbevex.ekz.onleihe.backend.response.MyAccountStatisticsResponse;
import de.lorbevex.ekz.onleihe.backend.response.UserLoginResponse;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.PORT;
import static de.lorbevex.ekz.onleihe.backend.BackendTestSupport.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAgreementInterceptorTest {

    private BackendServer server;
    private Application app;
    private ServiceLocator services;

    @Before
    public void logInWithOldTerms() throws Exception {
        server = BackendServer.start(PORT);
        app = RuntimeEnvironment.getApplication();
        // The app's singletons live as long as its process; the tests of this class share one, and
        // each test has a new application that they would not see.
        for (Class<?> type : new Class<?>[]{ServiceLocator.class, BackendClient.class, LibraryAccounts.class,
                CurrentLibraryManager.class}) {
            // A class without a static field named instance throws NoSuchFieldException here and
            // fails the setup.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The first getInstance after the reset builds the locator for this test's application.
        services = ServiceLocator.getInstance(app);
        UserLoginRequest login = new UserLoginRequest();
        login.cid = "nordhafen";
        login.lid = "nordhafen-1";
        login.userId = "1002";
        login.userPass = "geheim2";
        UserLoginResponse user = inBackground(() -> services.getUserService().login(login).execute().body());
        LibraryAccounts.getInstance(app).createAccount(user.userId, null, "nordhafen", "nordhafen-1",
                "Stadtbibliothek Nordhafen", user.accessToken, user.refreshToken,
                System.currentTimeMillis() + user.expiresInSecs * 1000);
    }

    @After
    public void stopBackend() {
        // Each test starts its own server on the same port in the setup, so every server is
        // stopped after its test.
        server.stop();
    }

    /** Starts the statistics call, which the backend holds back until the terms are accepted. */
    private Thread heldCall(AtomicReference<Object> outcome) {
        // The call blocks until the broadcast arrives, so it runs on its own thread. Its outcome
        // is either the response body or the exception it threw, and the test tells them apart
        // with instanceof.
        Thread call = new Thread(() -> {
            try {
                outcome.set(services.getSettingsService().getStatistics("nordhafen", "de", null).execute().body());
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        call.start();
        return call;
    }

    private Intent awaitAgreementScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity hands back each started intent once; the loop returns the
            // first one seen and fails after 10 s.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("the agreement screen was not started");
    }

    private void answer(boolean accepted, Thread call) throws InterruptedException {
        // The broadcast's action and its success extra are what release the held call.
        app.sendBroadcast(new Intent(PrivacyAgreementActivity.actionName).putExtra("success", accepted));
        long end = System.currentTimeMillis() + 10_000;
        // There is no failure here when the call is still running after 10 s; outcome then stays
        // null and the checks that follow fail.
        while (call.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            call.join(10);
        }
    }

    /** Job: a call waits for the terms to be accepted, then goes through. */
    @Test
    public void heldCallIsRetriedOnceTheTermsAreAccepted() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        Thread call = heldCall(outcome);
        Intent screen = awaitAgreementScreen();
        assertEquals(PrivacyAgreementActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(700, screen.getIntExtra("errorCode", 0));

        DocumentRequest accept = new DocumentRequest();
        accept.cid = "nordhafen";
        accept.lang = "de";
        accept.tv = "3";
        // The acceptance is sent to the backend before the broadcast, so the retried call finds
        // the terms accepted.
        inBackground(() -> services.getLoanService().acceptConditions(accept).execute());
        answer(true, call);

        // The outcome's text serves as the assertion message, so an exception that came back
        // instead is shown.
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof MyAccountStatisticsResponse);
        assertNotNull(((MyAccountStatisticsResponse) outcome.get()).statistics.sections);
    }

    @Test
    public void declinedTermsEndTheCallWithTheAgreementError() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        Thread call = heldCall(outcome);
        awaitAgreementScreen();
        answer(false, call);

        assertTrue(outcome.get() instanceof IOException);
        assertTrue(((IOException) outcome.get()).getCause() instanceof AgreementTimeoutException);
    }
}
