/*
 * Handles the postpone button of a notification by reading the id, message, URI and start time
 * from the intent extras. If the start time is still ahead, it cancels the shown notification and
 * enqueues a one-time PostponeNotificationWorker delayed until that time, with the message and URI
 * as input data. If the start time has already passed, it shows the notification again through
 * MyFcmListenerService and displays a long toast. A missing id, message or start, or an
 * unparseable start, makes it do nothing.
 */
package eu.galledor.android.kaktus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import eu.galledor.android.kaktus.fcm.MyFcmListenerService

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/* BroadcastReceiver, ktery reaguje na Intent z tlacitka odlozeni notifikace.
 * Nastavi pozdejsi zobrazeni smazane notifikace. */
class PostponeNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "eu.galledor.android.kaktus.intent.action.POSTPONE_NOTIFICATION") {
            // Int.MIN_VALUE marks a missing id extra, so an intent without an id fails the check
            // below and is ignored.
            val id = intent.getIntExtra("eu.galledor.android.kaktus.extra.ID", Int.MIN_VALUE)
            val message = intent.getStringExtra("eu.galledor.android.kaktus.extra.MESSAGE")
            // The uri is not validated and may be null; it is passed as it is to both the
            // immediate display and the worker data.
            val uri = intent.getStringExtra("eu.galledor.android.kaktus.extra.URI")
            val start = intent.getStringExtra("eu.galledor.android.kaktus.extra.START")
            if (id != Int.MIN_VALUE
                    && !message.isNullOrEmpty()
                    && !start.isNullOrEmpty()
            ) {
                /* Datum ve formatu ISO 8601 vcetne casove zony; neplatne datum se ignoruje */
                val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
                // A ParseException becomes null, so an unparseable start fails the null check
                // below and the intent is dropped without any feedback.
                val dateStart = try {
                    format.parse(start)
                } catch (e: ParseException) {
                    null
                }
                if (dateStart != null) {
                    // A start exactly equal to now is not before it, so it takes the scheduling
                    // branch.
                    if (dateStart.before(Date())) {
                        /* Je-li datum odlozeneho zobrazeni v proslosti, notifikace se odlozit neda */
                        MyFcmListenerService.showNotification(
                            context,
                            message,
                            uri,
                            null,
                            null
                        )
                        Toast.makeText(
                            context,
                            context.getString(R.string.error_cannot_postpone),
                            Toast.LENGTH_LONG
                        ).apply {
                            show()
                        }
                    } else {
                        // This uses the same null tag and id lookup as CancelNotificationReceiver,
                        // so the visible notification is removed before it is rescheduled.
                        NotificationManagerCompat.from(context).cancel(null, id)
                        // These keys must match the ones PostponeNotificationWorker reads; with a
                        // missing message key, the worker fails and shows nothing.
                        val data = workDataOf(
                            "KEY_MESSAGE" to message,
                            "KEY_URI" to uri
                        )
                        /* Naprogramuje zobrazeni stazene notifikace v navorene datum */
                        val workRequest = OneTimeWorkRequestBuilder<PostponeNotificationWorker>()
                            .setInitialDelay(
                                dateStart.time - System.currentTimeMillis(),
                                TimeUnit.MILLISECONDS
                            )
                            .setInputData(data)
                            .build()
                        Log.d("DobijeckaLog", "PostponeNotificationWorker.schedulePostponedNotification()")
                        // The delay is start minus now in milliseconds. For example, a start 90 s
                        // ahead gives 90000 ms.
                        WorkManager.getInstance(context).enqueue(workRequest)
                    }
                }
            }
        }
    }
}
