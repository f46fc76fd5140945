package pl.zallatia.android.wapromobile.synchronize

class SynchronizationServerHost {
        /**
         * Mutable holder for host, IP and port; port starts at 0.
         */
        var host: String? = null
        var ip: String? = null
        var port = 0
}
