package pl.zallatia.android.wapromobile.domain.model

/**
 * Printer found on the local network by DNS-SD.
 */
class WifiDevice(val name: String?, val ip: String?, val port: Int, var description: String?) {
    var server: String? = null
}
