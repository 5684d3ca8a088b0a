/*
 * Holds at most one RFCOMM socket to a bonded device, opened by address with the serial-port UUID,
 * and exchanges newline-terminated text over it. connect closes any earlier socket first.
 * writeLine appends '\n' and flushes. readLine polls the input stream one byte at a time into a
 * buffer kept across calls until a '\n' arrives. disconnect closes the socket and empties that
 * buffer, so a partial line never carries over into the next connection.
 */
package com.peldevo.capture

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.util.UUID

/**
 * Serial-port (RFCOMM) line link to the measuring tool over the default Bluetooth adapter.
 */
@SuppressLint("MissingPermission")
class BluetoothManager {

    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private var socket: BluetoothSocket? = null
    /**
     * Holds the bytes read since the last '\n'. When readLine times out mid-line, the next call
     * completes that same line.
     */
    private val pending = StringBuilder()

    val isConnected: Boolean get() = socket?.isConnected == true

    fun getPairedDevices(): List<Map<String, String?>> =
        adapter.bondedDevices.map { mapOf("name" to it.name, "address" to it.address) }

    fun connect(address: String): Boolean {
        disconnect()
        val s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
        // A failed connect throws IOException. socket is then still null, because disconnect ran
        // above.
        s.connect()
        socket = s
        return s.isConnected
    }

    fun disconnect() {
        socket?.close()
        socket = null
        pending.setLength(0)
    }

    fun writeLine(text: String) {
        val out = socket?.outputStream ?: throw IllegalStateException("Not connected")
        out.write("$text\n".toByteArray())
        out.flush()
    }

    /** The next line without its terminator, or null when none comes within the timeout. */
    fun readLine(timeoutMs: Long = 3000): String? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val input = socket?.inputStream
            if (input == null || input.available() == 0) {
                Thread.sleep(5)
                continue
            }
            val c = input.read().toChar()
            // A trailing '\r' is trimmed, so "ok\r\n" and "ok\n" both give "ok".
            if (c == '\n') return pending.toString().trimEnd('\r').also { pending.setLength(0) }
            pending.append(c)
        }
        return null
    }
}
