/*
 * Opens a plain TCP socket to a host given as "ip:port" and exposes it through IConnection as raw
 * byte writes and reads on data streams wrapped around that socket. connect must succeed before
 * sendBytes or readBytes can work; until then they report failure as false or -1. Connection
 * failures are not thrown but stored as a message that errorMessage returns, and both connect and
 * disconnect clear it first. Calling connect again closes the earlier socket before opening a new
 * one.
 */
package pl.zallatia.android.wapromobile.utils.connection

import ZallaTia.Common.Exception.ExceptionHandler
import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException

/**
 * Class that performs a socket connection over WiFi
 */
class WifiConnection(override val context: Context) : IConnection {
    private var mSocket: Socket? = null
    private var mDataOutputStream: DataOutputStream? = null
    private var mDataInputStream: DataInputStream? = null
    /**
     * Holds the last failure text from connect; it is null after a successful connect, after any
     * disconnect, or when the failure went to the shared exception handler.
     */
    private var mErrorMessage: String? = null
    private val WRONG_HOST_ERROR_MESSAGE: String = ("Sprawdź poprawność adresu IP oraz portu drukarki."
            + "\nSprawdź, czy drukarka jest włączona i podłączona do sieci Wi-Fi.")

    override fun connect(ipMacAddress: String): Boolean {
        mErrorMessage = null

        try {
            // Address is given as "ip:port"
            val ipPort = ipMacAddress.split(":")
            val ip = if ((ipPort[0] != null)) ipPort[0] else "0.0.0.0"
            val port = if (ipPort.size > 1) ipPort[1].toInt() else 9100

            // Reconnecting closes the old socket and streams first so they are not left open; this
            // also clears the error message.
            if (mSocket != null) {
                disconnect()
            }
            // The Socket constructor resolves the host and connects synchronously, blocking the
            // calling thread until it connects or fails.
            mSocket = Socket(ip, port)
            mDataOutputStream = DataOutputStream(mSocket!!.getOutputStream())
            mDataInputStream = DataInputStream(mSocket!!.getInputStream())
            return true
        } catch (e: UnknownHostException) {
            handleException(WRONG_HOST_ERROR_MESSAGE)
        } catch (e: SocketException) {
            handleException(WRONG_HOST_ERROR_MESSAGE)
        } catch (e: IOException) {
            handleException(WRONG_HOST_ERROR_MESSAGE)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return false
    }

    override fun setConnectTimeout(connectTimeout: Int) {
    }

    private fun handleException(message: String) {
        mErrorMessage = message
    }

    /**
     * Each close sits in its own try so a failing stream does not stop the rest from closing. The
     * result is true when no socket exists or the socket reports closed. The fields keep their old
     * references, so afterwards isConnected reads false through isClosed.
     */
    override fun disconnect(): Boolean {
        mErrorMessage = null

        try {
            if (mDataOutputStream != null) {
                mDataOutputStream!!.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            if (mDataInputStream != null) {
                mDataInputStream!!.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            if (mSocket != null) {
                mSocket!!.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return if (mSocket != null) mSocket!!.isClosed else true
    }

    override val isConnected: Boolean
        get() = mSocket?.let { it.isConnected() && !it.isClosed() } ?: false

    override fun sendBytes(bytes: ByteArray, length: Int): Boolean {
        try {
            if (mDataOutputStream != null) {
                // At most bytes.size bytes are written even if length is larger, e.g. length 100
                // with a 64-byte array sends 64.
                mDataOutputStream!!.write(bytes, 0, minOf(length, bytes.size))
                return true
            }
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    override fun readBytes(bytes: ByteArray, length: Int): Int {
        try {
            if (mDataInputStream != null) {
                // Returns the count actually read, which may be fewer than length, or -1 at end of
                // stream, when not connected, or after an I/O error.
                return mDataInputStream!!.read(bytes, 0, length)
            } else {
                return -1
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return -1
        }
    }

    override val errorMessage: String?
        get() = mErrorMessage
}
