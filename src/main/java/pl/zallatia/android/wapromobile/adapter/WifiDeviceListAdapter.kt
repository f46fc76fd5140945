/*
 * Backs an Android list of Wi-Fi devices with a WifiDevicesListManager. Count and items come
 * straight from the manager, and getView fills a recycled row layout with a device's name, IP, and
 * optional description and server. clear and addDevice change the manager and then call
 * notifyDataSetChanged so the list redraws. If data is changed through the manager directly
 * instead, the adapter is not notified.
 */
package pl.zallatia.android.wapromobile.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.domain.model.WifiDevice
import pl.zallatia.android.wapromobile.domain.model.WifiDevicesListManager

class WifiDeviceListAdapter internal constructor(context: Activity, manager: WifiDevicesListManager) : BaseAdapter() {

    /**
     * Owned data source. Every count and item lookup reads it live, and no list is cached in the
     * adapter.
     */
    private val mWifiDevicesListManager: WifiDevicesListManager = manager
    private val mContext : Activity
    private val mInflater : LayoutInflater


    init {
        mContext = context
        mInflater = mContext.layoutInflater

    }

    override fun getCount(): Int {
        return mWifiDevicesListManager.devicesCount
    }

    override fun getItem(position: Int): Any? {
        return mWifiDevicesListManager.getDevice(position)
    }

    /**
     * Ids are just positions, so the same id names a different device after clear or any change to
     * the manager's order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return ITEM_VIEW_TYPE_COUNT
    }

    override fun getItemViewType(position: Int): Int {
        return DETAIL_ITEM_VIEW_TYPE
    }

    override fun getView(position: Int, currentView: View?, parent: ViewGroup): View? {
        var convertView = currentView
        val holder: ViewHolder

        // A null row means there is nothing to recycle. A new row is inflated and its child views
        // are cached in a ViewHolder on the tag, so later reuse skips findViewById.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.wifi_devices_list_row, null)
            holder = ViewHolder()
            holder.printerImage = convertView.findViewById(R.id.imageViewPrinter)
            holder.deviceName = convertView.findViewById(R.id.textViewDeviceName)
            holder.deviceDescription = convertView.findViewById(R.id.textViewDeviceDescription)
            holder.deviceIp = convertView.findViewById(R.id.textViewDeviceIp)
            holder.deviceServer = convertView.findViewById(R.id.textViewDeviceServer)
            convertView.tag = holder
        }  else {
            holder = convertView.tag as ViewHolder
        }

        val device: WifiDevice? =  getItem(position) as WifiDevice?
        holder.deviceName!!.setText(device!!.name)

        // Null or empty text clears the view and hides it with GONE, so a recycled row never shows
        // a previous device's description. The server block below follows the same rule.
        if(device.description != null && device.description!!.isNotEmpty()) {
            holder.deviceDescription!!.visibility = View.VISIBLE
            holder.deviceDescription!!.text = device.description
        } else {
            holder.deviceDescription!!.text = null
            holder.deviceDescription!!.visibility = View.GONE
        }

        if(device.server != null && device.server!!.isNotEmpty()) {
            holder.deviceServer!!.visibility = View.VISIBLE
            holder.deviceServer!!.text = device.server
        } else {
            holder.deviceServer!!.text = null
            holder.deviceServer!!.visibility = View.GONE
        }

        holder.deviceIp!!.text = device.ip

        return convertView!!
    }

    fun clear() {
        mWifiDevicesListManager.clear()
        notifyDataSetChanged()
    }

    fun addDevice(device: WifiDevice) {
        // The list redraws only when the manager reports that it accepted the device. A false
        // return leaves the list untouched.
        if(mWifiDevicesListManager.addDevice(device)) {
            notifyDataSetChanged()
        }
    }

    class ViewHolder {
        var printerImage: ImageView? = null
        var deviceName: TextView? = null
        var deviceDescription : TextView? = null
        var deviceIp : TextView? = null
        var deviceServer : TextView? = null
    }

    companion object {
        private const val ITEM_VIEW_TYPE_COUNT: Int = 1
        private const val DETAIL_ITEM_VIEW_TYPE: Int = 1
    }



}
