/*
 * Registers the channel with high importance, lights on and a localized name; the tests look it up
 * by its id once registration has run.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import eu.galledor.android.kaktus.R;

/**
 * The "dobijecka" channel that every message notification is posted on (API 26 and later).
 */
public final class NotificationChannels {
    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel("dobijecka",
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        // Creating a channel again with the same id does not fail, and the system keeps the user's
        // settings for it.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
