/*
 * Suspending callable that sends its fixed event list through ServerClient.sendBatch and returns
 * the resulting status.
 */
package app.network.json

import fm.backtracks.analytics.android.data.Event

class SendBatchCoroutine(
        private val client: ServerClient,
        private val events: List<Event>) {

    @Throws(RuntimeException::class)
    suspend operator fun invoke(): HttpStatus {
        return this.client.sendBatch(this.events)
    }
}
