/*
 * Keeps analytics events in an in-memory list backed by a SQLite table, so they survive until they
 * are uploaded. cacheEvents adds events to memory and then writes them to disk in one transaction,
 * setting each event's stored flag from the insert result; flushMemoryCache later retries the
 * events still unstored. Readers take pending events back as batches grouped by tracker, opaId,
 * gzip flag and upload URL. deleteUploadedEvents removes events from both layers, and cleanCache
 * trims memory and prunes disk by uploaded flag, age and row count. Every method that opens the
 * database locks on the instance and closes the database when it is done.
 */
package fm.backtracks.analytics.android.data.persistence

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.JsonReader
import androidx.core.content.contentValuesOf
import app.network.json.JsonMapper
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.util.removeNulls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.StringReader
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The helper is built on the application context. maxEventStorage caps the rows left on disk after
 * cleanup, and eventMaxAge is compared against creation times in seconds.
 */
class EventCache(
    context: Context,
    var maxEventStorage: Int,
    var eventMaxAge: Long
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Guarded by the instance lock. It holds both stored and unstored events; the stored flag
     * marks whether a disk copy exists.
     */
    private val memoryEvents = mutableListOf<Event>()

    suspend fun flushMemoryCache() {
        withContext(Dispatchers.IO) {
            // The filter makes a new list under the lock, so storeEvents loops over a snapshot. If
            // it looped over memoryEvents itself, the adds and removals it makes there would break
            // the iteration.
            val notStoredEvents = synchronized(this@EventCache) { memoryEvents.filter { !it.stored } }
            if (notStoredEvents.isNotEmpty()) {
                storeEvents(notStoredEvents)
            }
        }
    }

    @Synchronized
    fun getEventsCountInMemory() = memoryEvents.size

    @Synchronized
    fun getEventsInBatchFromMemoryCache() = memoryEvents
        .groupBy { "${it.trackerId}-${it.opaId}-${it.gZipEnabled}-${it.uploadUrl}" }.values

    /**
     * Every database access is synchronized, since each one closes the shared database when done.
     */
    @Synchronized
    fun getEventsInBatch(): Collection<List<Event>> {
        val events = mutableListOf<Event>()
        // use closes the database after the query, so the next call has to reopen it.
        writableDatabase.use { db ->
            try {
                db.query(
                    TABLE_EVENT_NAME,
                    arrayOf(
                        COLUMN_EVENT_ID_NAME,
                        COLUMN_EVENT_OPA_ID_NAME,
                        COLUMN_EVENT_TRACKER_ID_NAME,
                        COLUMN_EVENT_JSON_NAME,
                        COLUMN_EVENT_UPLOADED_NAME,
                        COLUMN_EVENT_UPLOAD_PATH_NAME,
                        COLUMN_EVENT_REQUEST_HEADER_NAME,
                        COLUMN_EVENT_GZIP_ENABLED_NAME,
                        COLUMN_EVENT_CREATION_DATE_NAME
                    ),
                    "$COLUMN_EVENT_UPLOADED_NAME = ?",
                    arrayOf("0"), null, null, null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val id = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_ID_NAME))
                            val opaId = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_OPA_ID_NAME))
                            val body = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_JSON_NAME))
                            val trackerId = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_TRACKER_ID_NAME))
                            val uploadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_UPLOAD_PATH_NAME))
                            // Headers are stored as JSON text and parsed leniently. A null column
                            // stays null, and a value that is not a map becomes null through the
                            // safe cast.
                            val requestHeaders = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_REQUEST_HEADER_NAME))
                                ?.let { json ->
                                    JsonReader(StringReader(json)).apply { isLenient = true }
                                        .use { reader -> JsonMapper.readObject(reader) }
                                        .removeNulls() as? Map<String, String>
                                }
                            // The gzip flag is stored as 1 or 0, so any other value reads as
                            // false.
                            val gZipEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_GZIP_ENABLED_NAME)) == 1
                            // Creation dates are stored in seconds
                            val creationDate = TimeUnit.SECONDS.toMillis(cursor.getLong(cursor.getColumnIndex(COLUMN_EVENT_CREATION_DATE_NAME))).let(::Date)
                            events.add(Event(id, opaId, body, false, trackerId, uploadUrl, requestHeaders, gZipEnabled, true, creationDate))
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Throwable) {
                // Events read before the failure are still returned, so a failed read can yield a
                // partial list.
                Logger.getInstance().error("[Cache]: Failed to query events from DB", e)
            }
        }
        // Rows are grouped by tracker, opaId, gzip flag and upload URL, so each returned list
        // shares one upload target and encoding. An empty table or a failed query yields an empty collection.
        return events.groupBy { "${it.trackerId}-${it.opaId}-${it.gZipEnabled}-${it.uploadUrl}" }
            .values
    }

    @Synchronized
    fun cacheEvents(events: List<Event>) {
        // Events enter memory before the disk write, so they stay cached even if the write fails;
        // storeEvents then finds them by equality and replaces them.
        events.forEach { addToMemoryCache(it) }
        Logger.getInstance().debug("[Cache]: ${events.size} events put in memory cache")
        storeEvents(events)
    }

    /**
     * Runs on the IO dispatcher and returns true only when the number of deleted rows equals the
     * list size.
     */
    internal suspend fun deleteUploadedEvents(events: List<Event>) = withContext(Dispatchers.IO) {
        deleteEvents(events)
    }

    internal suspend fun cleanCache() {
        withContext(Dispatchers.IO) {
            // Memory is trimmed before disk rows are pruned. The two steps touch separate stores.
            trimMemoryCache()
            deleteStaleEvents()
        }
    }

    @Synchronized
    internal fun getEventCount(): Long {
        // A failure returns 0, which looks the same as an empty table.
        var count = 0L
        try {
            writableDatabase.use {
                count = DatabaseUtils.queryNumEntries(it, TABLE_EVENT_NAME)
            }
        } catch (e: Throwable) {
            Logger.getInstance().error("[Cache]: Failed to get event count", e)
        }
        return count
    }

    @Synchronized
    private fun deleteEvents(events: List<Event>): Boolean {
        // Memory copies are dropped first, whatever the database outcome.
        memoryEvents.removeAll(events)
        var count = 0
        return writableDatabase.use { db ->
            db.beginTransaction()
            try {
                // The ids are quoted into the SQL text; for ids a and b the clause is "id IN
                // ('a','b')".
                val batchWhereClause = events.map { "'${it.id}'" }
                    .joinToString(",", prefix = "$COLUMN_EVENT_ID_NAME IN (", postfix = ")")
                count = db.delete(TABLE_EVENT_NAME, batchWhereClause, null)
                db.setTransactionSuccessful()
            } catch (t: Throwable) {
                Logger.getInstance().error("[Cache]: Failed batch event removal, batch size: ${events.size}", t)
            }
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls the batch back.
            db.endTransaction()
            Logger.getInstance().debug("[Cache]: Deleted $count uploaded events of ${events.size}")
            // false when fewer rows were deleted than requested, including after a failure.
            count == events.size
        }
    }

    @Synchronized
    private fun storeEvents(events: List<Event>) {
        writableDatabase.use { db ->
            db.beginTransaction()
            try {
                // An id already on disk breaks the primary key, so insert returns -1 and that
                // event stays unstored.
                for (event in events) {
                    val row = db.insert(
                        TABLE_EVENT_NAME,
                        null,
                        contentValuesOf(
                            COLUMN_EVENT_ID_NAME to event.id,
                            COLUMN_EVENT_OPA_ID_NAME to event.opaId,
                            COLUMN_EVENT_TRACKER_ID_NAME to event.trackerId,
                            COLUMN_EVENT_JSON_NAME to event.json,
                            COLUMN_EVENT_UPLOADED_NAME to if (event.uploaded) 1 else 0,
                            COLUMN_EVENT_UPLOAD_PATH_NAME to event.uploadUrl,
                            COLUMN_EVENT_REQUEST_HEADER_NAME to event.requestHeaders?.let { JsonMapper.toJson(it) },
                            COLUMN_EVENT_GZIP_ENABLED_NAME to if (event.gZipEnabled) 1 else 0,
                            COLUMN_EVENT_CREATION_DATE_NAME to TimeUnit.MILLISECONDS.toSeconds(event.creationDate.time)
                        )
                    )
                    // insert reports failure by returning -1 rather than by throwing, so such an
                    // event stays unstored and the next flush tries it again.
                    event.stored = row != -1L

                    // indexOf relies on Event equality; when a match is found, the slot is
                    // overwritten with this instance so the memory copy carries its stored flag.
                    val indexOfEvent = memoryEvents.indexOf(event)
                    // Events not already in memory, as in a flush after a trim, are added back
                    // here.
                    if (indexOfEvent == -1) {
                        addToMemoryCache(event)
                    } else {
                        memoryEvents[indexOfEvent] = event
                    }
                }
                Logger.getInstance().debug("[Cache]: ${events.size} events put in disk cache")
                // Marks the transaction for commit only after every insert in the loop has
                // finished.
                db.setTransactionSuccessful()
            } catch (t: Throwable) {
                Logger.getInstance().error("[Cache]: Failed batch event storage, batch size: ${events.size}", t)
                // The transaction is rolled back, so none of the batch is on disk.
                events.forEach { it.stored = false }
            }
            db.endTransaction()
        }
    }

    private fun addToMemoryCache(event: Event) {
        // Above 2000 entries, stored events are dropped first because their disk copies remain.
        // Unstored events are never dropped here, so the list can keep growing.
        if (memoryEvents.size > MAX_MEMORY_EVENT_STORAGE) {
            memoryEvents.removeAll { it.stored }
        }
        memoryEvents.add(event)
    }

    @Synchronized
    private fun trimMemoryCache() {
        // Same first pass as addToMemoryCache: stored events go before any unstored event is lost.
        if (memoryEvents.size > MAX_MEMORY_EVENT_STORAGE) {
            memoryEvents.removeAll { it.stored }
        }
        if (memoryEvents.size > MAX_MEMORY_EVENT_STORAGE) {
            // Drops the oldest unstored entries from the front of the list. With 2300 left, the
            // first 300 are removed.
            val size = memoryEvents.size - MAX_MEMORY_EVENT_STORAGE
            Logger.getInstance().debug("[Cache]: Deleting $size non-stored events from memory cache", null)
            memoryEvents.removeAll(memoryEvents.subList(0, size))
        }
    }

    @Synchronized
    private fun deleteStaleEvents() {
        var count: Int
        try {
            writableDatabase.use {
                // Rows flagged as uploaded on disk are removed first.
                count = it.delete(
                    TABLE_EVENT_NAME,
                    "$COLUMN_EVENT_UPLOADED_NAME = ?",
                    arrayOf("1")
                )
                Logger.getInstance().debug("[Cache]: Deleted $count uploaded (marked) events")

                // Creation times are in seconds. With now at 1,000,000 s and eventMaxAge at
                // 86,400, the cutoff is 913,600, and older rows are deleted.
                val cutoffInSeconds = TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().timeInMillis) - eventMaxAge
                count = it.delete(
                    TABLE_EVENT_NAME,
                    "$COLUMN_EVENT_CREATION_DATE_NAME < ?",
                    arrayOf(cutoffInSeconds.toString())
                )
                Logger.getInstance().debug("[Cache]: Deleted $count older events than ${TimeUnit.SECONDS.toMillis(cutoffInSeconds).let(::Date)}")

                // Counted after the two deletes, so the cap applies only to what is left.
                val totalEventCount = DatabaseUtils.queryNumEntries(it, TABLE_EVENT_NAME)
                if (totalEventCount > maxEventStorage) {
                    // With 1200 rows and a cap of 1000, the 200 oldest rows are selected for
                    // deletion.
                    val extraEventCount = totalEventCount - maxEventStorage
                    Logger.getInstance().debug("[Cache]: Need to delete $extraEventCount extra events")

                    // Oldest events first, limited to the number of extra events
                    val results = it.query(
                        TABLE_EVENT_NAME,
                        arrayOf(COLUMN_EVENT_ID_NAME),
                        null,
                        null,
                        null,
                        null,
                        "$COLUMN_EVENT_CREATION_DATE_NAME ASC",
                        extraEventCount.toString()
                    )
                    // use closes the cursor once the ids are copied out.
                    val ids = results.use { extraEventsCursor ->
                        val ids = mutableListOf<String>()
                        if (extraEventsCursor.moveToFirst()) {
                            do {
                                ids.add(extraEventsCursor.getString(extraEventsCursor.getColumnIndex(COLUMN_EVENT_ID_NAME)))
                            } while (extraEventsCursor.moveToNext())
                        }
                        ids.toList()
                    }
                    if (ids.isNotEmpty()) {
                        val whereClause = ids.map { id -> "'$id'" }
                            .joinToString(",", prefix = "$COLUMN_EVENT_ID_NAME IN (", postfix = ")")
                        Logger.getInstance().debug("[Cache]: where clause -> $whereClause")

                        count = it.delete(TABLE_EVENT_NAME, whereClause, null)
                        Logger.getInstance().debug("[Cache]: Deleted $count extra events")
                    }
                }
            }
        } catch (t: Throwable) {
            // A failure in any stage skips the later stages. There is no transaction, so deletions
            // already made remain.
            Logger.getInstance().error("[Cache]: Failed to delete uploaded events", t)
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // The nullable parameter makes the call a no-op on null; IF NOT EXISTS keeps a repeat run
        // harmless.
        db?.execSQL(TABLE_EVENT_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // An upgrade drops the table and creates it again, which discards every cached event.
        if (newVersion > oldVersion) {
            db?.execSQL("DROP TABLE IF EXISTS $TABLE_EVENT_NAME")
            db?.execSQL(TABLE_EVENT_CREATE)
        }
    }

    companion object {
        private const val COLUMN_EVENT_ID_NAME = "id"
        private const val COLUMN_EVENT_OPA_ID_NAME = "opaId"
        private const val COLUMN_EVENT_TRACKER_ID_NAME = "trackerId"
        private const val COLUMN_EVENT_JSON_NAME = "json"
        private const val COLUMN_EVENT_UPLOADED_NAME = "uploaded"
        private const val COLUMN_EVENT_UPLOAD_PATH_NAME = "uploadPath"
        private const val COLUMN_EVENT_REQUEST_HEADER_NAME = "requestHeaders"
        private const val COLUMN_EVENT_GZIP_ENABLED_NAME = "gZipEnabled"
        private const val COLUMN_EVENT_CREATION_DATE_NAME = "creationDate"
        private const val TABLE_EVENT_NAME = "EVENT"
        /**
         * creationDate is declared REAL, but the code writes and reads it as whole seconds.
         */
        private const val TABLE_EVENT_CREATE =
            "CREATE TABLE IF NOT EXISTS EVENT ( id TEXT PRIMARY KEY, opaId TEXT, trackerId TEXT, json TEXT, uploaded INTEGER, uploadPath TEXT, requestHeaders TEXT, gZipEnabled INTEGER, creationDate REAL)"
        /**
         * The threshold above which the memory list is trimmed.
         */
        private const val MAX_MEMORY_EVENT_STORAGE = 2000
        private const val DATABASE_NAME = "BTracksInternalDB"
        /**
         * Raising this value triggers onUpgrade and wipes the table.
         */
        private const val DATABASE_VERSION = 1
    }
}
