/*
 * Does the same connect-and-report sequence as ConnectionTask, but on a single-thread executor
 * instead of AsyncTask. The handler gets Start, then Error or Success, with the text under "TEXT".
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.os.Bundle
import android.os.Handler
import android.os.Message
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import pl.zallatia.android.wapromobile.utils.HandlerMessage

class ExecConnectionTask (private val _connection: IConnection, private val _deviceIpMACAddress: String, private val _handler: Handler) {
    /**
     * There is only one worker thread, so repeated execute calls run one after another in
     * submission order.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    fun execute() {
        // The returned Future is discarded, so this class offers no way to cancel a connect.
        executorService.submit { doInBackground() }
    }

    private fun doInBackground() {
        sendMessage(HandlerMessage.Start, MSG_START_CONNECTION)
        if(!_connection.connect(_deviceIpMACAddress)) {
            sendMessage(HandlerMessage.Error, _connection.errorMessage ?: MSG_CANNOT_CONNECT)
        } else {
            sendMessage(HandlerMessage.Success, "")
        }
    }

    private fun sendMessage(what: HandlerMessage, messageText: String) {
        val msg = _handler.obtainMessage(what.value)
        val b = Bundle()
        b.putString("TEXT", messageText)
        msg.data = b
        _handler.sendMessage(msg)
    }

    fun shutdown() {
        // Lets queued work finish, but later execute calls are rejected with
        // RejectedExecutionException.
        executorService.shutdown()
    }

    companion object {
        private const val MSG_START_CONNECTION = "Łączenie z urządzeniem..."
        private const val MSG_CANNOT_CONNECT = "Nie udało się połączyć. Spróbuj ponownie."
    }
}
