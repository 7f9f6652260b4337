/*
 * Maps an event number to an analytics event name and logs it, with the given parameters, through
 * FirebaseAnalytics.
 */
package app.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's analytics events by number: 8 the donation ID copied, 9 a push message received,
 * 10 a push message delivered at another priority than it was sent with.
 */
public final class EventLogger {
    public final FirebaseAnalytics analytics;

    public EventLogger(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public final void logEvent(int id, Bundle params) {
        String name;
        switch (id) {
            case 8:
                name = "donation_id_copied";
                break;
            case 9:
                name = "fcm_message_received";
                break;
            case 10:
                name = "fcm_message_priority_changed";
                break;
            default:
                // Unknown numbers are still logged, under a generated name; 12 becomes event_12.
                name = "event_" + id;
        }
        // params may be null, which FirebaseAnalytics accepts as an event with no parameters.
        analytics.logEvent(name, params);
    }
}
