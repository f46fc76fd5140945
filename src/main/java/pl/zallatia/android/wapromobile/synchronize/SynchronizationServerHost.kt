/*
 * Mutable holder for a server's host name, IP and port. The port defaults to 0, and the setters
 * just assign the public fields.
 */
package pl.zallatia.android.wapromobile.synchronize

class SynchronizationServerHost {
        @JvmField var host: String? = null
        @JvmField var ip: String? = null
        @JvmField var port = 0

        fun setHost(host: String?) { this.host = host }
        fun setIp(ip: String?) { this.ip = ip }
        fun setPort(port: Int) { this.port = port }
}
