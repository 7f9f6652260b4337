/*
 * Broadcast receiver bound to MainActivity, with its action chosen by id. With id 0 it reports
 * registration status: an error when the stored subscription flag is false or missing, otherwise
 * it creates the notification channel where needed and shows the registered status. Any other id
 * calls updateLastNotification on the activity.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.notify.NotificationChannels;
import app.prefs.Prefs;

import eu.galledor.android.kaktus.MainActivity;
import eu.galledor.android.kaktus.R;

public final class ReceiverStatus extends BroadcastReceiver {
    public final int id;
    public final MainActivity activity;

    public ReceiverStatus(MainActivity mainActivity, int id) {
        this.id = id;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.id) {
            case 0:
                if (!Prefs.getPrefs(context).getBoolean("fcmTopicNotifications-1", false)) {
                    this.activity.statusView.setError(R.string.status_fcm_registration_error);
                    return;
                }
                // Notification channels exist only from API 26 (Android 8.0), so older versions
                // skip creating one.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannels.createChannel(this.activity);
                }
                this.activity.statusView.setOk(R.string.status_fcm_registered);
                return;
            default:
                MainActivity mainActivity = this.activity;
                mainActivity.updateLastNotification();
                return;
        }
    }
}
