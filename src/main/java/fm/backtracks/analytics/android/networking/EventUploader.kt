package fm.backtracks.analytics.android.networking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.network.json.SendBatchCoroutine
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class EventUploader(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = coroutineScope {
        //Perform all background work on the default dispatcher
        return@coroutineScope withContext(Dispatchers.Default) {

            // Fails the work when the shared instance is not BacktracksAnalytics.
            val backTracksAnalytics: BacktracksAnalytics = (BacktracksAnalytics.getInstance() as? BacktracksAnalytics)
                ?: throw IllegalArgumentException("Event uploader needs access to BackTracksAnalytics internals")

            Logger.getInstance().debug("[EventUploader]: Background event uploader started...")

            val cache = backTracksAnalytics.eventCache

            //perform work:
            var allSuccessful = true
            // When another upload is running, nothing is sent and the result rests only on the
            // current cache count.
            if (!backTracksAnalytics.isUploadRunning.get()) {
                if (cache.getEventCount() > 0) {

                    val serverClient = backTracksAnalytics.serverClient
                    val batchSize = backTracksAnalytics.configuration.getEventBatchThreshold()
                    backTracksAnalytics.isUploadRunning.set(true)

                    // The flag is cleared even when the work is cancelled mid-upload, so later
                    // uploads still run.
                    try {
                        cache.getEventsInBatch()
                            //partition batches higher than batch size from config
                            .flatMap {
                                if (it.size > batchSize) {
                                    // With 25 events and a threshold of 10, this yields batches of 10,
                                    // 10 and 5.
                                    it.chunked(batchSize)
                                } else {
                                    listOf(it)
                                }
                            }
                            .forEach { batch ->
                                if (isActive) {
                                    // A batch that the server refused, or that could not be sent,
                                    // counts as failed instead of ending the work with the flag set.
                                    val response = runCatching { withContext(Dispatchers.IO) { SendBatchCoroutine(serverClient, batch)() } }
                                        .onFailure { Logger.getInstance().error("[EventUploader]: Failed to upload a batch", it) }
                                        .getOrNull()
                                    // Each accepted batch is deleted, even after an earlier batch failed;
                                    // a refused batch stays cached for the next run and marks the work failed.
                                    allSuccessful = response?.success == true && cache.deleteUploadedEvents(batch) && allSuccessful
                                }
                            }
                        // Clean up the event cache after uploading
                        cache.cleanCache()
                    } finally {
                        backTracksAnalytics.isUploadRunning.set(false)
                    }
                }
            }

            Logger.getInstance().debug("[EventUploader]: Background event uploader stopping...")

            // Leftover events always mean retry, whatever the earlier outcome. An empty cache
            // reports failure if any batch failed.
            if (cache.getEventCount() <= 0) {
                if (allSuccessful) {
                    //Job finished successfully
                    Result.success()
                } else {
                    //some batch failed to upload
                    Result.failure()
                }
            } else {
                Result.retry()
            }
        }
    }
}
