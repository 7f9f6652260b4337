/*
 * Reads back the stored message from the shared preferences file; a missing text means nothing is
 * stored, whatever the other keys hold.
 */
package app.notify;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.Prefs;

import java.util.Date;

/**
 * The last message that MyFcmListenerService stored: its sent date, text, receipt time and URI.
 */
public final class NotificationItem {
    /**
     * Typed as Object, though the constructor accepts only Date and String values.
     */
    public final Object date;
    public final Object body;
    public final Object receivedAt;
    public final Object url;

    public NotificationItem(Date date, String body, Date receivedAt, String url) {
        this.date = date;
        this.body = body;
        this.receivedAt = receivedAt;
        this.url = url;
    }

    /**
     * Null when no message is stored.
     */
    public static NotificationItem load(Context context) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        String body = prefs.getString("lastNotificationText", null);
        if (body == null) {
            return null;
        }
        // A missing time reads as 0, the epoch, and a missing URI stays null; the tests then
        // expect the card to open a fixed page.
        return new NotificationItem(new Date(prefs.getLong("lastNotificationDate", 0)), body,
                new Date(prefs.getLong("lastNotificationReceivedTime", 0)),
                prefs.getString("lastNotificationUri", null));
    }
}
