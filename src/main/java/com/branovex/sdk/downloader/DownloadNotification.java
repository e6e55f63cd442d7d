package com.branovex.sdk.downloader;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Subclasses build the notification itself. The id is fixed at construction and returned unchanged
 * by getNotificationId.
 */
public abstract class DownloadNotification {

    private final int notificationId;

    /**
     * Constructor
     *
     * @param notificationId The identifier for the notification.
     */
    public DownloadNotification(int notificationId) {
        // Zero and negative ids are rejected, so a stored notification id is always at least 1.
        if (notificationId <= 0) {
            throw new IllegalArgumentException("Notification id must be greater than 0.");
        }
        this.notificationId = notificationId;
    }

    /**
     * Returns the identifier of this notification.
     */
    public final int getNotificationId() {
        return notificationId;
    }

    /**
     * Gets a notification for the current {@code downloadBinder}
     *
     * @param binder The download binder whose value should be used to update the notification
     * @param context The application context.
     * @return The notification to be displayed.
     */
    public abstract Notification buildNotification(DownloadBinder binder, Context context);

    /**
     * Content visibility callback which allows the client of the notification to decide if the notification should
     * be shown to the user or not. By default it will always be shown.
     *
     * @param binder The download binder whose value should be used to decide the visibility of the notification
     * @return Should the notification be shown or not
     */
    public boolean shouldShow(DownloadBinder binder) {
        // by default always show the notification
        return true;
    }

    /**
     * Content handler for defining if this notification is responsible to handle the callback
     *
     * @param downloadBinder The download binder
     * @param intent The intent which triggered this callback
     * @return Whether this notification handles the callback
     */
    public boolean shouldHandle(DownloadBinder downloadBinder, Intent intent) {
        // By default every notification claims every intent; subclasses sharing intents need to
        // override this to decline.
        return true;
    }
}
