/*
 * Started and bound service that owns one SleepTimerAlarm and controls it through start commands.
 * startTimer and cancelTimer send "setTimer" and "cancel" intents, and onStartCommand passes them
 * on to the alarm's schedule or cancel. Destroying the service or removing its task cancels the
 * alarm. Bound clients can reach the instance, and with it sleepTimerAlarm, through
 * SleepTimerBinder.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

public class SleepTimerService extends Service {

    public SleepTimerBinder binder = new SleepTimerBinder();
    public SleepTimerAlarm sleepTimerAlarm = new SleepTimerAlarm();

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public void onCreate() {
        super.onCreate();
        Log.d("SlptmrService", SleepTimerService.class.getName() + " created.");
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cancels without a toast, so the alarm does not fire after the service is gone.
        sleepTimerAlarm.cancel(this, false);
        Log.d("SlptmrService", SleepTimerService.class.getName() + " destroyed.");
    }

    /**
     * Called when the user removes the app's task; the timer is cancelled the same way as in
     * onDestroy.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        sleepTimerAlarm.cancel(this, false);
        super.onTaskRemoved(rootIntent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // A null intent, as on a restart, or an empty or unknown action does nothing.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "setTimer":
                    // Falls back to 15 minutes when startTimer was called with null minutes.
                    int minutes = intent.getIntExtra("minutes", 15);
                    scheduleAlarm(minutes);
                    break;
                case "cancel":
                    boolean withToast = intent.getBooleanExtra("withToast", false);
                    cancelAlarm(withToast);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    private void cancelAlarm(boolean withToast) {
        sleepTimerAlarm.cancel(this, withToast);
    }

    private void scheduleAlarm(int minutes) {
        sleepTimerAlarm.schedule(this, minutes);
    }

    /**
     * A null minutes value leaves out the extra, so onStartCommand uses its 15-minute default.
     */
    public static void startTimer(Context context, Integer minutes) {
        Intent timerIntent = new Intent(context.getApplicationContext(), SleepTimerService.class);
        timerIntent.setAction("setTimer");
        if (minutes != null) {
            timerIntent.putExtra("minutes", minutes);
        }
        context.startService(timerIntent);
    }

    /**
     * showToast is passed on as the "withToast" extra, and the toast still appears only if an
     * alarm was armed.
     */
    public static void cancelTimer(Context context, boolean showToast) {
        Intent timerIntent = new Intent(context.getApplicationContext(), SleepTimerService.class);
        timerIntent.setAction("cancel");
        timerIntent.putExtra("withToast", showToast);
        context.startService(timerIntent);
    }

    public class SleepTimerBinder extends Binder {

        public SleepTimerService getService() {
            return SleepTimerService.this;
        }
    }
}
