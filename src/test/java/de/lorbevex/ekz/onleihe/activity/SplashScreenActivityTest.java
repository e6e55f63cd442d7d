/*
 * Checks the app's launch path under Robolectric. The launcher intent must resolve to
 * SplashScreenActivity, and once set up that activity shows a SplashFragment and is reported as
 * the front-most activity. DrawerActivity is started only after the main looper's clock is moved
 * forward.
 */
package de.lorbevex.ekz.onleihe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.fragment.SplashFragment;

/** Job: started from its manifest, the app shows the splash screen, then moves on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherShowsSplashThenOpensDrawer() {
        Application app = RuntimeEnvironment.getApplication();
        // The cast-free check matters because getActivityProvider below is called with this
        // application.
        assertTrue(app instanceof OnleiheApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity that the merged manifest resolves for the MAIN/LAUNCHER intent of
        // this package must be the splash screen.
        assertEquals(SplashScreenActivity.class.getName(), found.get(0).activityInfo.name);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof SplashFragment);
        // Nothing is started during the lifecycle itself, so the switch to the main screen has to
        // be delayed, not immediate.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // the front-most activity is tracked for the backend's dialogs
        assertEquals(splash, OnleiheApplication.getActivityProvider(app).getFrontmostActivity());

        // Runs every main-looper message due within 1100 ms of simulated time; a splash delay
        // longer than that leaves no started activity and fails the next assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
    }
}
