/*
 * Keeps at most one RFCOMM socket to a Bluetooth device and posts every state change to the
 * handler as MESSAGE_STATE_CHANGE, with the new state in arg1. connect opens the socket on a new
 * thread. Only the thread still stored in _connectThread may publish its socket, so a later
 * connect or stop makes an earlier attempt throw its socket away. write and read take the current
 * socket under the lock and then use it outside the lock. A failed read drops the link back to the
 * listening state.
 */
package pl.zallatia.android.wapromobile.utils.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Bundle
import android.os.Handler
import java.io.IOException
import java.util.UUID
import pl.zallatia.android.wapromobile.utils.connection.BluetoothConnection

/**
 * Serial (SPP) link to one Bluetooth device, e.g. a printer. States: 0 none, 1 listening (ready to
 * connect), 2 connecting, 3 connected. Device name and failures are reported to the handler with
 * the BluetoothConnection message codes.
 */
class BluetoothListener(private val _context: Context, private val _handler: Handler) {
    @Volatile
    private var _state = STATE_NONE
    /**
     * Set only by the current connect thread after a successful connect, and cleared by
     * closeSocket.
     */
    private var _socket: BluetoothSocket? = null
    private var _connectThread: Thread? = null

    @Synchronized
    fun getState(): Int = _state

    @Synchronized
    private fun setState(state: Int) {
        _state = state
        _handler.obtainMessage(BluetoothConnection.MESSAGE_STATE_CHANGE, state, -1).sendToTarget()
    }

    @Synchronized
    fun start() {
        closeSocket()
        setState(STATE_LISTEN)
    }

    @Synchronized
    fun stop() {
        _connectThread?.interrupt()
        // Clearing the field is what makes a connect thread that is still running discard its
        // socket, because that thread checks whether it is still the stored one before publishing.
        _connectThread = null
        closeSocket()
        setState(STATE_NONE)
    }

    /** Connects in the background; the state becomes 3 on success and 1 on failure. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun connect(device: BluetoothDevice) {
        closeSocket()
        setState(STATE_CONNECTING)
        _connectThread = Thread {
            var socket: BluetoothSocket? = null
            try {
                // Discovery is cancelled first, because an ongoing scan slows the connection.
                BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
                socket = device.createRfcommSocketToServiceRecord(SppUuid)
                socket.connect()
                // The check and the publish run under the same lock as connect and stop, so no
                // superseding call can slip in between them.
                val current = synchronized(this) {
                    (_connectThread === Thread.currentThread()).also { if (it) { _socket = socket; setState(STATE_CONNECTED) } }
                }
                if (!current) {
                    try { socket.close() } catch (e: IOException) { }
                    return@Thread
                }
                sendText(BluetoothConnection.MESSAGE_DEVICE_NAME, BluetoothConnection.DEVICE_NAME, device.name)
            } catch (ex: Exception) {
                // The new socket is not published yet when connect throws, so it has to be closed
                // here directly.
                try { socket?.close() } catch (e: IOException) { }
                closeSocket()
                setState(STATE_LISTEN)
                sendText(BluetoothConnection.MESSAGE_TOAST, BluetoothConnection.TOAST, ConnectionFailedMessage)
            }
        }.also { it.start() }
    }

    @Throws(IOException::class)
    fun write(buffer: ByteArray, offset: Int, count: Int) {
        // The socket is taken under the lock but written outside it, so a close from another
        // thread makes the write throw an IOException to the caller.
        val socket = synchronized(this) { _socket } ?: throw IOException(NotConnectedMessage)
        socket.outputStream.write(buffer, offset, count)
        socket.outputStream.flush()
    }

    /** Reads up to length bytes of what is waiting, 0 when nothing is; -1 when not connected or the link broke. */
    fun read(buffer: ByteArray, length: Int): Int {
        val socket = synchronized(this) { _socket } ?: return -1
        return try {
            // Reads never block: with nothing available the result is 0. The length is also capped
            // at the buffer size, e.g. length 512 with a 256-byte buffer reads at most 256 bytes.
            if (socket.inputStream.available() == 0) 0 else socket.inputStream.read(buffer, 0, minOf(length, buffer.size))
        } catch (ex: IOException) {
            closeSocket()
            setState(STATE_LISTEN)
            -1
        }
    }

    private fun sendText(what: Int, key: String, text: String?) {
        val message = _handler.obtainMessage(what)
        message.data = Bundle().apply { putString(key, text) }
        _handler.sendMessage(message)
    }

    @Synchronized
    private fun closeSocket() {
        // A failing close is ignored and the field is cleared either way, so every later call sees
        // no connection.
        try {
            _socket?.close()
        } catch (ex: IOException) {
        }
        _socket = null
    }

    companion object {
        const val STATE_NONE = 0
        const val STATE_LISTEN = 1
        const val STATE_CONNECTING = 2
        const val STATE_CONNECTED = 3
        private val SppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val ConnectionFailedMessage = "Nie można połączyć z urządzeniem"
        private const val NotConnectedMessage = "Brak połączenia z urządzeniem"
    }
}
