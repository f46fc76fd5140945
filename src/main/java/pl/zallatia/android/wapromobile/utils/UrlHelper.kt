package pl.zallatia.android.wapromobile.utils

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.widget.Toast
import pl.zallatia.android.wapromobile.Application

/**
 * Recognizes web addresses in texts and opens them in the browser.
 */
class UrlHelper {

    /** True when the whole text is a web address; its full form (with the scheme) goes to url. */
    fun IsUrl(text: String, url: StringBuffer): Boolean {
        val value = text.trim()
        if (value.isEmpty() || !Patterns.WEB_URL.matcher(value).matches()) return false
        url.setLength(0)
        url.append(withScheme(value))
        return true
    }

    /** Opens the address; unless withoutCheck, a text that is not an address only shows a message. */
    fun Open(url: String, withoutCheck: Boolean) {
        val context = Application.getInstance().application
        val address = StringBuffer()
        if (!withoutCheck && !IsUrl(url, address)) {
            Toast.makeText(context, InvalidUrlMessage, Toast.LENGTH_SHORT).show()
            return
        }
        val uri = Uri.parse(if (withoutCheck) withScheme(url.trim()) else address.toString())
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(context, NoBrowserMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun withScheme(value: String): String =
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://.*").matches(value)) value else "http://$value"

    companion object {
        private const val InvalidUrlMessage = "Nieprawidłowy adres strony internetowej"
        private const val NoBrowserMessage = "Brak aplikacji do otwarcia adresu"
    }
}
