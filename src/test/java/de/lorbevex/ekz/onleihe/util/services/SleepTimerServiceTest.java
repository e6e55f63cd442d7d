/*
 * Tests SleepTimerService with the service built directly. startTimer and cancelTimer only start
 * the service with an intent, which Robolectric records, so each call is followed by handing the
 * last recorded intent to onStartCommand. The alarm's PendingIntent is sent by hand to make it
 * fire.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerServiceTest {

    /**
     * An audiobook's sleep timer: a timer of 15 minutes counts down; when its alarm fires, the player is told to
     * pause (its play/pause command); a cancelled timer leaves no alarm and no countdown.
     */
    @Test
    public void timerCountsDownFiresThePauseCommandAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SleepTimerService service = Robolectric.buildService(SleepTimerService.class).create().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        SleepTimerService.startTimer(app, 15);
        service.onStartCommand(lastStarted(app), 0, 1);
        int remaining = service.sleepTimerAlarm.getRemainingMillis();
        // The lower bound of 14 minutes leaves room for the time spent between start and check.
        assertTrue(remaining > 14 * 60_000 && remaining <= 15 * 60_000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The scheduled alarm triggers exactly at the end time the service keeps.
        assertEquals(service.sleepTimerAlarm.endTimeMillis.longValue(), alarm.triggerAtTime);

        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Firing the alarm starts AudioPlayerService with the playpause action, which is the last
        // intent recorded.
        Intent command = lastStarted(app);
        assertEquals(AudioPlayerService.class.getName(), command.getComponent().getClassName());
        assertEquals("playpause", command.getAction());

        SleepTimerService.startTimer(app, 5);
        service.onStartCommand(lastStarted(app), 0, 2);
        SleepTimerService.cancelTimer(app, true);
        service.onStartCommand(lastStarted(app), 0, 3);
        // After cancelling, the remaining time is null rather than zero.
        assertNull(service.sleepTimerAlarm.getRemainingMillis());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Returns the newest started-service intent, and throws if none was started.
     */
    private static Intent lastStarted(Application app) {
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }
}
