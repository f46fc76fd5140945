/*
 * Runs an IConnection's blocking connect on an AsyncTask background thread and reports to a
 * Handler. It sends a Start message, then either Error or Success, each carrying its text in a
 * Bundle under the key "TEXT".
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import pl.zallatia.android.wapromobile.utils.HandlerMessage

class ConnectionTask (private val _connection: IConnection, private val _deviceIpMACAddress: String, private val _handler: Handler) : AsyncTask<Any, Any, Any>() {

    /**
     * connect may block for the connection's whole timeout, which is why it runs here rather than
     * on the caller's thread. The result is always null.
     */
    override fun doInBackground(vararg params: Any): Any? {
        sendMessage(HandlerMessage.Start, MSG_START_CONNECTION);
        if (!_connection.connect(_deviceIpMACAddress)) {
            // The connection's own error text wins. BluetoothConnection returns null, so it gets
            // MSG_CANNOT_CONNECT.
            sendMessage(HandlerMessage.Error, _connection.errorMessage ?: MSG_CANNOT_CONNECT);
        } else {
            sendMessage(HandlerMessage.Success, "");
        }

        return null;
    }

    private fun sendMessage(what: HandlerMessage, messageText: String) {
        // obtainMessage takes a pooled message with what set to the enum's value. Receivers must
        // read the text from "TEXT".
        val msg = _handler.obtainMessage(what.value);
        val b = Bundle();
        b.putString("TEXT", messageText);
        msg.data = b;
        _handler.sendMessage(msg);
    }

    companion object {
        private const val MSG_START_CONNECTION = "Łączenie z urządzeniem..."
        private const val MSG_CANNOT_CONNECT = "Nie udało się połączyć. Spróbuj ponownie."
    }
}
