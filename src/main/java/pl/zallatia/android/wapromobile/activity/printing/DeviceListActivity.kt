/*
 * Shows a screen that lists bonded Bluetooth devices and devices found by a scan, and returns a
 * bonded device's address to the caller. onCreate builds the whole view tree in code, registers
 * one broadcast receiver for discovery events and creates a main-thread Handler. onStart fills the
 * bonded list and starts a one-second timer that keeps re-reading it. The scan button calls
 * doDiscovery, and the receiver's callbacks in handleOnReceive then fill the second list until
 * discovery finishes. Both lists sit on fixed backing lists that are changed in place, with their
 * adapters told to refresh. finish and onDestroy cancel discovery and release the receiver.
 */
package pl.zallatia.android.wapromobile.activity.printing

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.ContextMenu.ContextMenu
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Label
import ZallaTia.Controls.List.ListView
import ZallaTia.Controls.Panel
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils.TruncateAt
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.view.MenuItem.OnMenuItemClickListener
import android.view.View.OnClickListener
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.utils.bluetooth.BluetoothManager
import pl.zallatia.android.wapromobile.utils.connection.BluetoothConnection

/**
 * Lists any paired devices and devices detected in the area after
 * discovery. When a paired device is chosen by the user, the MAC address
 * of the device is sent back to the parent Activity in the result Intent.
 */
class DeviceListActivity : BaseActivity() {
    /**
     * Obtained once in onCreate from BluetoothAdapter.getDefaultAdapter, which returns null on
     * hardware without Bluetooth, so every use below is guarded by a null check.
     */
    private var mBtAdapter: BluetoothAdapter? = null
    private var mScanButton: Button? = null

    /**
     * Created lazily by setPairedDeviceAdapter on the first load and then only refreshed, so it
     * always wraps mListPairedDevice.
     */
    private var mPairedDevicesArrayAdapter: DeviceListAdapter? = null
    /**
     * Created lazily by setNewDeviceAdapter once the first discovered device arrives, wrapping
     * mListNewDevice.
     */
    private var mNewDevicesArrayAdapter: DeviceListAdapter? = null

    private var mPairedDevicesListView: ListView? = null
    private var mNewDevicesListView: ListView? = null

    /**
     * True while a scan runs. onPrepareOptionsMenu then adds no items, and the discovery-finished
     * broadcast clears it.
     */
    private var mHideMenu = false
    /**
     * Gate for ACTION_FOUND broadcasts. Only doDiscovery sets it, and the discovery-finished
     * broadcast clears it, so devices reported outside a scan started here are not listed.
     */
    private var mAddToAdapter = false
    /**
     * Device whose row was last long-pressed, kept so the context menu's unpair handler knows
     * which device to act on.
     */
    private var mSelectedDevice: BluetoothDevice? = null

    private var mContext: Context? = null

    /**
     * Tick counter for mTimerUpdateTask, counting from 0 up to SECONDS_BETWEEN_REFRESH.
     */
    private var mCurrentTime = 0
    private var mLabelOtherDevice: Label? = null
    private val mNewDeviceClickListener: OnItemClickListener =
        OnItemClickListener { av, v, position, id -> handleNewDeviceClicked(position) }
    private val mPairedDeviceClickListener: OnItemClickListener =
        OnItemClickListener { av, v, position, id -> handlePairedDeviceClicked(position) }
    /**
     * Element type is nullable because loadPairedDevice puts a single null entry here when nothing
     * is bonded.
     */
    private val mListPairedDevice = mutableListOf<BluetoothDevice?>()
    /**
     * Holds only devices that are not bonded, each added at most once per scan.
     */
    private val mListNewDevice = mutableListOf<BluetoothDevice>()

