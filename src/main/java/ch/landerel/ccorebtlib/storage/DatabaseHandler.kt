/*
 * Keeps the library's cache in one SQLite file with two tables: reservations keyed by CCom's
 * reservation id, and messages keyed by message id together with organisation and vehicle id.
 * Every time is stored as epoch milliseconds and compared against now(). Reads go through
 * Cursor.rows and the int/date/blob helpers into the row classes. Writes fire the receivers
 * synchronously on the caller's thread.
 */
package ch.landerel.ccorebtlib.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.gateway.QueueManager
import ch.landerel.ccorebtlib.networking.KMessageId
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkReservation
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkResponseMessage

import java.util.Date

/**
 * The library's cache: the user's reservations from CCom with whether they were started or ended on
 * a car, and CCom's messages (service jobs and messages for cars) until they are completed or
 * expire. Changes to reservations and service jobs are told to the two receivers.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, "CAppLib.db", null, 1) {
    /**
     * Fires after a reservation is inserted or updated, after a delete or flag change that matched
     * a row, and on reset.
     */
    var reservationChangeReceiver: (() -> Unit)? = null
    /**
     * Fires after a service job is stored or completed, and on reset. Plain messages never fire
     * it.
     */
    var serviceJobChangeReceiver: (() -> Unit)? = null

    override fun onCreate(db: SQLiteDatabase) {
        // Rows carry the reservation id from CCom. started and ended are 0/1 flags that start at
        // 0, and begin_at and end_at may be NULL.
        db.execSQL(
            "CREATE TABLE reservations (id INTEGER PRIMARY KEY, oid INTEGER NOT NULL, vid INTEGER NOT NULL, " +
                "vehicle_name TEXT, begin_at INTEGER, end_at INTEGER, user_id TEXT, started INTEGER NOT NULL DEFAULT 0, " +
                "ended INTEGER NOT NULL DEFAULT 0)"
        )
        // The composite key lets the same message id exist once per car. completed_at stays NULL
        // until updateMessage sets it.
        db.execSQL(
            "CREATE TABLE messages (id INTEGER NOT NULL, oid INTEGER NOT NULL, vid INTEGER NOT NULL, data BLOB, " +
                "obs_initialization BLOB, direction TEXT NOT NULL, service_job INTEGER NOT NULL, expires_at INTEGER NOT NULL, " +
                "completed_at INTEGER, PRIMARY KEY (id, oid, vid))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Reservations not yet ended on their car.
     */
    fun queryPendingReservations(): List<ReservationRow>? =
        readableDatabase.query("reservations", null, "ended = 0", null, null, null, "begin_at").use { c ->
            c.rows {
                // Rows are ordered by begin_at ascending, and SQLite sorts NULL first. started is
                // not read, so reservations that were started but not ended are included.
                ReservationRow(int(c, "id"), int(c, "oid"), int(c, "vid"), c.getString(c.getColumnIndexOrThrow("vehicle_name")),
                    date(c, "begin_at"), date(c, "end_at"))
            }
        }

    fun queryPendingServiceJobs(): List<ServiceJobRow>? =
        queryMessages("service_job = 1 AND completed_at IS NULL AND expires_at > ?", now())?.map { (id, c) ->
            ServiceJobRow(id, c.obs)
        }

    /**
     * The data IS NOT NULL condition is what keeps the data!! below from throwing.
     */
    fun queryPendingMessages(): List<MessageRow>? =
        queryMessages("service_job = 0 AND completed_at IS NULL AND data IS NOT NULL AND expires_at > ?", now())?.map { (id, c) ->
            MessageRow(id, c.data!!, id.carIdentifier, c.direction)
        }

    /**
     * Every message held, completed or not: CCom need not send them again.
     */
    fun queryActiveMessages(): List<MessageRow>? =
        queryMessages("expires_at > ?", now())?.map { (id, c) -> MessageRow(id, c.data ?: c.obs, id.carIdentifier, c.direction) }

    /**
     * The oldest message not yet completed, else the one after the newest; (0, 0, 0) without messages.
     */
    fun queryLowestMessageId(): KMessageId {
        val db = readableDatabase
        // Expiry is ignored here, so an expired but uncompleted message still counts until
        // deletePastDueMessages removes it. For example, with id 3 completed and ids 5 and 7 open,
        // the result is 5.
        db.query("messages", arrayOf("MIN(id)"), "completed_at IS NULL", null, null, null, null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return KMessageId(c.getInt(0), 0, 0)
        }
        // Every message is completed, so the next id is returned. For example, with completed ids
        // 3 and 7, the result is 8.
        db.query("messages", arrayOf("MAX(id)"), null, null, null, null, null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return KMessageId(c.getInt(0) + 1, 0, 0)
        }
        return KMessageId(0, 0, 0)
    }

    /**
     * Keeps whether the reservation was started or ended.
     */
    fun insertOrUpdateReservation(reservation: NetworkReservation, car: CarIdentifier, vehicleName: String?, user: User) {
        // id, started and ended are left out. An update therefore keeps the key and both flags,
        // and an insert takes the flags' default of 0.
        val values = ContentValues().apply {
            put("oid", car.organisationId)
            put("vid", car.vehicleId)
            put("vehicle_name", vehicleName)
            put("begin_at", reservation.begin?.time)
            put("end_at", reservation.end?.time)
            put("user_id", user.userIdString)
        }
        val db = writableDatabase
        // The update runs first, and only when no row matched is the id added for an insert.
        if (db.update("reservations", values, "id = ?", arrayOf(reservation.identifier.toString())) == 0) {
            values.put("id", reservation.identifier)
            db.insert("reservations", null, values)
        }
        // This fires on every call, even when the stored values did not change.
        reservationChangeReceiver?.invoke()
    }

    fun deleteReservation(reservation: NetworkReservation) {
        // The receiver is only told when a row existed.
        if (writableDatabase.delete("reservations", "id = ?", arrayOf(reservation.identifier.toString())) > 0) {
            reservationChangeReceiver?.invoke()
        }
    }

    /**
     * Flags are only ever set to 1. Setting ended drops the reservation from
     * queryPendingReservations.
     */
    fun startReservation(identifier: Int) = setReservationFlag(identifier, "started")

    fun endReservation(identifier: Int) = setReservationFlag(identifier, "ended")

    /**
     * Reservations past their end are over, whether or not they were ended on the car: CCom has them.
     */
    fun delegatePastDueReservations() {
        // A reservation without end_at is never removed here.
        if (writableDatabase.delete("reservations", "end_at IS NOT NULL AND end_at < ?", arrayOf(now())) > 0) {
            reservationChangeReceiver?.invoke()
        }
    }

    /**
     * This notifies on every call, whether the job was new or replaced.
     */
    fun insertOrUpdateServiceJob(message: NetworkResponseMessage) {
        storeMessage(message, true)
        serviceJobChangeReceiver?.invoke()
    }

    /**
     * The message is stored without notifying any receiver.
     */
    fun insertOrUpdateMessage(message: NetworkResponseMessage) = storeMessage(message, false)

    /**
     * Marks the message completed at the date.
     */
    fun updateMessage(kMessageId: KMessageId, date: Date) {
        val values = ContentValues().apply { put("completed_at", date.time) }
        // This matches the whole key, so a message of another car with the same id is untouched.
        writableDatabase.update("messages", values, "id = ? AND oid = ? AND vid = ?", key(kMessageId))
        // service_job is read back to decide whether to notify. A missing row makes moveToFirst
        // false, so nothing is fired.
        val job = readableDatabase.query("messages", arrayOf("service_job"), "id = ? AND oid = ? AND vid = ?", key(kMessageId), null, null, null).use {
            it.moveToFirst() && it.getInt(0) == 1
        }
        if (job) serviceJobChangeReceiver?.invoke()
    }

    fun deletePastDueMessages() {
        // expires_at <= now is the complement of the queries' expires_at > now. Completed and open
        // messages are deleted alike, and no receiver is told.
        writableDatabase.delete("messages", "expires_at <= ?", arrayOf(now()))
    }

    /**
     * Both receivers fire even if the tables were already empty.
     */
    fun resetDatabase() {
        writableDatabase.delete("reservations", null, null)
        writableDatabase.delete("messages", null, null)
        reservationChangeReceiver?.invoke()
        serviceJobChangeReceiver?.invoke()
    }

    /**
     * flag is used as the column name.
     */
    private fun setReservationFlag(identifier: Int, flag: String) {
        val values = ContentValues().apply { put(flag, 1) }
        if (writableDatabase.update("reservations", values, "id = ?", arrayOf(identifier.toString())) > 0) {
            reservationChangeReceiver?.invoke()
        }
    }

    private fun storeMessage(message: NetworkResponseMessage, serviceJob: Boolean) {
        val id = message.identifier
        val values = ContentValues().apply {
            put("id", id.identifier)
            put("oid", id.organisationId)
            put("vid", id.vehicleId)
            put("data", message.data)
            put("obs_initialization", message.obsInitialization)
            // Every message stored here is marked DOWNLINK.
            put("direction", QueueManager.Direction.DOWNLINK.name)
            put("service_job", if (serviceJob) 1 else 0)
            // maxAge is in seconds. For example, maxAge 60 at time 1 000 000 ms gives expires_at 1
            // 060 000. A negative maxAge stores a row that is already expired, so it is never
            // returned.
            put("expires_at", System.currentTimeMillis() + message.maxAge * 1000)
        }
        // Replacing the whole row drops any completed_at, so a message stored again counts as
        // pending.
        writableDatabase.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * When obs_initialization is NULL, obs holds an empty array instead.
     */
    private class StoredMessage(val data: ByteArray?, val obs: ByteArray, val direction: QueueManager.Direction)

    /**
     * Rows come ordered by id ascending.
     */
    private fun queryMessages(selection: String, vararg args: String): List<Pair<KMessageId, StoredMessage>>? =
        readableDatabase.query("messages", null, selection, args, null, null, "id").use { c ->
            c.rows {
                // valueOf throws unless the stored text is an exact Direction name.
                KMessageId(int(c, "id"), int(c, "oid"), int(c, "vid")) to StoredMessage(
                    blob(c, "data"), blob(c, "obs_initialization") ?: byteArrayOf(),
                    QueueManager.Direction.valueOf(c.getString(c.getColumnIndexOrThrow("direction")))
                )
            }
        }

    /**
     * The cursor starts before the first row, and row reads through the cursor the caller captured
     * at each position. An empty cursor yields an empty list.
     */
    private fun <T> Cursor.rows(row: () -> T): List<T> {
        val list = mutableListOf<T>()
        while (moveToNext()) list.add(row())
        return list
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not return.
     */
    private fun int(c: Cursor, column: String): Int = c.getInt(c.getColumnIndexOrThrow(column))

    /**
     * A NULL column yields null rather than epoch 0.
     */
    private fun date(c: Cursor, column: String): Date? = c.getColumnIndexOrThrow(column).let { if (c.isNull(it)) null else Date(c.getLong(it)) }

    private fun blob(c: Cursor, column: String): ByteArray? = c.getColumnIndexOrThrow(column).let { if (c.isNull(it)) null else c.getBlob(it) }

    /**
     * The order id, oid, vid matches the placeholders of the key selections.
     */
    private fun key(id: KMessageId) = arrayOf(id.identifier.toString(), id.organisationId.toString(), id.vehicleId.toString())

    /**
     * The value is passed as text. The INTEGER column's affinity makes SQLite compare it as a
     * number.
     */
    private fun now() = System.currentTimeMillis().toString()
}
