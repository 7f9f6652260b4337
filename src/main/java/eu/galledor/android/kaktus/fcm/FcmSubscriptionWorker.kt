/*
 * Moves topic subscription through MyFcmListenerService off the main thread as WorkManager work.
 * enqueueSubscribeToTopics builds a one-time request that waits for a connected network and
 * enqueues it without keeping a handle. doWork then runs the subscription on the IO dispatcher.
 */
package eu.galledor.android.kaktus.fcm

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Tato trida provede dlouhotrvajici zacatecni prihlaseni topicu ve WorkManageru,
 * aby hlavni vlakno aplikace nebylo zatezovano. */
class FcmSubscriptionWorker(
        private val appContext: Context,
        params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        /* Fire and forget pro spusteni prihlaseni. */
        @JvmStatic
        @SuppressLint("EnqueueWork")
        fun enqueueSubscribeToTopics(context: ContextWrapper) {
            // Each call enqueues a new, independent request, so repeated calls can run the
            // subscription more than once.
            val workRequest = OneTimeWorkRequestBuilder<FcmSubscriptionWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            Log.d("DobijeckaLog", "FcmSubscriptionWorker.runSubscribeToTopics()")
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

    override suspend fun doWork(): Result {
        // The Result from subscribeToTopics becomes this worker's result, so that value decides
        // how WorkManager finishes the work.
        return withContext(Dispatchers.IO) {
            MyFcmListenerService.subscribeToTopics(appContext)
        }
    }
}
