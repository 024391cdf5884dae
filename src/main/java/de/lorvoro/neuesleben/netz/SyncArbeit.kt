/*
 * Runs Sync.ausfuehren as a WorkManager job and maps its outcome to a work result.
 */
package de.lorvoro.neuesleben.netz

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Ruft den Abgleich auf; bei Netzfehlern wird bis zu fünfmal erneut versucht. */
class SyncArbeit(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            Sync.ausfuehren(applicationContext)
            // A false return, meaning not signed in, still counts as success.
            Result.success()
        } catch (e: ApiFehler) {
            // Only status 0 is retried, while runAttemptCount is below five; 401 and every other
            // error end the work.
            if (e.netzfehler && runAttemptCount < 5) Result.retry() else Result.failure()
        } catch (e: Exception) {
            Log.e("SyncArbeit", "Unerwartet", e)
            Result.failure()
        }
    }
}
