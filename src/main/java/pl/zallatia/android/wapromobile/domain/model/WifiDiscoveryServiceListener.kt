/*
 * Turns jmDNS service announcements into WifiDevice values. serviceAdded asks jmDNS to resolve the
 * service, and jmDNS later calls serviceResolved. There the resolved info is read; when it has a
 * host address, a WifiDevice is built and passed to the ServiceResolvedListener given at
 * construction. Removals are ignored.
 */
package pl.zallatia.android.wapromobile.domain.model

import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener

class WifiDiscoveryServiceListener(private val mDeviceFound: ServiceResolvedListener) :
    ServiceListener {

    override fun serviceAdded(ev: ServiceEvent) {
        // The last argument is a timeout in milliseconds, so this call does not wait for the
        // answer; the result arrives through serviceResolved.
        ev.dns.requestServiceInfo(ev.type, ev.name, 1)
    }

    override fun serviceRemoved(ev: ServiceEvent) {
    }

    override fun serviceResolved(ev: ServiceEvent) {

        if (mDeviceFound != null) {

            val info = ev.info

            if (info != null) {

                val hostAddresses = info.hostAddresses
                var hostAddress: String? = null
                // Only the first address is used; when there is none, the service is skipped and
                // no callback runs.
                if (hostAddresses != null && !hostAddresses.isEmpty()) {
                    hostAddress = hostAddresses[0]
                }

                if (hostAddress != null && hostAddress.isNotEmpty()) {

                    val serviceName: String
                    // The TXT property "ty" replaces the service name when present. "note" is used
                    // only if non-empty; otherwise the note is empty.
                    if (info.getPropertyString("ty") != null) {
                        serviceName = info.getPropertyString("ty")
                    } else {
                        serviceName = info.name
                    }

                    val packetNote: String
                    if (info.getPropertyString("note") != null && info.getPropertyString("note").length > 0) {
                        packetNote = info.getPropertyString("note")
                    } else {
                        packetNote = ""
                    }

                    val port = info.port
                    val server: String?
                    if (info.server != null) {
                        // Removes the ".local." suffix, so "printer.local." becomes "printer".
                        server = info.server.replace(".local.", "")
                    } else {
                        server = null
                    }

                    val wifiDevice = WifiDevice(serviceName, hostAddress, port, packetNote)
                    wifiDevice.server = server
                    mDeviceFound.onResolved(wifiDevice)
                }
            }
        }
    }

    /**
     * Receives one WifiDevice for each resolved event that carried a host address.
     */
    interface ServiceResolvedListener {
        fun onResolved(device: WifiDevice)
    }

}
