/*
 * Gives a Bluetooth link to a remote device behind the IConnection contract and hands the socket
 * work to a BluetoothListener. The listener is created on the first connect. connect builds the
 * listener with mHandler, starts it, asks it to connect to the given MAC address, then polls its
 * state until it reports connected or the timeout runs out. sendBytes and readBytes go to the same
 * listener, and only state 3 counts as connected. Status messages come back through mHandler and
 * appear as toasts, while registerReceiver separately reports system ACL connect and disconnect
 * broadcasts.
 */
package pl.zallatia.android.wapromobile.utils.connection

import ZallaTia.Common.Exception.ExceptionHandler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Message
import android.widget.Toast
import java.io.IOException
import kotlin.math.min
import pl.zallatia.android.wapromobile.utils.bluetooth.BluetoothListener

class BluetoothConnection(private var _context: Context) : IConnection {
    /**
     * Stays null on hardware without Bluetooth. Methods that dereference it with !! then throw, so
     * check isBluetoothSupported first.
     */
    private var blAdapter: BluetoothAdapter? = null
    /**
     * Created lazily by connect and dropped by disconnect. Every other member treats null as not
     * connected.
     */
    private var blListener: BluetoothListener? = null
    /**
     * connect polls twice per second for twice this value, so it waits roughly this many seconds.
     * Zero means no waiting at all.
     */
    private var _connectTimeout = 0
    /**
     * Filled from MESSAGE_DEVICE_NAME and used as a prefix for MESSAGE_TOAST texts. Nothing here
     * clears it.
     */
    private var mConnectedDeviceName: String? = null

    val bluetoothAdapter: BluetoothAdapter?
        get() {
            return blAdapter
        }

    init {
        // getDefaultAdapter returns null when the device has no Bluetooth. The toast informs the
        // user, but construction still succeeds.
        blAdapter = BluetoothAdapter.getDefaultAdapter()
        if (blAdapter == null) {
            Toast.makeText(_context, msgBluetoothNotSupported, Toast.LENGTH_LONG).show()
        }
    }

    override fun connect(ipMacAddress: String): Boolean {
        // An existing listener is reused, so repeated calls never start a second one.
        if (blListener == null) {
            blListener = BluetoothListener(_context, mHandler)
            startBluetoothListener();
        }
        if (!isConnected) {
            ConnectToDevice(ipMacAddress);
            // The pre-decrement makes the wait one poll shorter than twice the timeout. A timeout
            // of 10 gives threadTimeout 20 and at most 19 sleeps of 500 ms, about 9.5 s. A timeout
            // of 0 skips waiting and returns the immediate state.
            var threadTimeout = _connectTimeout * 2 // 0,5 sec
            while (!isConnected && --threadTimeout > 0) {
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    // An interruption is only reported, and polling carries on until the count
                    // runs out.
                    ExceptionHandler.handleException(e)
                }

            }
        }

