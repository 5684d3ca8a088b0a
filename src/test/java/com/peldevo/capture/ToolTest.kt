package com.peldevo.capture

import android.Manifest
import android.bluetooth.BluetoothAdapter
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.ToolStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ToolTest {
    private val address = "00:11:22:33:44:55"
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName("Tread gauge")
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    private val bridge = startApp().bridge

    /** The tool on the far end of the socket that the app connects through. */
    private fun tool(known: Set<String>? = null): ToolStandIn {
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())
        // Without a known set, the tool accepts every command and answers tool_info with a model
        // and firmware. With a set, it refuses every other command and its tool_info carries no
        // words.
        return if (known == null) ToolStandIn(socket, "model=TG2 firmware=1.4") else ToolStandIn(socket, "", known)
    }

    @Test
    fun listsPairedToolsConnectsAndDisconnects() {
        val port = JSONArray(bridge.getPorts()).getJSONObject(0)
        assertEquals(listOf("Tread gauge", address), listOf(port.get("name"), port.get("address")))
        val connected = json(bridge.connect(address))
        assertTrue(connected.getBoolean("ok") && connected.getBoolean("connected"))
        assertTrue(json(bridge.isConnected()).getBoolean("connected"))
        bridge.disconnect()
        assertFalse(json(bridge.isConnected()).getBoolean("connected"))

        // A malformed address makes connect fail, and the error text is expected to include that
        // address.
        val failed = json(bridge.connect("not-an-address"))
        assertFalse(failed.getBoolean("ok"))
        assertTrue(failed.getString("error").contains("not-an-address"))
    }

    @Test
    fun toolInfoAndSlaveModeGoThroughTheTool() {
        val tool = tool()
        bridge.connect(address)
        val info = json(bridge.getToolInfo())
        assertEquals("tool_info", info.getString("data_name"))
        assertEquals("1.4", info.getJSONObject("data").getString("firmware"))
        // The tool answers enable_slave with "enable_slave ok=yes", which the bridge is expected
        // to parse into data.ok.
        assertEquals("yes", json(bridge.enableSlave()).getJSONObject("data").getString("ok"))
        assertFalse(json(bridge.disableSlave()).has("error"))
        // The tool saw exactly these three commands, in this order, so connecting sent nothing by
        // itself.
        assertEquals(listOf("tool_info", "enable_slave", "disable_slave"), tool.received)
    }

    @Test
    fun refusedOrUnansweredCommandsAreReported() {
        tool(known = setOf("tool_info"))
        bridge.connect(address)
        // The tool replies NACK and then "unknown_command name=enable_slave". The bridge is
        // expected to report that second line under nack.
        val nack = json(bridge.enableSlave()).getJSONObject("nack")
        assertEquals("unknown_command", nack.getString("name"))
        assertEquals("enable_slave", nack.getJSONObject("data").getString("name"))
        bridge.disconnect()
        // The expected text matches the IllegalStateException message that
        // BluetoothManager.writeLine throws when no socket is open.
        assertEquals("Not connected", json(bridge.getToolInfo()).getString("error"))
    }

    @Test
    fun noReplyFromTheToolIsAnErrorButAnEmptyLineIsItsAck() {
        bridge.connect(address)
        // No tool is attached, so nothing arrives before the read times out.
        assertEquals("No response from tool", json(bridge.getToolInfo()).getString("error"))
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())
        // Feeds an empty line, which the bridge takes as the acknowledgement, then the tool_info
        // line whose words become data.
        shadowOf(socket).inputStreamFeeder.write("\ntool_info model=TG2\n".toByteArray())
        assertEquals("TG2", json(bridge.getToolInfo()).getJSONObject("data").getString("model"))
    }

    @Test
    fun readingsComeBackFromTheToolOrTimeOut() {
        val tool = tool()
        // These words follow the ack to measure_tread. pressure stays null, so no pressure_data
        // line is ever sent.
        tool.tread = "tl=8.2 tc=8.5 tr=7.9"
        bridge.connect(address)
        assertFalse(json(bridge.measureTread()).has("error"))
        val tread = json(bridge.getTreadData(5f))
        assertEquals("tread_data", tread.getString("name"))
        assertEquals("8.5", tread.getJSONObject("data").getString("tc"))
        assertFalse(json(bridge.measurePressure()).has("error"))
        // With no pressure reading sent, getPressureData receives nothing and reports timeout.
        assertTrue(json(bridge.getPressureData(0.3f)).getBoolean("timeout"))
        assertEquals("measure_tread auto_send=no update_display=yes title=Tread", tool.received[0])
    }

    @Test
    fun nextPositionIsShownOnTheTool() {
        val tool = tool()
        bridge.connect(address)
        bridge.startSession("T-1", "Ann", "truck")
        assertEquals("Axle_1_Left", json(bridge.nextPosition()).getJSONObject("position").getString("title"))
        // The first truck position goes to the tool as a display_truck line carrying its location,
        // title and prompt.
        assertEquals("display_truck location=lf title=Axle_1_Left prompt=Measure_tread_then_pressure", tool.received[0])
    }
}
