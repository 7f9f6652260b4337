package eu.galledor.android.kaktus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

/* BroadcastReceiver, ktera reaguje na Intent z tlacitka zruseni notifikace.
 * Notifikace odstrani cele z aktivniho seznamu oznameni. */
class CancelNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "eu.galledor.android.kaktus.intent.action.CANCEL_NOTIFICATION") {
            // Int.MIN_VALUE marks a missing ID, in which case nothing is cancelled. The null tag
            // matches only notifications posted without a tag.
            val id = intent.getIntExtra("eu.galledor.android.kaktus.extra.ID", Int.MIN_VALUE)
            if (id != Int.MIN_VALUE) {
                NotificationManagerCompat.from(context).cancel(null, id)
            }
        }
    }
}
