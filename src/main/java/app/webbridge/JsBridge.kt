/*
 * Lets the WebView page's JavaScript drive a tire inspection through the activity, and every
 * method returns a string, mostly a JSON object or array. Connection calls go to bluetoothManager,
 * tool commands to protocolHandler, stored inspections to databaseHelper and upload to
 * syncManager. The methods share the activity's sessionId, positionIndex and vehicleType.
 * startSession sets all three, nextPosition shows the current position on the tool,
 * saveMeasurement stores the readings and moves positionIndex forward, and finishSession clears
 * the session. Some methods catch exceptions and answer with ok false and an error message, while
 * the others let exceptions reach the JavaScript caller.
 */
package app.webbridge

import android.util.Log
import android.webkit.JavascriptInterface
import com.peldevo.capture.MainActivity
import com.peldevo.capture.models.Positions
import com.peldevo.capture.models.VehicleType
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript-to-Native bridge interface exposed to the WebView of [MainActivity].
 * Methods annotated with [@JavascriptInterface] are callable from the page's JavaScript.
 * All methods return JSON strings.
 */
class JsBridge(
    val activity: MainActivity
) {
    @JavascriptInterface
    fun getPorts(): String {
        // On any exception the page gets an empty array, the same answer as having no paired
        // devices.
        return try {
            val ports = activity.bluetoothManager.getPairedDevices()
            val arr = JSONArray()
            // Each item becomes one JSON object, in the order getPairedDevices returns them.
            ports.forEach { arr.put(JSONObject(it)) }
            arr.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "getPorts failed", e)
            "[]"
        }
    }

    @JavascriptInterface
    fun connect(address: String): String {
        return try {
            val connected = activity.bluetoothManager.connect(address)
            // Both keys carry the same Boolean, so ok false can also mean connect ran but did not
            // connect.
            JSONObject().apply {
                put("ok", connected)
                put("connected", connected)
            }.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "connect failed", e)
            JSONObject().apply {
                put("ok", false)
                // org.json drops a key whose value is null, so an exception without a message
                // yields only ok false.
                put("error", e.message)
            }.toString()
        }
    }

    @JavascriptInterface
    fun disconnect(): String {
        // There is no try here: an exception from disconnect reaches the caller, and ok is true
        // whenever disconnect returns.
        activity.bluetoothManager.disconnect()
        return JSONObject().apply { put("ok", true) }.toString()
    }

    @JavascriptInterface
    fun isConnected(): String {
        return JSONObject().apply {
            put("connected", activity.bluetoothManager.isConnected)
        }.toString()
    }

    @JavascriptInterface
    fun getToolInfo(): String {
        // The protocol handler's result is passed through as its own toString, unchecked.
        return activity.protocolHandler.toolInfo().toString()
    }

    @JavascriptInterface
    fun enableSlave(): String {
        return activity.protocolHandler.enableSlave().toString()
    }

    @JavascriptInterface
    fun disableSlave(): String {
        return activity.protocolHandler.disableSlave().toString()
    }

    @JavascriptInterface
    fun getSessions(limit: Int): String {
        // limit goes to getRecentInspections unchanged, and the row order is kept in the array.
        val sessions = activity.databaseHelper.getRecentInspections(limit)
        val arr = JSONArray()
        for (row in sessions) {
            arr.put(JSONObject().apply {
                put("id", row.id)
                put("truck_number", row.truckNumber)
                put("operator", row.operator)
                put("started_at", row.startedAt)
                put("completed_at", row.completedAt)
                // synced is true exactly when syncedAt is non-null; a null synced_at key is left
                // out of the object.
                put("synced", row.syncedAt != null)
                put("synced_at", row.syncedAt)
            })
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun configureSync(cloudUrl: String, apiKey: String): String {
        return try {
            activity.syncManager.configure(cloudUrl, apiKey)
            JSONObject().apply { put("ok", true) }.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "configureSync failed", e)
            JSONObject().apply {
                put("ok", false)
                put("error", e.message)
            }.toString()
        }
    }

    @JavascriptInterface
    fun configureSyncfig(baseUrl: String, apiKey: String): String {
        // Unlike configureSync, this method catches nothing, so a failing configure throws to the
        // caller instead of returning ok false.
        activity.syncManager.configure(baseUrl, apiKey)
        return JSONObject().apply { put("ok", true) }.toString()
    }

    @JavascriptInterface
    fun syncInspection(inspectionId: Long, techId: Int): String {
        return try {
            val ok = activity.syncManager.syncInspection(inspectionId, techId)
            // ok mirrors the Boolean from syncInspection; a false result carries no error key.
            JSONObject().apply { put("ok", ok) }.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "syncInspection failed", e)
            JSONObject().apply {
                put("ok", false)
                put("error", e.message)
            }.toString()
        }
    }

    @JavascriptInterface
    fun startSession(truckNumber: String, operator: String, vehicleTypeStr: String): String {
        return try {
            // The match ignores case, and anything else becomes TRAILER: "Truck" gives TRUCK,
            // "bus" gives TRAILER.
            activity.vehicleType = if (vehicleTypeStr.lowercase() == "truck") VehicleType.TRUCK else VehicleType.TRAILER

            // The raw vehicleTypeStr, not the parsed enum, is stored and echoed back as
            // vehicle_type.
            val inspectionId = activity.databaseHelper.createInspection(truckNumber, operator, vehicleTypeStr)
            activity.sessionId = inspectionId
            // A new session restarts at position 0.
            activity.positionIndex = 0

            // If the type has no position 0, every next field is null, and org.json leaves next as
            // an empty object.
            val firstPos = Positions.getByIndex(0, activity.vehicleType)

            JSONObject().apply {
                put("ok", true)
                put("session_id", activity.sessionId)
                put("vehicle_type", vehicleTypeStr)
                put("total_positions", Positions.count(activity.vehicleType))
                put("next", JSONObject().apply {
                    put("index", firstPos?.index)
                    put("axle", firstPos?.axle)
                    put("side", firstPos?.side)
                    put("role", firstPos?.role)
                    put("location", firstPos?.location)
                    put("title", firstPos?.title)
                })
            }.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "startSession failed", e)
            JSONObject().apply {
                put("ok", false)
                put("error", e.message)
            }.toString()
        }
    }

    @JavascriptInterface
    fun finishSession(): String {
        return try {
            // Without an active session the !! throws, and the catch below answers ok false with
            // nothing completed.
            val inspectionId = activity.sessionId!!
            activity.databaseHelper.completeInspection(inspectionId)
            // Clearing sessionId makes a repeated finishSession, or a saveMeasurement, fail until
            // startSession runs again.
            activity.sessionId = null
            activity.positionIndex = 0
            JSONObject().apply {
                put("ok", true)
                put("session_id", inspectionId)
            }.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "finishSession failed", e)
            JSONObject().apply {
                put("ok", false)
                put("error", e.message)
            }.toString()
        }
    }

    /**
     * Uses positionIndex as the current position; once it passes the last index the page gets done
     * true and nothing is shown on the tool.
     */
    @JavascriptInterface
    fun nextPosition(): String {
        // positionIndex is not advanced here; only saveMeasurement moves it, so repeated calls
        // show the same position again.
        val pos = Positions.getByIndex(activity.positionIndex, activity.vehicleType)
                ?: return JSONObject().apply { put("done", true) }.toString()

        // The tool display is updated before the answer is built, and the third argument is fixed
        // text.
        activity.protocolHandler.displayTruck(pos.location, pos.title, "Measure_tread_then_pressure")

        return JSONObject().apply {
            put("ok", true)
            put("position", JSONObject().apply {
                put("index", pos.index)
                put("axle", pos.axle)
                put("side", pos.side)
                put("role", pos.role)
                put("location", pos.location)
                put("title", pos.title)
            })
        }.toString()
    }

    @JavascriptInterface
    fun measureTread(): String {
        // The reading is fetched afterwards with getTreadData, whose timeout is passed as is to
        // waitTreadData.
        return activity.protocolHandler.measureTread("Tread", autoSend = "no", updateDisplay = "yes").toString()
    }

    @JavascriptInterface
    fun getTreadData(timeout: Float): String {
        return activity.protocolHandler.waitTreadData(timeout).toString()
    }

    @JavascriptInterface
    fun measurePressure(): String {
        // The pressure reading is fetched afterwards with getPressureData, in the same way as the
        // tread reading.
        return activity.protocolHandler.measurePressure("Pressure", autoSend = "no", updateDisplay = "yes").toString()
    }

    @JavascriptInterface
    fun getPressureData(timeout: Float): String {
        return activity.protocolHandler.waitPressureData(timeout).toString()
    }

    @JavascriptInterface
    fun saveMeasurement(
        index: Int,
        frontTl: Float,
        frontTc: Float,
        frontTr: Float,
        pressurePsi: Float
    ): String {
        return try {
            // A bad index for the current vehicleType or a missing session throws here, before
            // anything is saved or positionIndex changes.
            val pos = Positions.getByIndex(index, activity.vehicleType)!!
            val inspectionId = activity.sessionId!!

            activity.databaseHelper.saveMeasurement(
                inspectionId, index,
                pos.location, pos.axle, pos.side, pos.role,
                frontTl, frontTc, frontTr, pressurePsi
            )
            // The cursor follows the saved index, not its previous value: re-saving index 1 while
            // at 3 sets it back to 2.
            activity.positionIndex = index + 1
            // Example: with 4 positions, saving index 3 sets positionIndex to 4, so done is true and
            // no "next" is sent.
            val done = activity.positionIndex >= Positions.count(activity.vehicleType)
            // The next position is looked up only while positions remain.
            val nextPos = if (!done) Positions.getByIndex(activity.positionIndex, activity.vehicleType) else null

            JSONObject().apply {
                put("ok", true)
                put("done", done)
                // When no next position exists, the next key is left out and the page relies on
                // done.
                if (nextPos != null) {
                    put("next", JSONObject().apply {
                        put("index", nextPos.index)
                        put("axle", nextPos.axle)
                        put("side", nextPos.side)
                        put("role", nextPos.role)
                        put("location", nextPos.location)
                        put("title", nextPos.title)
                    })
                }
            }.toString()
        } catch (e: Exception) {
            Log.e(activity.logTag, "saveMeasurement failed", e)
            JSONObject().apply {
                put("ok", false)
                put("error", e.message)
            }.toString()
        }
    }
}
