/*
 * Shows a postponed notification when WorkManager runs the request that
 * PostponeNotificationReceiver scheduled, taking the message and URI from the input data.
 */
package eu.galledor.android.kaktus

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import eu.galledor.android.kaktus.fcm.MyFcmListenerService

/* Worker, ktery v dany naplanovany cas zobrazi oznameni. */
class PostponeNotificationWorker(
        appContext: Context,
        params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val msg = inputData.getString("KEY_MESSAGE")
        val uri = inputData.getString("KEY_URI")
        // A missing or empty message returns failure and shows nothing. The URI may be null.
        if (!msg.isNullOrEmpty()) {
            /* Zobraz uzivateli oznameni */
            MyFcmListenerService.showNotification(
                    applicationContext,
                    msg,
                    uri,
                    null,
                    null
            )
            return Result.success()
        }
        return Result.failure()
    }
}
