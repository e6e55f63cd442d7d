/*
 * Feeds a push intent straight into PushNotificationBroadcastReceiver and reads the posted
 * notifications back from the shadow NotificationManager. A notification with the alert text
 * appears only when the "pushnotification" preference is true. The same intent also opens the
 * PushNotification screen, which shows that message.
 */
package de.lorbevex.ekz.onleihe.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.services.PushNotificationBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends OldWsTestBase {

    /**
     * The payload is a JSON string in the "com.parse.Data" extra; its "alert" field is the text
     * that both the notification and the screen show.
     */
    private static Intent push() {
        return new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"title\":\"Ihre Bücherei\",\"alert\":\"Neue Hörbücher sind da\"}");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushIsShownWhenThePreferenceAllowsIt() {
        app.savePreference("pushnotification", true);
        new PushNotificationBroadcastReceiver().onReceive(app, push());

        assertEquals(1, notifications().size());
        assertEquals("Neue Hörbücher sind da", shadowOf(notifications().get(0)).getContentText().toString());

        // The screen is built from the same push intent, so it reads the message from the same
        // extra as the receiver.
        PushNotification screen = Robolectric.buildActivity(PushNotification.class, push()).setup().get();
        assertEquals("Neue Hörbücher sind da", ((TextView) screen.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aPushIsDroppedWhileThePreferenceIsOff() {
        // No preference is saved here, so the receiver sees the default and posts nothing.
        new PushNotificationBroadcastReceiver().onReceive(app, push());
        assertTrue(notifications().isEmpty());
    }
}
