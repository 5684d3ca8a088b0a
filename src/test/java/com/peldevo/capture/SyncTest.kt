/*
 * Runs the app's sync against SyncServerStandIn, a loopback HTTP server that records each truck,
 * inspection, measurement list and finish call it accepts. Each test builds a fresh server and
 * activity, and @After stops the server. finishedSession makes a completed trailer inspection with
 * two measurements. The tests send it through the bridge or SyncManager, then look for it on the
 * server and in the synced flag of getSessions.
 */
package com.peldevo.capture

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SyncServerStandIn

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * The server answers only requests whose X-API-Key header is key-1. Any other key gets 401 and
     * is not recorded.
     */
    private val server = SyncServerStandIn("key-1")
    private val activity = startApp()
    private val bridge = activity.bridge

    @After
    fun stop() = server.close()

    private fun finishedSession(truck: String): Long {
        val id = json(bridge.startSession(truck, "Ann", "trailer")).getLong("session_id")
        bridge.saveMeasurement(0, 8.5f, 8f, 7.5f, 110f)
        bridge.saveMeasurement(1, 6f, 6.5f, 7f, 95f)
        bridge.finishSession()
        return id
    }

    /**
     * Reads only the newest session, which in these tests is the one finishedSession created.
     */
    private fun synced() = JSONArray(bridge.getSessions(10)).getJSONObject(0).getBoolean("synced")

    @Test
    fun syncSendsTheFinishedInspectionToTheServer() {
        val id = finishedSession("T 100")
        assertTrue(json(bridge.configureSync(server.url, "key-1")).getBoolean("ok"))
        assertTrue(json(bridge.syncInspection(id, 7)).getBoolean("ok"))

        // The truck number reaches the server as a decoded query value, with the space intact.
        assertEquals(mapOf("number" to "T 100"), server.trucks.single().query)
        val inspection = server.inspections.single()
        // tech_id is the 7 passed to syncInspection and arrives as text in the query.
        assertEquals(mapOf("truck_number" to "T 100", "operator" to "Ann", "vehicle_type" to "trailer", "tech_id" to "7"),
            inspection.query)
        val measurements = inspection.measurements!!
        assertEquals(listOf(0, 1), (0 until measurements.length()).map { measurements.getJSONObject(it).getInt("position_index") })
        // The second measurement is position 1, which on a trailer is left and outer. 7 and 95 are
        // the inner tread and pressure saved for it in finishedSession.
        assertEquals(listOf("left", "outer", 7.0, 95.0), measurements.getJSONObject(1).let {
            listOf(it.get("side"), it.get("role"), it.getDouble("tread_inner_mm"), it.getDouble("pressure_psi")) })
        assertTrue(inspection.finished)
        assertTrue(synced())
    }

    @Test
    fun syncFindsAnInspectionOlderThanTheHundredMostRecent() {
        val id = finishedSession("T-old")
        // A hundred newer sessions put this one beyond the hundred most recent. Sync is still
        // expected to find it by its id.
        repeat(100) { bridge.startSession("T-$it", "Ann", "trailer") }
        bridge.configureSync(server.url, "key-1")
        assertTrue(json(bridge.syncInspection(id, 7)).getBoolean("ok"))
    }

    @Test
    fun syncWithAWrongKeyOrUnconfiguredFailsAndLeavesItUnsynced() {
        val id = finishedSession("T-1")
        // Before configureSync, nothing is sent. With the wrong key, the server answers 401 and
        // records no truck.
        assertFalse(json(bridge.syncInspection(id, 7)).getBoolean("ok"))
        bridge.configureSync(server.url, "wrong")
        assertFalse(json(bridge.syncInspection(id, 7)).getBoolean("ok"))
        assertTrue(server.trucks.isEmpty())
        assertFalse(synced())
    }

    @Test
    fun syncAllSendsEveryUnsyncedInspection() {
        finishedSession("T-1")
        finishedSession("T-2")
        activity.syncManager.configure(server.url, "key-1")
        // Both inspections are unsynced, so syncAll reports 2. The second call finds none left and
        // returns 0.
        assertEquals(2, activity.syncManager.syncAll())
        assertEquals(listOf("T-1", "T-2"), server.inspections.map { it.query["truck_number"] })
        assertTrue(activity.databaseHelper.getUnsyncedInspections().isEmpty())
        assertEquals(0, activity.syncManager.syncAll())
    }
}
