/*
 * Sleep timer that sends AudioPlayerService a "playpause" command when a scheduled exact alarm
 * fires. schedule arms the alarm with AlarmManager, cancel clears it, and getRemainingMillis
 * reports the time left from the stored end time. schedule and cancel build the same broadcast
 * PendingIntent with request code 0, so a new schedule replaces the pending alarm and cancel
 * removes it.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.lorbevex.ekz.onleihe.R;

public class SleepTimerAlarm extends BroadcastReceiver {

    /**
     * Wall-clock time at which the alarm fires; cancel sets it to null.
     */
    public Long endTimeMillis;
    /**
     * Only decides whether cancel shows its toast; onReceive and cancel clear it.
     */
    private boolean armed = false;

    @Override public void onReceive(Context context, Intent intent) {
        Intent playPauseIntent = new Intent(context.getApplicationContext(), AudioPlayerService.class);
        playPauseIntent.setAction("playpause");
        context.startService(playPauseIntent);
        armed = false;
    }

    /**
     * A delay of zero or less cancels silently instead of scheduling. For 15 minutes the end time
     * is now + 15 * 60000 = now + 900000 ms.
     */
    public void schedule(Context context, int delayInMinutes) {
        if (delayInMinutes <= 0) {
            cancel(context, false);
            return;
        }
        Intent intent = new Intent(context.getApplicationContext(), SleepTimerAlarm.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.endTimeMillis = System.currentTimeMillis() + delayInMinutes * 60000;
        manager.setExact(AlarmManager.RTC_WAKEUP, endTimeMillis, alarmIntent);
        armed = true;
    }

    public void cancel(Context context, boolean withToast) {
        Intent intent = new Intent(context.getApplicationContext(), SleepTimerAlarm.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarmIntent);
        // The toast appears only when asked for and when this instance had armed an alarm.
        if (withToast && armed) {
            Toast.makeText(context.getApplicationContext(), R.string.player_sleeptimer_cancel, Toast.LENGTH_LONG).show();
        }
        endTimeMillis = null;
        armed = false;
    }

    /**
     * Null when no timer is set or its end time is past. An end 90000 ms ahead gives 90000.
     */
    public Integer getRemainingMillis() {
        if (endTimeMillis == null) {
            return null;
        }
        Long now = System.currentTimeMillis();
        if (now > endTimeMillis) {
            return null;
        }
        return (int) (endTimeMillis - now);
    }
}
