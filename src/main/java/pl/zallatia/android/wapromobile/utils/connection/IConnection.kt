/*
 * A common contract for device links: connect by IP or MAC address, exchange bytes, and report
 * state and errors.
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.content.Context

interface IConnection {
    fun connect(ipMacAddress: String): Boolean;
    fun disconnect(): Boolean;
    fun readBytes(bytes: ByteArray, length: Int): Int
    fun sendBytes(bytes: ByteArray, length: Int): Boolean
    fun setConnectTimeout(connectTimeout: Int)
    val context: Context
    val isConnected: Boolean
    val errorMessage: String?
}
