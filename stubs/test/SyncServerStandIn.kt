// Stand-in for the cloud sync server: a small HTTP server on this machine's loopback, written from
// SyncManager's calls alone. Tests start it in-process on a free port with the API key that it accepts.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class SyncServerStandIn(private val apiKey: String) : AutoCloseable {

    class Record(val id: Int, val query: Map<String, String>) {
        var measurements: JSONArray? = null
        var finished = false
    }

    val trucks = CopyOnWriteArrayList<Record>()
    val inspections = CopyOnWriteArrayList<Record>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (code, reply) = handle(exchange)
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestHeaders.getFirst("X-API-Key") != apiKey) return 401 to error("bad API key")
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes().decodeToString()
        if (path.size == 1) {
            val records = when (path[0]) { "trucks" -> trucks; "inspections" -> inspections; else -> return 404 to error("no such path") }
            val record = Record(records.size + 1, query).also { records.add(it) }
            return 200 to JSONObject().put("", record.id)
        }
        val inspection = inspections.find { it.id.toString() == path[1] } ?: return 404 to error("no such inspection")
        when (path.getOrNull(2)) {
            "measurements" -> inspection.measurements = JSONArray(body)
            "finish" -> inspection.finished = true
            else -> return 404 to error("no such path")
        }
        return 200 to JSONObject().put("", inspection.id)
    }

    private fun error(message: String) = JSONObject().put("error", message)

    override fun close() = server.stop(0)
}
