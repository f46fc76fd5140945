/*
 * Builds request URLs for the web service by appending name=value segments, separated by slashes,
 * to the touch URL from app preferences. Both public entry points normalize the login and turn the
 * password into hex before building; the regular address carries app version and serial number,
 * while the super user address asks for appusers data for a system id.
 */
package pl.zallatia.android.wapromobile.synchronize

import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.URISyntaxException
import java.net.URLEncoder
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

object WebserviceAddressProvider {
    /**
     * A getter, so the preference is read again each time an address is built and a changed URL is
     * picked up at once.
     */
    private val SERVER_URL: String get() = AppConfigurationPref(Application.getInstance().application).getTouchUrl()
    private val DATA_APPUSERS: String = "appusers"
    private val APP_NAME: String = "AndroidClient"

    private val PARAM_SEPARATOR: String = "/"
    private val PARAM_DATA: String = "data"
    private val PARAM_LOGIN: String = "login"
    private val PARAM_PASS: String = "pass"
    private val PARAM_APP_NAME: String = "app"
    private val PARAM_APP_VERSION: String = "ver"
    private val PARAM_SERIAL_NUMBER: String = "serialNumber"
    private val PARAM_SYSTEM_ID: String = "systemId"
    private val PARAM_VALUE_SEPARATOR: String = "="

    @kotlin.jvm.JvmStatic
    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    fun createAddress(userLogin: String, password: String, version: String, serialNumber: String): String {
        val usedLogin = buildLogin(userLogin)
        val hexPassword = stringToHex(password)

        return buildAddress(usedLogin, hexPassword, version, serialNumber)
    }

    @kotlin.jvm.JvmStatic
    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    fun createSuperUserAddress(userLogin: String, password: String, systemId: Int?): String {
        val usedLogin = buildLogin(userLogin)
        val hexPassword = stringToHex(password)

        return buildSuperUserAddress(usedLogin, hexPassword, systemId)
    }

    private fun buildAddress(login: String, pass: String, version: String, serialNumber: String): String {
        // No separator is added after the server URL, so whatever the preference ends with comes
        // straight before login=.
        return SERVER_URL +
                PARAM_LOGIN + PARAM_VALUE_SEPARATOR + login + PARAM_SEPARATOR +
                PARAM_PASS + PARAM_VALUE_SEPARATOR + pass + PARAM_SEPARATOR +
                PARAM_APP_NAME + PARAM_VALUE_SEPARATOR + APP_NAME + PARAM_SEPARATOR +
                PARAM_APP_VERSION + PARAM_VALUE_SEPARATOR + version + PARAM_SEPARATOR +
                PARAM_SERIAL_NUMBER + PARAM_VALUE_SEPARATOR + serialNumber
    }

    /**
     * A null systemId is written as the text null by string concatenation.
     */
    private fun buildSuperUserAddress(login: String, pass: String, systemId: Int?): String {
        return SERVER_URL +
                PARAM_DATA + PARAM_VALUE_SEPARATOR + DATA_APPUSERS + PARAM_SEPARATOR +
                PARAM_LOGIN + PARAM_VALUE_SEPARATOR + login + PARAM_SEPARATOR +
                PARAM_PASS + PARAM_VALUE_SEPARATOR + pass + PARAM_SEPARATOR +
                PARAM_APP_NAME + PARAM_VALUE_SEPARATOR + APP_NAME + PARAM_SEPARATOR +
                PARAM_SYSTEM_ID + PARAM_VALUE_SEPARATOR + systemId
    }

    private fun buildLogin(userLogin: String): String {
        var login = userLogin
        val loginSplit = userLogin.split("\\\\".toRegex())
            .toTypedArray()
        if (loginSplit.size == 2) {
            val domain = loginSplit[0]
            if (domain == "abs") {
                login = loginSplit[1] + "@corp.example"
            } else if (domain.endsWith("asp")) {
                login = loginSplit[1] + "@hosted.example"
            } else {
                login = loginSplit[1]
            }
        }

        return URLEncoder.encode(login)
    }

    private fun stringToHex(text: String): String {
        if (text.length == 0) {
            return ""
        }
        var bytes = text.toByteArray()
        // Bytes use the default charset and are read as one positive number, so "ab" gives 6162,
        // but when the first byte is below 0x10 its leading 0 digit is not written.
        val hex = BigInteger(1, bytes).toString(16)

        return hex
    }
}
