// Stand-in for the Bluetooth tread/pressure measuring tool, a device that is not rebuilt here: it plays
// the tool's side of the line protocol that ProtocolHandler speaks, over Robolectric's shadow of the
// app's socket. Readings are only those its caller hands it.
package stubs

import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ToolStandIn(
    socket: BluetoothSocket,
    private val info: String,
    private val known: Set<String> = setOf("tool_info", "enable_slave", "disable_slave", "display_truck",
        "measure_tread", "measure_pressure")
) {
    /** Each command line the tool received. */
    val received = CopyOnWriteArrayList<String>()

    /** The key=value words of the tread_data and pressure_data that follow a measure command; null sends none. */
    @Volatile var tread: String? = null
    @Volatile var pressure: String? = null

    private val toApp = shadowOf(socket).inputStreamFeeder

    init {
        val fromApp = shadowOf(socket).outputStreamSink.bufferedReader()
        thread(isDaemon = true) {
            try {
                while (true) answer(fromApp.readLine() ?: break)
            } catch (e: IOException) {
                // the app's side is gone
            }
        }
    }

    private fun answer(line: String) {
        received.add(line)
        val name = line.substringBefore(' ')
        if (name !in known) {
            send("NACK")
            send("unknown_command name=$name")
            return
        }
        send(if (name == "tool_info") "tool_info $info" else "$name ok=yes")
        if (name == "measure_tread") tread?.let { send("tread_data $it") }
        if (name == "measure_pressure") pressure?.let { send("pressure_data $it") }
    }

    private fun send(line: String) {
        toApp.write("$line\n".toByteArray())
        toApp.flush()
    }
}
