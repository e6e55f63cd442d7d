/*
 * Receives push messages and passes them to the standard Parse handling only when the app setting
 * "pushnotification" is true. PushNotification is named as the activity opened from a
 * notification.
 */
package de.lorbevex.ekz.onleihe.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.gui.PushNotification;

/**
 * Der lokale Broadcast-Reveicer für Push-Nachrichten.
 */
public class PushNotificationBroadcastReceiver extends
        ParsePushBroadcastReceiver {

    @Override
    protected Class<? extends Activity> getActivity(final Context ctx,
            final Intent intent) {
        // The same activity is returned whatever the intent holds.
        return PushNotification.class;
    }

    @Override
    protected void onPushReceive(final Context ctx, final Intent intent) {
        if (ctx != null) {
            OnleiheApplication app = (OnleiheApplication) ctx
                    .getApplicationContext();
            // If the setting has never been stored, the default false suppresses the push.
            if (app.settings.getBoolean("pushnotification", false)) {
                super.onPushReceive(ctx, intent);
            }
        }
    }
}
