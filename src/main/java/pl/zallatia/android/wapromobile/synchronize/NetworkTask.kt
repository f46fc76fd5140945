/*
 * Downloads and parses the user list on a background thread, then reports on the UI thread.
 * doInBackground returns null or an error text, and that string alone decides whether
 * onPostExecute calls onOk or onError. A listener handling onOk can read usersList, which
 * doInBackground fills before returning.
 */
package pl.zallatia.android.wapromobile.synchronize

import android.os.AsyncTask
import java.net.HttpURLConnection
import java.net.URL
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * Asks the directory web service (WebserviceAddressProvider) with the stored replication
 * credentials and parses its XML reply. Only a superuser may list users. The result is reported
 * to the listener on the UI thread: onOk with usersList filled, or onError with the reason.
 */
@Suppress("DEPRECATION")
class NetworkTask(private val _onResponse: OnWebServiceResponse, private val _isSuperUser: Boolean) :
    AsyncTask<NetworkTask.TaskType, Void, String?>() {

    enum class TaskType { UsersList }

    var usersList: MutableList<UserIdentity>? = null
        private set

    override fun doInBackground(vararg params: TaskType): String? {
        // Checked before any preference or network access, so a non-superuser gets this message
        // without a request being made.
        if (!_isSuperUser) return NotSuperUserMessage
        return try {
            val pref = ReplicationPref(Application.getInstance().application.applicationContext)
            val address = WebserviceAddressProvider.createSuperUserAddress(
                pref.getLogin() ?: "", pref.decryptValue(pref.getPassword()) ?: "", pref.getSystemId()?.toIntOrNull())
            val parser = UserListParser()
            parser.parse(download(address))
            usersList = parser.getServerList()
            // The parser's error message is the task result, so null means success.
            parser.getErrorMessage()
        } catch (ex: Exception) {
            // Any failure becomes the connection message followed by the exception text, or by the
            // class name when the exception has no text. A failure from download, for example,
            // ends in "HTTP 500".
            ConnectionErrorMessage + (ex.message ?: ex.javaClass.simpleName)
        }
    }

    override fun onPostExecute(error: String?) {
        if (error == null) _onResponse.onOk() else _onResponse.onError(error)
    }

    /**
     * A status other than 200 throws an IOException. The body is read as UTF-8, and the connection
     * is disconnected whether or not reading succeeds.
     */
    private fun download(address: String): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = Timeout
            connection.readTimeout = Timeout
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Milliseconds, used for both the connect timeout and the read timeout.
         */
        private const val Timeout = 30000
        private const val NotSuperUserMessage = "Lista użytkowników jest dostępna tylko dla superużytkownika."
        private const val ConnectionErrorMessage = "Błąd połączenia z serwerem: "
    }
}
