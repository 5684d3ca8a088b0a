/*
 * Runs request and reply exchanges with a measuring tool over BluetoothManager's line stream and
 * turns each reply into a JSONObject for the caller. Each public command builds a parameter map,
 * and encodeCommand flattens it into one space-separated line. transact writes that line and reads
 * the replies, and parseKeyValue splits each reply line into a name and a key=value map. The wait
 * methods bypass transact and poll for a named data line until a deadline. Errors and timeouts
 * come back as keys in the returned object, not as exceptions.
 */
package com.peldevo.capture

import android.util.Log
import org.json.JSONObject

/**
 * Line-based key=value protocol with the tool.
 * A reply is an empty line (ACK), NACK, or a key=value response.
 */
class ProtocolHandler(private val bluetooth: BluetoothManager) {

    private val TAG = "ProtocolHandler"
    private val ACK = ""
    private val NACK = "NACK"

    // ── Encoding ──

    private fun encodeCommand(name: String, params: Map<String, String>? = null): String {
        // Example: "measure_tread" with {title="Front Left"} becomes "measure_tread
        // title=Front_Left". Spaces in values become underscores so that a split on spaces keeps
        // each pair whole. Keys are not escaped.
        val parts = mutableListOf(name)
        params?.forEach { (k, v) ->
            val escaped = v.replace(" ", "_")
            parts.add("$k=$escaped")
        }
        return parts.joinToString(" ")
    }

    // ── Parsing ──

    private fun parseKeyValue(line: String): Pair<String, Map<String, String>> {
        // Example: "tread_data outer=5.2 inner=4.9 junk" gives the name "tread_data" and
        // {outer=5.2, inner=4.9}. Tokens without "=" are dropped, limit 2 keeps any later "="
        // inside the value, and a repeated key keeps its last value.
        val tokens = line.trim().split(" ")
        if (tokens.isEmpty()) return Pair("", emptyMap())
        val name = tokens[0]
        val data = mutableMapOf<String, String>()
        for (i in 1 until tokens.size) {
            val t = tokens[i]
            if (t.contains("=")) {
                val parts = t.split("=", limit = 2)
                data[parts[0]] = parts[1].trim(*charArrayOf())
            }
        }
        return Pair(name, data)
    }

    // ── High-level commands ──

    private fun transact(cmd: String, params: Map<String, String>? = null, expectData: Boolean = false): JSONObject {
        // Every outcome, caught exceptions included, is reported in this one object, so callers
        // must look for "error" or "nack" instead of catching.
        val result = JSONObject()
        try {
            val msg = encodeCommand(cmd, params)
            bluetooth.writeLine(msg)

            val response = bluetooth.readLine()
            // A null first reply ends the transaction with an error entry, and no further lines
            // are read.
            if (response == null) {
                result.put("error", "No response from tool")
                return result
            }

            if (response == ACK) {
                result.put("", true)
                // After an acknowledgement, a second line is read only when expectData is set, as
                // in toolInfo and enableSlave; otherwise the result carries no data.
                if (expectData) {
                    val reply = bluetooth.readLine() ?: ""
                    val (dataName, data) = parseKeyValue(reply)
                    result.put("data_name", dataName)
                    result.put("data", JSONObject(data))
                }
            } else if (response == NACK) {
                result.put("", false)
                // A NACK is always followed by a read for the reason line, which is stored under
                // "nack" as a name and a data map.
                val reason = bluetooth.readLine() ?: ""
                val (reasonName, reasonData) = parseKeyValue(reason)
                result.put("nack", JSONObject().apply {
                    put("name", reasonName)
                    put("data", JSONObject(reasonData))
                })
            } else {
                // Reply is a key=value message without a preceding ACK
                result.put("", true)
                // A reply that is neither ACK nor NACK is parsed as data straight away, whatever
                // expectData says.
                val (dataName, data) = parseKeyValue(response)
                result.put("data_name", dataName)
                result.put("data", JSONObject(data))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Transaction failed", e)
            result.put("error", e.message ?: "Unknown error")
        }
        return result
    }

    fun toolInfo(): JSONObject = transact("tool_info", null, expectData = true)

    fun enableSlave(): JSONObject = transact("enable_slave", null, expectData = true)

    fun disableSlave(): JSONObject = transact("disable_slave")

    fun displayTruck(location: String? = null, title: String? = null, prompt: String? = null): JSONObject {
        val data = mutableMapOf<String, String>()
        location?.let { data["location"] = it }
        title?.let { data["title"] = it }
        prompt?.let { data["prompt"] = it }
        return transact("display_truck", data)
    }

    fun measureTread(title: String? = null, label: String? = null, autoSend: String = "", updateDisplay: String = "yes"): JSONObject {
        // auto_send and update_display are always sent, with defaults "" and "yes", so an empty
        // auto_send is encoded as "auto_send=". title and label are sent only when non-null.
        val data = mutableMapOf("auto_send" to autoSend, "update_display" to updateDisplay)
        title?.let { data["title"] = it }
        label?.let { data["label"] = it }
        return transact("measure_tread", data)
    }

    fun measurePressure(title: String? = null, label: String? = null, autoSend: String = "", updateDisplay: String = "yes"): JSONObject {
        val data = mutableMapOf("auto_send" to autoSend, "update_display" to updateDisplay)
        title?.let { data["title"] = it }
        label?.let { data["label"] = it }
        return transact("measure_pressure", data)
    }

    // Polls for a pressure_data message until the timeout elapses
    fun waitPressureData(timeoutS: Float = 120f): JSONObject {
        val result = JSONObject()
        // Example: the default 120 s sets a deadline 120000 ms ahead. Each readLine(100) returns
        // so the clock can be checked again between reads.
        val deadline = System.currentTimeMillis() + (timeoutS * 1000).toLong()
        while (System.currentTimeMillis() < deadline) {
            val line = bluetooth.readLine(100)
            // Null or empty lines and lines with any other name are consumed and discarded, so
            // other messages that arrive during the wait are lost.
            if (!line.isNullOrEmpty()) {
                val (name, data) = parseKeyValue(line)
                if (name == "pressure_data") {
                    result.put("name", name)
                    result.put("data", JSONObject(data))
                    return result
                }
            }
        }
        // Reached only after the deadline passes without a pressure_data line.
        result.put("timeout", true)
        return result
    }

    // Polls for a tread_data message until the timeout elapses
    fun waitTreadData(timeoutS: Float = 120f): JSONObject {
        val result = JSONObject()
        // Same polling as waitPressureData, but matches only lines named tread_data.
        val deadline = System.currentTimeMillis() + (timeoutS * 1000).toLong()
        while (System.currentTimeMillis() < deadline) {
            val line = bluetooth.readLine(100)
            if (!line.isNullOrEmpty()) {
                val (name, data) = parseKeyValue(line)
                if (name == "tread_data") {
                    result.put("name", name)
                    result.put("data", JSONObject(data))
                    return result
                }
            }
        }
        result.put("timeout", true)
        return result
    }
}
