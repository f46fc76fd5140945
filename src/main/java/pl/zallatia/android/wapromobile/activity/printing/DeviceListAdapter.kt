/*
 * Adapts a list of Bluetooth devices for a list view, with one text row per device giving its name
 * and address and an icon chosen by the device's major class. Rows are recycled through a
 * ViewHolder kept in each view's tag. A null entry, or a position past the end, shows a fixed
 * message that no device is paired. The adapter works on the caller's list, not a copy, so clear
 * and finalize empty that same list.
 */
package pl.zallatia.android.wapromobile.activity.printing

import ZallaTia.Controls.DisplayMeasure
import android.app.Activity
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.utils.BinaryService

class DeviceListAdapter(private val _context: Activity, private val _bluetoothDevice: MutableList<out BluetoothDevice?>?) : BaseAdapter() {
    fun clear() {
        if (_bluetoothDevice != null) {
            _bluetoothDevice.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * A new row is inflated and gets a holder stored in its tag, while a recycled row reuses that
     * holder, so every row's tag must be a ViewHolder.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val holder: ViewHolder
        if (convertView == null) {
            val inflater = _context.layoutInflater
            rowView = inflater.inflate(R.layout.device_name, null)
            holder = ViewHolder()
            holder.row = rowView.findViewById<View?>(R.id.device_name) as TextView
            holder.row!!.setPadding(10, 15, 10, 15)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }
        // getItem gives null both for a null entry and for a position past the list's end, and
        // both cases show the no-device message.
        val device = getItem(
            position
        ) as BluetoothDevice?

        if (device != null) {
            // Padding is 15 at first and becomes the scaled value 8 once the icon is set. If
            // reading the class or the bitmap throws, the trace is printed and the row keeps
            // padding 15.
            holder.row!!.text = createItemString(device)
            holder.row!!.compoundDrawablePadding = 15
            try {
                val majorDeviceClass = device.bluetoothClass.majorDeviceClass
                val bitmapDrawable: BitmapDrawable = getBitmapDrawable(majorDeviceClass)
                bitmapDrawable.setBounds(0, 0,
                        bitmapDrawable.intrinsicWidth, bitmapDrawable.intrinsicHeight)
                holder.row!!.compoundDrawablePadding = DisplayMeasure.getInstance().scalePixelLength(8)
                holder.row!!.setCompoundDrawables(bitmapDrawable, null, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            holder.row!!.text = msgNonDevicePaired
        }

        return rowView
    }

    private fun createItemString(device: BluetoothDevice): String {
        // The name goes on the first line and the address on the second.
        return device.name + "\n" + device.address
    }

    /**
     * Metoda służy do zdefiniowania ikony dla poszczególnych wyników w liście wyboru
     * urządzenia
     *
     * @param major parametr określa klasę urządzenia
     * @return BitmapDrawable wskazująca na odpowiednią pozycję ikony
     */
    private fun getBitmapDrawable(major: Int): BitmapDrawable {
        // Phone and imaging devices have their own bitmap ids. Every other major class, listed or
        // not, gets the same id as the else branch.
        val bitmap = when (major) {
            BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothClass.Device.Major.COMPUTER, BluetoothClass.Device.Major.HEALTH, BluetoothClass.Device.Major.MISC, BluetoothClass.Device.Major.NETWORKING, BluetoothClass.Device.Major.PERIPHERAL, BluetoothClass.Device.Major.TOY, BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothClass.Device.Major.WEARABLE -> BinaryService.getInstance()
                    .getBitmap(411)

            BluetoothClass.Device.Major.PHONE -> BinaryService.getInstance()
                    .getBitmap(413)

            BluetoothClass.Device.Major.IMAGING -> BinaryService.getInstance()
                    .getBitmap(412)

            else -> BinaryService.getInstance()
                    .getBitmap(411)
        }
        return BitmapDrawable(bitmap)
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        // Clears the caller's list when the adapter is finalized.
        _bluetoothDevice?.clear()
    }

    override fun getCount(): Int {
        return if (_bluetoothDevice != null) _bluetoothDevice.size else 0
    }

    override fun getItem(position: Int): Any? {
        // A position at or past the size returns null instead of throwing.
        return if (position < (_bluetoothDevice?.size ?: 0)) _bluetoothDevice!![position] else null
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0.
        return 0
    }

    class ViewHolder {
        var row: TextView? = null
    }

    companion object {
        private const val msgNonDevicePaired = "Żadne urządzenie nie jest sparowane."
    }
}
