/*
 * Drives inspection sessions through the bridge and checks what DatabaseHelper stored. JUnit
 * builds a new instance for each test, so every test gets a freshly started activity and an empty
 * session state. Replies are JSON text read through json(). The tests cover a full trailer walk,
 * the truck position list from Positions, calls made with no session or an out-of-range index, and
 * the newest-first limit of getSessions.
 */
package com.peldevo.capture

import com.peldevo.capture.models.Positions
import com.peldevo.capture.models.VehicleType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val activity = startApp()
    private val bridge = activity.bridge

    @Test
    fun trailerSessionWalksEveryPositionThenFinishes() {
        // The vehicle type is passed here in lower case, and below as "TRUCK" and "truck".
        // startSession is expected to accept any of these.
        val start = json(bridge.startSession("T-100", "Ann", "trailer"))
        assertEquals(12, start.getInt("total_positions"))
        val first = start.getJSONObject("next")
        assertEquals(listOf(0, 1, "left", "single", "lf"),
            listOf(first.get("index"), first.get("axle"), first.get("side"), first.get("role"), first.get("location")))
        val id = start.getLong("session_id")

        for (i in 0 until 12) {
            // Position i is saved with outer 8+i and pressure 100+i, so the last one (i=11) should
            // be stored as 19 and 111. done turns true only on the twelfth save.
            val saved = json(bridge.saveMeasurement(i, 8f + i, 9f, 10f, 100f + i))
            assertEquals(i == 11, saved.getBoolean("done"))
            if (i < 11) assertEquals(i + 1, saved.getJSONObject("next").getInt("index"))
        }
        assertEquals(id, json(bridge.finishSession()).getLong("session_id"))

        // getSessions lists the newest first, so entry 0 is the session just finished.
        val session = org.json.JSONArray(bridge.getSessions(10)).getJSONObject(0)
        assertEquals(listOf(id, "T-100", "Ann", false), listOf(session.getLong("id"), session.get("truck_number"),
            session.get("operator"), session.getBoolean("synced")))
        assertFalse(session.isNull("completed_at"))
        val stored = activity.databaseHelper.getMeasurements(id)
        // Stored rows come back in position order and must match the trailer's location codes one
        // for one.
        assertEquals(Positions.getPositions(VehicleType.TRAILER).map { it.location }, stored.map { it.locationCode })
        assertEquals(listOf(11, 19f, 9f, 10f, 111f), stored[11].let {
            listOf(it.positionIndex, it.treadOuterMm, it.treadCenterMm, it.treadInnerMm, it.pressurePsi) })
    }

    @Test
    fun truckWalksTenPositionsAroundTheVehicle() {
        val start = json(bridge.startSession("T-7", "Bo", "TRUCK"))
        assertEquals(10, start.getInt("total_positions"))
        assertEquals("TRUCK", start.getString("vehicle_type"))
        assertEquals(listOf("lf", "lr", "lri", "lr", "lri", "rr", "rri", "rr", "rri", "rf"),
            Positions.getPositions(VehicleType.TRUCK).map { it.location })
        // Index 6 is the seventh entry, rri. Truck indexes run from 0 to 9, so 10 gives null.
        assertEquals("Axle_3_Right_Inner", Positions.getByIndex(6, VehicleType.TRUCK)!!.title)
        assertNull(Positions.getByIndex(10, VehicleType.TRUCK))
        assertEquals(Positions.getPositions(VehicleType.TRAILER), Positions.ALL)
    }

    @Test
    fun savingOrFinishingWithoutASessionOrPositionSavesNothing() {
        assertFalse(json(bridge.saveMeasurement(0, 1f, 1f, 1f, 1f)).getBoolean("ok"))
        assertFalse(json(bridge.finishSession()).getBoolean("ok"))
        val id = json(bridge.startSession("T-1", "Cy", "truck")).getLong("session_id")
        // In a truck session, index 10 is one past the last position, so it is refused and no row
        // is written.
        assertFalse(json(bridge.saveMeasurement(10, 1f, 1f, 1f, 1f)).getBoolean("ok"))
        assertTrue(activity.databaseHelper.getMeasurements(id).isEmpty())
    }

    @Test
    fun recentSessionsAreNewestFirstWithinTheLimit() {
        // Three sessions are started with a limit of 2, so only the last two come back, newest
        // first.
        val ids = (1..3).map { json(bridge.startSession("T-$it", "Di", "trailer")).getLong("session_id") }
        val sessions = org.json.JSONArray(bridge.getSessions(2))
        assertEquals(listOf(ids[2], ids[1]), (0 until sessions.length()).map { sessions.getJSONObject(it).getLong("id") })
    }
}
