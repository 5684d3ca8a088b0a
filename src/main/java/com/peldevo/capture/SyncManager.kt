/*
 * Uploads locally stored inspections to a remote HTTP API and marks each one synced in
 * DatabaseHelper. configure must first be given a base URL and a key, both non-empty; until then
 * isConfigured is false and every sync returns false without touching the network. syncInspection
 * sends a fixed series of POSTs: truck, inspection, measurements, then finish. The remote
 * inspection id from the second reply is used in the later URLs. httpPost throws on any non-2xx
 * status, and syncInspection catches that and returns false.
 */
package com.peldevo.capture

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Posts unsynced inspections and their raw measurements to the configured sync server.
 */
class SyncManager(private val context: Context, private val db: DatabaseHelper) {

    private val TAG = "SyncManager"
    /**
     * Both values stay empty until configure is called, and isConfigured needs both to be set.
     */
    private var syncBaseUrl = ""
    private var cloudApiKey = ""

    fun configure(baseUrl: String, apiKey: String) {
        syncBaseUrl = baseUrl.trimEnd(*charArrayOf())
        cloudApiKey = apiKey
        Log.d(TAG, "Configured: $syncBaseUrl")
    }

    fun isConfigured(): Boolean = syncBaseUrl.isNotEmpty() && cloudApiKey.isNotEmpty()

    /**
     * Returns how many inspections were uploaded. A failure on one does not stop the rest, and
     * only successes reach markInspectionSynced, so failed ones are offered again by the next
     * call.
     */
    fun syncAll(techId: Int? = null): Int {
        val unsynced = db.getUnsyncedInspections()
        var count = 0
        for (insp in unsynced) {
            if (syncInspection(insp.id, techId)) count++
        }
        return count
    }

    fun syncInspection(inspectionId: Long, techId: Int? = null): Boolean {
        if (!isConfigured()) {
            Log.w(TAG, "Sync not configured")
            return false
        }

        return try {
            // Get inspection data
            val insp = db.getInspection(inspectionId) ?: return false
            val measurements = db.getMeasurements(inspectionId)

            // 1. Create the truck
            val trucksUrl = "$syncBaseUrl/trucks?number=${URLEncoder.encode(insp.truckNumber, "UTF-8")}"
            val truckResp = httpPost(trucksUrl, jsonBody = null)
            if (!truckResp.has("")) {
                Log.e(TAG, "Failed to create truck")
                return false
            }

            // 2. Create the inspection
            val inspUrl = "$syncBaseUrl/inspections"
            val params = mutableMapOf("truck_number" to insp.truckNumber,
                "operator" to (insp.operator ?: ""),
                "vehicle_type" to insp.vehicleType)
            (techId ?: insp.techId)?.let { params["tech_id"] = it.toString() }

            // These fields travel in the query string, not the body, because jsonBody is null.
            val inspResp = httpPost(inspUrl, jsonBody = null, queryParams = params)
            if (!inspResp.has("")) {
                Log.e(TAG, "Failed to create inspection")
                return false
            }
            val remoteInspId = inspResp.getInt("")

            // 3. Build measurements array
            val measArray = JSONArray()
            for (m in measurements) {
                measArray.put(JSONObject().apply {
                    put("position_index", m.positionIndex)
                    put("axle", m.axle)
                    put("side", m.side)
                    put("role", m.role)
                    put("tread_outer_mm", m.treadOuterMm)
                    put("tread_center_mm", m.treadCenterMm)
                    put("tread_inner_mm", m.treadInnerMm)
                    put("pressure_psi", m.pressurePsi)
                })
            }

            // 4. Post measurements
            val measUrl = "$syncBaseUrl/inspections/$remoteInspId/measurements"
            // These two replies are not inspected; a non-2xx status still aborts through the
            // exception that httpPost throws.
            httpPost(measUrl, jsonBody = measArray.toString())

            // 5. Finish the inspection
            val finishUrl = "$syncBaseUrl/inspections/$remoteInspId/finish"
            httpPost(finishUrl, jsonBody = null)

            // Reached only when every request has completed without throwing. A partial upload
            // leaves the inspection unsynced, and the next attempt starts again from the truck.
            db.markInspectionSynced(inspectionId)
            Log.d(TAG, "Synced inspection $inspectionId successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
            false
        }
    }

    private fun httpPost(urlString: String, jsonBody: String?, queryParams: Map<String, String>? = null): JSONObject {
        // Example: ".../trucks?number=A" with {x="1 2"} becomes ".../trucks?number=A&x=1+2".
        // Values are encoded but keys are inserted as they are.
        val fullUrl = if (queryParams != null && queryParams.isNotEmpty()) {
            val params = queryParams.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            val sep = if ("?" in urlString) "&" else "?"
            "$urlString$sep$params"
        } else urlString

        val url = URL(fullUrl)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // The API key goes in a header on every request, and the JSON content type is sent
            // even when no body is written.
            conn.setRequestProperty("X-API-Key", cloudApiKey)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 30000
            conn.readTimeout = 30000

            if (jsonBody != null) {
                val w = OutputStreamWriter(conn.outputStream)
                w.write(jsonBody)
                w.flush()
                w.close()
            }

            // Reading responseCode sends the request and waits for the status, bounded by the
            // 30-second connect and read timeouts.
            val code = conn.responseCode
            if (code !in 200..299) {
                val errorStream = conn.errorStream
                // A missing or unreadable error body becomes "No error details", and the thrown
                // message carries both the status and the body to the caller's log.
                val error = if (errorStream == null) "No error details" else try {
                    BufferedReader(InputStreamReader(errorStream)).use { r -> r.readText() }
                } catch (e: Exception) {
                    "No error details"
                }
                Log.e(TAG, "HTTP $code: $error")
                throw Exception("HTTP $code: $error")
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val response = reader.readText()
            reader.close()
            // The success body must parse as a JSON object; an empty reply or a JSON array makes
            // JSONObject throw.
            return JSONObject(response)
        } finally {
            // disconnect runs whether the method returns or throws.
            conn.disconnect()
        }
    }
}