    /**
     * Nullable var so unregisterReceiver can set it to null after releasing it, which turns a
     * second release from finish and then onDestroy into a no-op.
     */
    private var mReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleOnReceive(intent)
        }
    }
    private val mOnSearchClickListener =
        OnClickListener { doDiscovery() }

    /**
     * Returning true marks the menu click as handled. Nothing happens while mContext is null, that
     * is, before onCreate has run.
     */
    private val mMenuItemDiscoverableClickListener: OnMenuItemClickListener =
        object : OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (mContext != null) {
                    BluetoothManager.ensureDiscoverable(mContext!!, 300)
                }
                return true
            }
        }

    private val mMenuItemSettingsClickListener: OnMenuItemClickListener =
        object : OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (mContext != null) {
                    BluetoothManager.showBluetoothSettings(mContext!!)
                }
                return true
            }
        }
    private var mContextMenu: ContextMenu? = null
    /**
     * Acts on mSelectedDevice, which pairedDevicesLVLongClick sets just before the menu is shown.
     */
    private val mOnContextMenuUnpairedClicked = OnItemClicked { sender ->
        if (mSelectedDevice != null) {
            BluetoothManager.unpairDevice(mSelectedDevice!!)
        }
    }
    /**
     * Opens the unpair context menu, titled with the device's address, only when the row holds a
     * real device and createContextMenu succeeded. The placeholder null row gives a null device,
     * so nothing happens.
     */
    private val pairedDevicesLVLongClick =
        OnItemLongClickListener { parent, view, position, id ->
            try {
                val device: BluetoothDevice? =
                    mPairedDevicesArrayAdapter?.getItem(position) as BluetoothDevice?

                if (device != null) {
                    if (mContextMenu != null) {
                        mSelectedDevice = device

                        val mac = device.address

                        mContextMenu?.setTitle(mac)
                        mContextMenu?.show()
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            // Returning true consumes the long press, so the short-click handler does not also
            // fire for the same row.
            true
        }


    /**
     * Runs on the UI thread through mTimerUpdateHandler. With SECONDS_BETWEEN_REFRESH 1, the first
     * run moves the counter 0→1 and the next run resets it and reloads. onStart posts at 0 s, so
     * reloads fall at roughly 1 s, 3 s, 5 s and so on, one every second tick.
     */
    private val mTimerUpdateTask: Runnable = object : Runnable {
        override fun run() {
            if (mCurrentTime < SECONDS_BETWEEN_REFRESH) {
                mCurrentTime++
            } else {
                mCurrentTime = 0
                loadPairedDevice()
            }

            // Re-run procedure after a second
            mTimerUpdateHandler?.postDelayed(this, 1000)
        }
    }
    /**
     * Created in onCreate on the main thread, so posted runnables run on the main looper. onStart
     * posts the timer task and onStop removes it.
     */
    private var mTimerUpdateHandler: Handler? = null


    /**
     * Builds the layout in code: a padded scan-button panel on top, then a vertical panel with the
     * bonded header, the bonded list, a one-pixel separator, the discovered-devices header (hidden
     * until a scan starts) and the discovered list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts with the indeterminate progress indicator hidden. doDiscovery shows it and the
        // discovery-finished broadcast hides it again.
        setSupportProgressBarIndeterminateVisibility(false)

        mContext = this

        setWindowTitle(TITLE_TEXT.toString())

        // Create context menu
        try {
            // A failure here leaves mContextMenu null, and the long-press handler then shows
            // nothing instead of crashing.
            createContextMenu()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        // Set result CANCELED in case the user backs out
        setResult(RESULT_CANCELED)

        val rootLayout = LinearLayout(this)

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        rootLayout.layoutParams = params
        rootLayout.setPadding(
            0, 0,
            DisplayMeasure.getInstance().scalePixelLength(6), 0
        )
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.setBackgroundColor(BACKGROUND_COLOR)

        // Local despite the m prefix. After onCreate it is reachable only through the view tree.
        val mMainLayout = Panel(this)
        mMainLayout.orientation = Panel.VERTICAL
        mMainLayout.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(4),
            DisplayMeasure.getInstance().scalePixelLength(4),
            DisplayMeasure.getInstance().scalePixelLength(4),
            DisplayMeasure.getInstance().scalePixelLength(5)
        )
        mMainLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        mScanButton = Button(this)
        mScanButton?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mScanButton?.setOnClickListener(mOnSearchClickListener)
        mScanButton?.text = SCAN_BUTTON_TEXT

        val layoutScan = Panel(this)
        layoutScan.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutScan.setPadding(
            0, DisplayMeasure.getInstance().scalePixelLength(5), 0,
            0
        )
        layoutScan.addView(mScanButton)

        // The bonded list gets its adapter later, in loadPairedDevice, not here.
        mPairedDevicesListView =
            ListView(
                this, false
            )
        // Both lists have weight 1, so they divide the panel's remaining height between them.
        mPairedDevicesListView?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )
        mPairedDevicesListView?.setOnItemClickListener(mPairedDeviceClickListener)

        mPairedDevicesListView?.setBackgroundColor(BACKGROUND_COLOR)
        mPairedDevicesListView?.setCacheColorHint(BACKGROUND_COLOR)
        mPairedDevicesListView?.setOnItemLongClickListener(pairedDevicesLVLongClick)

        mPairedDevicesListView?.setScrollbarFadingEnabled(false)


        // Scaled to one display unit high to draw a thin grey rule between the two sections.
        val horizontalSeparator = Panel(mContext)
        horizontalSeparator.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayMeasure.getInstance().scalePixelLength(1)
            )
        horizontalSeparator.setBackgroundColor(ColorManager.BackgroundGrayColor)

        mNewDevicesListView = ListView(this)
        mNewDevicesListView?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )
        mNewDevicesListView?.setOnItemClickListener(mNewDeviceClickListener)

        mNewDevicesListView?.setBackgroundColor(BACKGROUND_COLOR)

        mNewDevicesListView?.setCacheColorHint(BACKGROUND_COLOR)
        mNewDevicesListView?.setScrollbarFadingEnabled(false)

        // Header label for paired devices
        val lblPaired = Label(this)
        lblPaired.setBackgroundColor(ColorManager.ColorPrimary)
        lblPaired.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lblPaired.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(5)
        )
        lblPaired.textSize = TEXT_SIZE

        val sbPaired = SpannableString(PAIRED_DEVICE_TEXT)
        sbPaired.setSpan(StyleSpan(Typeface.BOLD), 0, sbPaired.length, 0)
        lblPaired.text = sbPaired
        lblPaired.setTextColor(Color.WHITE)
        lblPaired.ellipsize = TruncateAt.END

        // Header label for newly discovered devices
        mLabelOtherDevice = Label(this)
        mLabelOtherDevice?.setBackgroundColor(ColorManager.ColorPrimary)
        mLabelOtherDevice?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mLabelOtherDevice?.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(5),
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(2),
            DisplayMeasure.getInstance().scalePixelLength(5)
        )

        mLabelOtherDevice?.textSize = TEXT_SIZE

        val sbOther = SpannableString(OTHER_DEVICE_TEXT)
        sbOther.setSpan(StyleSpan(Typeface.BOLD), 0, sbOther.length, 0)
        mLabelOtherDevice?.text = sbOther
        mLabelOtherDevice?.setTextColor(Color.WHITE)
        mLabelOtherDevice?.ellipsize = TruncateAt.END
        // Kept hidden until doDiscovery makes it visible. It is never hidden again while the
        // activity lives.
        mLabelOtherDevice?.visibility = Label.GONE

        // Must be set before onStart, which reads it for loadPairedDevice and the enable prompt.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()

        // mMainLayout
        mMainLayout.addView(lblPaired)
        mMainLayout.addView(mPairedDevicesListView)
        mMainLayout.addView(horizontalSeparator)
        mMainLayout.addView(mLabelOtherDevice)
        mMainLayout.addView(mNewDevicesListView)


        rootLayout.addView(layoutScan)
        rootLayout.addView(mMainLayout)

        // Register for broadcasts when a device is discovered
        // Register for broadcasts when discovery has finished
        registerReceiver()

        // Must exist before onStart posts mTimerUpdateTask. A null handler simply skips the timer.
        mTimerUpdateHandler = Handler()

        setContentView(rootLayout)
    }

    /**
     * Adds items only while no scan is running. Both items share id 0 and are told apart by their
     * own click listeners.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        if (!mHideMenu) {
            if (mBtAdapter != null) {
                // The discoverable item is offered only while the adapter is not already in
                // connectable-discoverable scan mode.
                if (mBtAdapter == null || mBtAdapter!!.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    val mi = menu.add(Menu.NONE, 0, Menu.NONE, MENU_LABEL_DISCOVERABLE)

                    mi.setIcon(
                        ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.widocznosc,
                            null
                        )
                    )
                    mi.setOnMenuItemClickListener(mMenuItemDiscoverableClickListener)
                }
            }

            val mi = menu.add(Menu.NONE, 0, Menu.NONE, MENU_LABEL_SETTINGS)
            mi.setIcon(
                ResourcesCompat.getDrawable(
                    getResources(), R.drawable.ico_configure, null
                )
            )
            mi.setOnMenuItemClickListener(mMenuItemSettingsClickListener)
        }

        // Returning true lets the menu be shown.
        return true
    }

    /**
     * Runs on each return to the foreground, reloading the bonded list at once and restarting the
     * refresh timer.
     */
    override fun onStart() {
        super.onStart()

        loadPairedDevice()

        // start task
        if (mTimerUpdateHandler != null) {
            // post starts the first tick immediately, and the task then reposts itself every
            // second until onStop removes it.
            mTimerUpdateHandler?.post(mTimerUpdateTask)
        }

        if (mBtAdapter != null) {
            // Make sure BT is enabled
            if (!mBtAdapter!!.isEnabled) {
                val enableIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
            }
        }
    }

    /**
     * Removing the callback stops the self-reposting loop, so no reload runs while the activity is
     * stopped.
     */
    override fun onStop() {
        // stop task
        if (mTimerUpdateHandler != null) {
            mTimerUpdateHandler?.removeCallbacks(mTimerUpdateTask)
        }

        super.onStop()
    }

    override fun finish() {
        // Discovery keeps running after the activity ends unless cancelled here. The receiver is
        // registered in onCreate and released here, or in onDestroy when not finishing.
        if (mBtAdapter != null) {
            // Make sure we're not doing discovery anymore
            if (mBtAdapter != null) {
                mBtAdapter!!.cancelDiscovery()
            }
        }

        // Unregister broadcast listeners
        unregisterReceiver()

        super.finish()
    }


    /**
     * Clears both list adapters, catching any Throwable so that unregisterReceiver below still
     * runs.
     */
    override fun onDestroy() {
        try {
            if (mNewDevicesListView != null) {
                val dlAdapter = (if (mNewDevicesListView != null) mNewDevicesListView!!.adapter else null) as DeviceListAdapter?

                if (dlAdapter != null) {
                    dlAdapter.clear()
                }
            }

            if (mPairedDevicesListView != null) {
                val dlAdapter = (if (mPairedDevicesListView != null) mPairedDevicesListView!!.adapter else null) as DeviceListAdapter?

                if (dlAdapter != null) {
                    dlAdapter.clear()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Does nothing when finish already released the receiver, since mReceiver is then null.
        unregisterReceiver()

        super.onDestroy()
    }

    /**
     * Only the enable-Bluetooth request is handled, and only a refusal, which shows a short toast.
     * A granted request needs no action because the timer reloads the bonded list anyway.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // When the request to enable Bluetooth returns
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, MSG_BLUETOOTH_NOT_LIVE, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    /**
     * Builds the long-press menu with one item, the unpair command. Calling it again reuses an
     * existing menu but adds another item.
     */
    private fun createContextMenu() {
        if (mContextMenu == null) {
            mContextMenu = ContextMenu(this)
        }

        mContextMenu?.setHideButtons(true)

        val cmiUnpaired = ContextMenuItem(mContext)
        cmiUnpaired.setText(UNPAIRED_TEXT)
        cmiUnpaired.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        cmiUnpaired.setOnItemClicked(mOnContextMenuUnpairedClicked)

        mContextMenu?.addControl(cmiUnpaired, null)
    }

    /**
     * Registers the same receiver under two filters. The single unregisterReceiver call in
     * unregisterReceiver removes both, since Android drops every filter of a receiver on
     * unregistration.
     */
    private fun registerReceiver() {
        // Register for broadcasts when a device is discovered
        var filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        registerReceiver(mReceiver, filter)

        // Register for broadcasts when discovery has finished
        filter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(mReceiver, filter)
    }

    /**
     * Wraps the same mListPairedDevice each time, so callers only need to change that list before
     * calling this.
     */
    private fun setPairedDeviceAdapter() {
        // Create the adapter on first load, otherwise refresh it
        if (mPairedDevicesArrayAdapter == null) {
            mPairedDevicesArrayAdapter =
                DeviceListAdapter(
                    this,
                    mListPairedDevice
                )
            mPairedDevicesListView?.adapter = mPairedDevicesArrayAdapter
        } else {
            if (mPairedDevicesArrayAdapter != null) {
                mPairedDevicesArrayAdapter!!.notifyDataSetChanged()
            }
        }
    }

    private fun setNewDeviceAdapter() {
        // Create the adapter on first load, otherwise refresh it
        if (mNewDevicesArrayAdapter == null) {
            mNewDevicesArrayAdapter =
                DeviceListAdapter(
                    this,
                    mListNewDevice
                )
            mNewDevicesListView?.adapter = mNewDevicesArrayAdapter
        } else {
            if (mNewDevicesArrayAdapter != null) {
                mNewDevicesArrayAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Rebuilds the bonded list from the adapter's bonded set on every timer reload, so bonds added
     * or removed elsewhere appear within a couple of seconds.
     */
    private fun loadPairedDevice() {
        val pairedDevices: Set<BluetoothDevice>?

        pairedDevices = if (mBtAdapter != null) {
            mBtAdapter!!.bondedDevices
        } else {
            null
        }

        // The list is cleared and refilled in place rather than replaced, because the adapter
        // holds a reference to this exact list.
        mListPairedDevice.clear()

        // A null adapter and an empty bonded set are treated alike, both producing the single null
        // placeholder row. Clicks on that row find no device and do nothing.
        if ((pairedDevices?.size ?: 0) > 0) {
            // If there are paired devices, add each one to the list
            if (pairedDevices != null) {
                mListPairedDevice.addAll(pairedDevices)
            }
        } else {
            // Placeholder entry when there are no paired devices
            mListPairedDevice.add(null)
        }

        setPairedDeviceAdapter()
    }

    /**
     * Safe to call twice because it clears mReceiver after the first release.
     */
    private fun unregisterReceiver() {
        // Unregister broadcast listeners
        if (mReceiver != null) {
            unregisterReceiver(mReceiver)
            mReceiver = null
        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private fun doDiscovery() {
        // With Bluetooth off it only shows a toast and returns, leaving the button and menu
        // untouched.
        if (mBtAdapter != null) {
            if (!mBtAdapter!!.isEnabled) {
                Toast.makeText(
                    this,
                    MSG_BLUETOOTH_ON,
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }

        if (mScanButton != null) {
            mScanButton?.isEnabled = false
        }

        // Suppresses the options menu items until the discovery-finished broadcast sets this back
        // to false.
        mHideMenu = true

        // The adapter is cleared only if an earlier scan already created it. On the first scan it
        // is still null.
        if (mNewDevicesArrayAdapter != null) {
            if (mNewDevicesArrayAdapter != null) {
                mNewDevicesArrayAdapter!!.clear()
            }
        }

        // Indicate scanning in the title
        setSupportProgressBarIndeterminateVisibility(true)

        setWindowTitle(SEARCH_DEVICE_TITLE)

        mLabelOtherDevice?.visibility = android.view.View.VISIBLE

        // If we're already discovering, stop it
        if ((mBtAdapter != null) && mBtAdapter!!.isDiscovering) {
            if (mBtAdapter != null) {
                mBtAdapter!!.cancelDiscovery()
            }
        }

        // Set before startDiscovery so that the first ACTION_FOUND broadcasts of this scan are
        // accepted.
        mAddToAdapter = true

        // Request discover from BluetoothAdapter
        if (mBtAdapter != null) {
            // Discovery runs asynchronously. Results arrive through mReceiver, and the final
            // ACTION_DISCOVERY_FINISHED re-enables the button.
            mBtAdapter!!.startDiscovery()
        }
    }

    /**
     * Tries a connection to a discovered, unbonded device and then closes it again once connected.
     * It returns no result and does not finish the activity, and the scan button stays disabled
     * until the worker thread ends.
     */
    private fun handleNewDeviceClicked(location: Int) {
        // Cancel discovery because it's costly and we're about to
        // connect
        if ((mBtAdapter != null) && mBtAdapter!!.isDiscovering) {
            if (mBtAdapter != null) {
                mBtAdapter!!.cancelDiscovery()
            }
        }

        // The adapter is indexed by the clicked row's position, matching mListNewDevice.
        val device: BluetoothDevice? = mNewDevicesArrayAdapter?.getItem(location) as BluetoothDevice?

        if (device != null) {
            if (mScanButton != null) {
                mScanButton?.isEnabled = false
            }

            val address = device.address

            val conn = BluetoothConnection(getContentView()!!.context)
            // Connection is started on the UI thread. Only the waiting for isConnected happens on
            // the worker thread below.
            conn.connect(address!!)

            Thread {
                try {
                    // The counter holds half-second steps, since each pass sleeps 500 ms, and the
                    // pre-decrement ends the loop one step early. With a DefaultConnectTimeout of 10,
                    // timeout starts at 20 and the loop sleeps at most 19 times, about 9.5 s. The
                    // sleeps run on a worker thread, so the UI thread keeps running meanwhile.
                    var timeout = PrinterConfiguration.DefaultConnectTimeout * 2

                    // If DefaultConnectTimeout is 0, timeout starts at 0, the pre-decrement makes
                    // it -1, and the loop never sleeps.
                    while (!conn.isConnected && --timeout > 0) {
                        Thread.sleep(500)
                    }

                    // The connection is closed as soon as it is seen open. A connection that never
                    // opens within the wait is left to the connection object.
                    if (conn.isConnected) {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // Exceptions are shown through ExceptionHandler on the UI thread, because the
                    // handler may touch views.
                    runOnUiThread { ExceptionHandler.handleException(e) }
                } finally {
                    // try again button back
                    runOnUiThread {
                        if (mScanButton != null) {
                            mScanButton?.isEnabled = true
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Unlike handleNewDeviceClicked, this path returns a result and finishes the activity.
     */
    private fun handlePairedDeviceClicked(location: Int) {
        // Cancel discovery because it's costly and we're about to
        // connect
        if (mBtAdapter != null) {
            // Called without checking isDiscovering, which matters little because finish cancels
            // discovery again.
            mBtAdapter!!.cancelDiscovery()
        }

        // The placeholder row yields null here, so clicking it does nothing.
        val device: BluetoothDevice? = mPairedDevicesArrayAdapter?.getItem(location) as BluetoothDevice?

        if (device != null) {
            // Get the device MAC address
            val address = device.address

            // Bluetooth is turned off, then back on, on a worker thread so the UI thread is not
            // blocked, with a one-second pause after each step (and enable only once the adapter
            // is no longer turning off) before the address is returned. If the sleep is
            // interrupted the exception is handled and the result is still set below.
            Thread {
                try {
                    // Restart bluetooth
                    if (mBtAdapter != null) {
                        if (mBtAdapter!!.isEnabled) {
                            mBtAdapter!!.disable()
                        }
                    }

                    Thread.sleep(1000)
                    while (mBtAdapter?.state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Thread.sleep(100)
                    }
                    mBtAdapter?.enable()
                    Thread.sleep(1000)
                } catch (ex: InterruptedException) {
                    runOnUiThread { ExceptionHandler.handleException(ex) }
                }

                // Posted to the UI thread because setResult and finish must run there. finish then
                // cancels discovery and unregisters the receiver.
                runOnUiThread {
                    // Create the result Intent and include the MAC address
                    val intent = Intent()
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address)
                    // Set result and finish this Activity
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }.start()
        }
    }

    /**
     * Handles broadcasts for discovered devices and changes the title
     * when discovery is finished
     */
    private fun handleOnReceive(intent: Intent) {
        // Both broadcast actions are handled on the main thread, which is the default for
        // receivers registered without a handler.
        val action = intent.action

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND == action) {
            // Get the BluetoothDevice object from the Intent
            val device = intent
                .getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice?

            if (device != null) {
                // If it's already paired, skip it, because it's been
                // listed already
                if (mAddToAdapter) {
                    // contains relies on BluetoothDevice equality, which compares addresses, so a
                    // device reported repeatedly in one scan appears once. Bonded devices are
                    // already shown in the upper list.
                    if (device.bondState != BluetoothDevice.BOND_BONDED && !mListNewDevice.contains(device)) {
                        mListNewDevice.add(device)
                    }
                }
            }

            // When discovery is finished, change the View title
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
            // Restores the idle state that doDiscovery changed: title, progress indicator, menu
            // and button.
            setSupportProgressBarIndeterminateVisibility(false)
            setWindowTitle(CHOOSE_DEVICE_TITLE)
            mHideMenu = false
            // Cleared before the check below, so the finish broadcast never triggers a refresh and
            // late ACTION_FOUND broadcasts are ignored.
            mAddToAdapter = false

            if (mScanButton != null) {
                mScanButton?.isEnabled = true
            }
        }

        // The discovered list is refreshed after each accepted broadcast, but only once it holds
        // at least one device, so the adapter is not created for an empty scan.
        if (mAddToAdapter) {
            if (mListNewDevice.size > 0) {
                setNewDeviceAdapter()
            }
        }
    }

    /**
     * Holds the screen's texts, sizes, colours and request codes, plus the public result extra
     * key.
     */
    companion object {
        private val TITLE_TEXT: CharSequence = "Parowanie urządzenia"
        private const val CHOOSE_DEVICE_TITLE = "Wybierz urządzenie"
        private const val SEARCH_DEVICE_TITLE = "Wyszukiwanie urządzeń ..."
        private val MENU_LABEL_DISCOVERABLE: CharSequence =
            "Widoczność"
        private val MENU_LABEL_SETTINGS: CharSequence =
            "Konfiguracja"

        private val MSG_BLUETOOTH_ON: CharSequence = "Włącz bluetooth!"
        private val MSG_BLUETOOTH_NOT_LIVE: CharSequence =
            "Bluetooth nie został włączony."

        private val SCAN_BUTTON_TEXT: CharSequence = "Wyszukaj urządzenia"
        private val PAIRED_DEVICE_TEXT: CharSequence = "Połączone urządzenia"

        // Return Intent extra
        @JvmField
        var EXTRA_DEVICE_ADDRESS: String = "device_address"

        // Intent request codes
        private const val REQUEST_ENABLE_BT = 2

        /**
         * Number of timer ticks between bonded-list reloads, as traced at mTimerUpdateTask.
         */
        private const val SECONDS_BETWEEN_REFRESH = 1
        private const val TEXT_SIZE = 14f
        private val OTHER_DEVICE_TEXT: CharSequence = "Dostępne urządzenia"
        private const val CONTEXT_MENU_ITEM_TEXT_SIZE = 24f
        private val UNPAIRED_TEXT: CharSequence = "Anuluj powiązanie"
        /**
         * Used for the root layout and both list views, including their cache colour hint, so
         * scrolling draws on the same background.
         */
        private const val BACKGROUND_COLOR = Color.WHITE
    }
}
