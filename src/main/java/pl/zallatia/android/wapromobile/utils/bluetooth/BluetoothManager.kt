/*
 * Wraps the default Bluetooth adapter for the printing screens: it checks and turns off the radio,
 * asks for discoverability, opens the system Bluetooth settings and removes pairings. When the
 * device has no adapter, the instance methods do nothing and report disabled.
 */
package pl.zallatia.android.wapromobile.utils.bluetooth

import ZallaTia.Common.Exception.ExceptionHandler
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Bluetooth adapter helpers of the printing screens.
 */
@SuppressLint("MissingPermission")
class BluetoothManager(private val _context: Context) {
    /**
     * Null on devices without Bluetooth, and every instance method goes through a null-safe call.
     */
    private val _adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    fun isBluetoothEnabled(): Boolean = _adapter?.isEnabled == true

    fun BluetoothOff() {
        _adapter?.disable()
    }

    companion object {
        /** Asks the user to make the device visible for the given number of seconds. */
        @JvmStatic
        fun ensureDiscoverable(context: Context, seconds: Int) {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
            // The prompt is shown only when the adapter is not already connectable and
            // discoverable, so repeated calls while the device is visible open no new request.
            if (adapter.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                    .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds))
            }
        }

        @JvmStatic
        fun showBluetoothSettings(context: Context) {
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }

        /** Removes the pairing with the device (BluetoothDevice.removeBond is not public API). */
        @JvmStatic
        fun unpairDevice(device: BluetoothDevice) {
            try {
                // Any failure, such as a missing method or an error inside the call, goes to
                // ExceptionHandler instead of reaching the caller.
                device.javaClass.getMethod("removeBond").invoke(device)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }
}
