/*
 * Runs HealthSync.sync as WorkManager unique periodic work named health-sync, hourly and only with
 * a network connection; schedule and cancel both address that one name.
 */
package org.tordatix.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background Health Connect sync, run by WorkManager about once an hour while connected. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * The sync's returned message is ignored and success is always reported, so WorkManager never
     * retries.
     */
    override suspend fun doWork(): Result {
        HealthSync.sync(applicationContext)
        return Result.success()
    }

    companion object {
        private const val NAME = "health-sync"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves existing work and its timing alone when schedule runs again.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        }
    }
}
