/*
 * Keeps inspections and their per-position measurements in a version-1 SQLite database. Writes go
 * straight through writableDatabase with insertOrThrow or update, and times are stamped from
 * System.currentTimeMillis(). Every read goes through rows, which runs a raw query, maps each
 * cursor row through a lambda and closes the cursor. The three inspection queries differ only in
 * the clause appended to one fixed column list, so the order of that SELECT must match the indexes
 * read when building Inspection.
 */
package com.peldevo.capture

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.peldevo.capture.models.Inspection
import com.peldevo.capture.models.Measurement

/**
 * Stores inspections and the measurements of their positions.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "capture.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE inspections (id INTEGER PRIMARY KEY AUTOINCREMENT, truck_number TEXT NOT NULL, " +
                "operator TEXT, tech_id INTEGER, vehicle_type TEXT NOT NULL, started_at INTEGER NOT NULL, " +
                "completed_at INTEGER, synced_at INTEGER)")
        db.execSQL("CREATE TABLE measurements (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "inspection_id INTEGER NOT NULL REFERENCES inspections(id), position_index INTEGER NOT NULL, " +
                "location_code TEXT NOT NULL, axle INTEGER NOT NULL, side TEXT NOT NULL, role TEXT NOT NULL, " +
                "tread_outer_mm REAL, tread_center_mm REAL, tread_inner_mm REAL, pressure_psi REAL, " +
                "timestamp INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns the new row id. tech_id, completed_at and synced_at are not set here, so they start
     * as NULL.
     */
    fun createInspection(truckNumber: String, operator: String?, vehicleType: String): Long =
        writableDatabase.insertOrThrow("inspections", null, ContentValues().apply {
            put("truck_number", truckNumber)
            put("operator", operator)
            put("vehicle_type", vehicleType)
            put("started_at", System.currentTimeMillis())
        })

    fun completeInspection(id: Long) = stamp(id, "completed_at")

    fun markInspectionSynced(id: Long) = stamp(id, "synced_at")

    /**
     * Sets the named column to the current time on the row with this id. An unknown id updates no
     * row and raises no error.
     */
    private fun stamp(id: Long, column: String) {
        writableDatabase.update("inspections", ContentValues().apply { put(column, System.currentTimeMillis()) },
            "id = ?", arrayOf(id.toString()))
    }

    /**
     * A null reading is stored as SQL NULL and comes back as null through floatOrNull in
     * getMeasurements.
     */
    fun saveMeasurement(
        inspectionId: Long, positionIndex: Int,
        locationCode: String, axle: Int, side: String, role: String,
        treadOuterMm: Float?, treadCenterMm: Float?, treadInnerMm: Float?, pressurePsi: Float?
    ): Long = writableDatabase.insertOrThrow("measurements", null, ContentValues().apply {
        put("inspection_id", inspectionId)
        put("position_index", positionIndex)
        put("location_code", locationCode)
        put("axle", axle)
        put("side", side)
        put("role", role)
        put("tread_outer_mm", treadOuterMm)
        put("tread_center_mm", treadCenterMm)
        put("tread_inner_mm", treadInnerMm)
        put("pressure_psi", pressurePsi)
        put("timestamp", System.currentTimeMillis())
    })

    /**
     * Newest first, because AUTOINCREMENT ids grow with each insert. With limit 2 and ids 1 to 3,
     * this gives 3 and then 2.
     */
    fun getRecentInspections(limit: Int): List<Inspection> =
        inspections("ORDER BY id DESC LIMIT ?", limit.toString())

    fun getInspection(id: Long): Inspection? = inspections("WHERE id = ?", id.toString()).firstOrNull()

    /**
     * Oldest first. An inspection counts as unsynced until synced_at is stamped, whether or not
     * completed_at is set.
     */
    fun getUnsyncedInspections(): List<Inspection> = inspections("WHERE synced_at IS NULL ORDER BY id")

    private fun inspections(clause: String, vararg args: String): List<Inspection> =
        rows("SELECT id, truck_number, operator, tech_id, vehicle_type, started_at, completed_at, synced_at " +
                "FROM inspections $clause", args) {
            // Indexes follow the SELECT above. Columns 3, 6 and 7 may be NULL, so they are read
            // through the null-aware helpers.
            Inspection(getLong(0), getString(1), getString(2), intOrNull(3), getString(4), getLong(5),
                longOrNull(6), longOrNull(7))
        }

    fun getMeasurements(inspectionId: Long): List<Measurement> =
        rows("SELECT id, inspection_id, position_index, location_code, axle, side, role, tread_outer_mm, " +
                "tread_center_mm, tread_inner_mm, pressure_psi, timestamp FROM measurements " +
                "WHERE inspection_id = ? ORDER BY position_index, id", arrayOf(inspectionId.toString())) {
            // Ordered by position_index and then id, so two saves for the same position both come
            // back, the earlier one first.
            Measurement(getLong(0), getLong(1), getInt(2), getString(3), getInt(4), getString(5), getString(6),
                floatOrNull(7), floatOrNull(8), floatOrNull(9), floatOrNull(10), getLong(11))
        }

    /**
     * use closes the cursor even if the row lambda throws. A query with no rows gives an empty
     * list.
     */
    private fun <T> rows(sql: String, args: Array<out String>, row: Cursor.() -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { c ->
            val list = mutableListOf<T>()
            while (c.moveToNext()) list.add(c.row())
            list
        }

    /**
     * These helpers check isNull first, because a plain getInt, getLong or getFloat on a NULL
     * column does not give null.
     */
    private fun Cursor.intOrNull(i: Int) = if (isNull(i)) null else getInt(i)
    private fun Cursor.longOrNull(i: Int) = if (isNull(i)) null else getLong(i)
    private fun Cursor.floatOrNull(i: Int) = if (isNull(i)) null else getFloat(i)
}
