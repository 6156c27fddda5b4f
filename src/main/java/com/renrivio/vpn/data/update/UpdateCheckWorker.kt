/*
 * Runs an update check with force set, reports success when it returns, and asks WorkManager to
 * retry on any other exception.
 */
package com.renrivio.vpn.data.update

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException

/**
 * Background version probe. Any failure other than cancellation asks
 * WorkManager to retry.
 */
@HiltWorker
class UpdateCheckWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val updates: UpdateRepository,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            updates.check(force = true)
            Result.success()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