        return isConnected;
    }

    /**
     * Always returns true. Because the listener is dropped, the next connect builds and starts a
     * fresh one.
     */
    override fun disconnect(): Boolean {
        stopBluetoothListener();
        return true;
    }

    /**
     * Reports 0, the idle state, when no listener exists.
     */
    val bluetoothListenerState: Int
        get() {
            blListener?.let {
                return it.getState()
            }
        return 0
    }
    /**
     * Called by connect right after the listener is created. A listener in any non-zero state is
     * left as it is.
     */
    fun startBluetoothListener() {
        blListener?.let {
            // 0 - listener is doing nothing
            if (it.getState() == 0) {
                blListener?.start()
            }
        }
    }

    /**
     * Setting the field to null after stop makes isConnected false at once and forces connect to
     * create a new listener.
     */
    fun stopBluetoothListener() {
        blListener?.stop()
        blListener = null
    }

    fun isBluetoothEnabled(): Boolean {
        // Throws when blAdapter is null.
        return blAdapter!!.isEnabled
    }

    fun isBluetoothSupported(): Boolean {
        return blAdapter != null
    }

    // The Handler that gets information back from the BluetoothListener
    private val mHandler = object : Handler() {
        // Handler() binds to the Looper of the thread that builds this object, so the listener's
        // messages are handled there. That thread must have a Looper, such as the main thread.
        override fun handleMessage(msg: Message) {
            // MESSAGE_READ, MESSAGE_WRITE and any other value fall through with no action.
            when (msg.what) {
                MESSAGE_STATE_CHANGE -> {
                    // connection state changes are not reported
                }
                MESSAGE_DEVICE_NAME -> {
                    // save the connected device's name
                    mConnectedDeviceName = msg.data.getString(DEVICE_NAME)
                }
                // With a saved name "Dev" and the text "Done", the user sees "Dev: Done". Without
                // a name, only the text is shown.
                MESSAGE_TOAST -> Toast.makeText(_context,
                        (mConnectedDeviceName
                                ?.let { "$it: " }
                                ?:kotlin.run { "" }) + msg.data.getString(TOAST),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * If getRemoteDevice rejects the address as malformed, the error is reported and no attempt is
     * made. Otherwise the listener makes the attempt and connect polls for the outcome.
     */
    fun ConnectToDevice(address: String) {
        val device = try {
            blAdapter!!.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            ExceptionHandler.handleException(e)
            return
        }
        blListener?.connect(device)
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action
            // The extra may be absent. format then writes "null" in place of the name.
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                Toast.makeText(_context, msgConnectTo.format(device?.name), Toast.LENGTH_SHORT).show()
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED == action) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                Toast.makeText(_context, msgDisconnectFrom.format(device?.name), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun registerReceiver() {
        // Action list used for BroadCast Receiver
        val intentFilterACLConnected = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        // Each ACL action gets its own filter, and all three registrations deliver to mReceiver.
        val intentFilterACLDisconnectRequested = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        val intentFilterACLDisconnected = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        // Register for broadcasts when a device is connected - call the broadcast receiver
        _context.registerReceiver(mReceiver, intentFilterACLConnected)

        // Register for broadcasts when a disconnect is requested - call the broadcast receiver
        _context.registerReceiver(mReceiver, intentFilterACLDisconnectRequested)

        // Register for broadcasts when a device is disConnected - call the broadcast receiver
        _context.registerReceiver(mReceiver, intentFilterACLDisconnected)
    }

    /**
     * Used by connect's polling loop and as the guard in sendBytes and readBytes.
     */
    override val isConnected : Boolean
    get() {
        return blListener?.let {
            // 3 - listener is connected
            return it.getState() == 3
        }?: false
    }

    override val errorMessage: String?
    get() {
        // Always null, so callers such as ConnectionTask fall back to their own failure text.
        return null
    }

    override fun sendBytes(out: ByteArray, length: Int): Boolean {
        // Nothing is written when not connected or when out is empty. A length that is zero,
        // negative or beyond out.size sends the whole array.
        if (!isConnected) {
            Toast.makeText(_context, msgNotConnected, Toast.LENGTH_SHORT).show()
            return false
        }
        if (out.isEmpty()) {
            return false
        }

        // For a 1200-byte array and length 0, len is 1200, and the loop writes chunks of 512, 512
        // and 176.
        val len = when (length <= 0 || length > out.size) {
            true -> out.size
            else -> length
        }

        var remainingBytes= len
        var currentIndex = 0
        while (remainingBytes > 0) {
            // data is written in chunks of at most 512 bytes
            val currentChunkSize = min(
                512,
                remainingBytes
            )
            try {
                blListener?.write(out, currentIndex, currentChunkSize)
                remainingBytes -= currentChunkSize
                currentIndex += currentChunkSize
                Thread.sleep(5) // Short pause between chunks
            } catch (e: IOException) {
                // A failed write stops the send, and bytes already written stay sent.
                ExceptionHandler.handleException(e)
                return false
            } catch (e: InterruptedException) {
                // Restoring the interrupt flag lets the calling thread still see the interruption
                // after false is returned.
                Thread.currentThread().interrupt()
                return false
            }

        }

        return true
    }

    fun BluetoothOff() {
        // Throws when no adapter exists.
        blAdapter!!.disable()
    }

    override fun setConnectTimeout(connectTimeout: Int) {
        _connectTimeout = connectTimeout
    }

    /**
     * Returns -1 when not connected. Otherwise it returns whatever the listener's read gives for
     * the same buffer and length.
     */
    override fun readBytes(bytes: ByteArray, length: Int): Int {
        if (!isConnected) {
            Toast.makeText(_context, msgNotConnected, Toast.LENGTH_SHORT).show()
            return -1
        }
        blListener?.let {
            return it.read(bytes, length)
        }?:run {
            return -1
        }
    }

    override val context: Context
        get() {
            return _context
        }

    companion object {

        // Message types sent from the BluetoothListener Handler
        const val MESSAGE_STATE_CHANGE = 1
        /**
         * Declared for the listener's messages, but mHandler ignores both codes.
         */
        const val MESSAGE_READ = 2
        const val MESSAGE_WRITE = 3
        const val MESSAGE_DEVICE_NAME = 4
        const val MESSAGE_TOAST = 5
        // Key names received from the BluetoothListener Handler
        const val DEVICE_NAME = "device_name"
        /**
         * Bundle key for the toast text, just as DEVICE_NAME is the key for the device name.
         */
        const val TOAST = "toast"

        /**
         * User-facing toast texts shown by this class.
         */
        private val msgNotConnected: CharSequence = "Brak połączenia z drukarką"
        private const val msgConnectTo = "Połączono z %s"
        private const val msgDisconnectFrom = "Rozłączono z %s"
        private const val msgBluetoothNotSupported = "Bluetooth nie jest dostępny"

    }
}
