/*
 * Keeps an in-memory list of WifiDevice entries. addDevice allows at most one entry per ip, and
 * the list can be counted, cleared and read by position.
 */
package pl.zallatia.android.wapromobile.domain.model

class WifiDevicesListManager {

    private val mWifiDevicesList: MutableList<WifiDevice>

    val devicesCount: Int
        get() = mWifiDevicesList.size

    init {
        mWifiDevicesList = ArrayList()
    }

    /**
     * Returns true only when the device is appended. When an entry with the same ip exists, the
     * new device is dropped and false is returned. If the existing entry has no description, the
     * new device's non-empty description is first copied onto it.
     */
    fun addDevice(wifiDevice: WifiDevice): Boolean {
        var isAdded = false

        for (wifiDev in mWifiDevicesList) {
            if (wifiDev.ip == wifiDevice.ip) {

                val description = wifiDev.description
                if (description != null && description.isNotEmpty()) {
                    isAdded = true
                } else if (wifiDevice.description != null && wifiDevice.description!!.length > 0) {
                    wifiDev.description = wifiDevice.description
                    isAdded = true

                    break
                }

                isAdded = true
                break
            }
        }

        if (!isAdded) {
            mWifiDevicesList.add(wifiDevice)
        }

        return !isAdded
    }

    fun clear() {
        mWifiDevicesList.clear()
    }

    fun getDevice(position: Int): WifiDevice? {
        // A negative position is not checked and reaches the list's index lookup.
        if (position < mWifiDevicesList.size) {
            return mWifiDevicesList[position]
        }
        return null
    }

}
