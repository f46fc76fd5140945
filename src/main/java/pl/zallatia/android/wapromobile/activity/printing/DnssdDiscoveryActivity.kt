/*
 * Lets the user pick a printer found on the local Wi-Fi by DNS-SD browsing and returns its IP
 * address to the caller as the "PrinterIp" extra with RESULT_OK. On create, and on each scan
 * click, createWifiConnectionAndStartDiscovery checks the Wi-Fi state. It can try turning Wi-Fi on
 * or joining a configured network, rerunning itself after each try, and falls back to the system
 * Wi-Fi settings. Discovery starts after a 500 ms delay, holds a multicast lock, and creates JmDNS
 * on a single background executor. Resolved services are added to the list on the UI thread. A 60
 * second timer, onPause or a failed create calls stopDiscovery, which queues the JmDNS close
 * behind the create on that same executor.
 */
package pl.zallatia.android.wapromobile.activity.printing

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.Settings
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.Executors

import javax.jmdns.JmDNS

import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.adapter.WifiDeviceListAdapter
import pl.zallatia.android.wapromobile.domain.model.WifiDevice
import pl.zallatia.android.wapromobile.domain.model.WifiDevicesListManager
import pl.zallatia.android.wapromobile.domain.model.WifiDiscoveryServiceListener
import pl.zallatia.android.wapromobile.utils.connection.ExecWifiNetworkConnectionTask
import pl.zallatia.android.wapromobile.utils.connection.ExecWifiTurnOnTask
import pl.zallatia.android.wapromobile.utils.connection.WifiWorkTask

@Suppress("NAME_SHADOWING", "DEPRECATION")
class DnssdDiscoveryActivity : BaseActivity() {
    var deviceNo: Int = 0

    private var jmdns: JmDNS? = null
    private var servicePdl: WifiDiscoveryServiceListener? = null
    private var mWifiManager: WifiManager? = null
    private var mWifiDevicesListView: ListView? = null
    private var mScanButton: Button? = null
    private var mWifiDevicesLabel: Label? = null
    private var mAdapter: WifiDeviceListAdapter? = null
    /**
     * Built while the activity is constructed, so it runs the delayed start on the main thread.
     */
    private var mHandler = Handler()
    private var mWifiDevicesListManager: WifiDevicesListManager? = null

    /**
     * True from the moment a start is scheduled until stopDiscovery; the scan button ignores
     * clicks while it is set.
     */
    private var mDiscoveryStarted:Boolean = false
    /**
     * Stays true when onPause removes a queued start before it ran, so onResume schedules it
     * again.
     */
    private var mStartPending = false
    /**
     * Set once the turn-on task finishes, so the Wi-Fi check chain does not pick that step a
     * second time; a scan click clears it.
     */
    private var mTriedToEnableWifi = false
    /**
     * Same guard for the attempt to join a configured network.
     */
    private var mTriedToConnectWifiNetwork = false
    /**
     * Carries only the stop timer, so removing it never touches the delayed start on mHandler.
     */
    private var mTimerStopDiscoverHandler: Handler? = null

    /**
     * Lets the Wi-Fi interface deliver the multicast mDNS replies; it is held from startDiscovery
     * until stopDiscovery releases it.
     */
    private var mLock: WifiManager.MulticastLock? = null

    /**
     * Resolution callbacks go through addDevice, which posts to the UI thread, so the adapter is
     * only changed there.
     */
    private val mServiceResolvedListener = object : WifiDiscoveryServiceListener.ServiceResolvedListener{
        override fun onResolved(device: WifiDevice) {
            addDevice(device)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("WIFI-DISCOVERY", "onCreate")
        super.onCreate(savedInstanceState)
        mWifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        mWifiDevicesListManager = WifiDevicesListManager()
        mAdapter = WifiDeviceListAdapter(this, mWifiDevicesListManager!!)
        mTimerStopDiscoverHandler = Handler()
        createView()

        // startDiscovery and stopDiscovery run JmDNS network I/O on DISCOVERY_EXECUTOR, off the
        // main thread. This policy only relaxes StrictMode's checks of the main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // Runs the Wi-Fi check chain at once, so a scan begins without a click.
        createWifiConnectionAndStartDiscovery()
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Sets mDiscoveryStarted before the delay so a scan click cannot queue a second start.
     * Removing the task first means repeated calls leave one pending start, which runs 500 ms
     * after the last call.
     */
    private fun startDiscoveryDelayed(){
        mDiscoveryStarted = true
        mStartPending = true
        mHandler.removeCallbacks(mStartDiscoveryTask)
        mHandler.postDelayed(mStartDiscoveryTask, 500)
    }

    private val mStartDiscoveryTask = Runnable {
        mStartPending = false
        startDiscovery()
    }

    private fun startDiscovery() {
        Log.d("WIFI-DISCOVERY", "startDiscovery")
        // Drops devices left over from the previous scan.
        mAdapter?.clear()
        mScanButton?.isEnabled = false
        val dhcpInfo = mWifiManager?.dhcpInfo
        // Local Wi-Fi address of this device, formatted as a dotted quad
        val ipAddress = dhcpInfo?.let{wifiInfo ->
            val address = wifiInfo.ipAddress
            val quads: ByteArray? = ByteArray(4)
            for (k in 0..3) {
                quads?.set(k, (address shr k * 8 and 0xFF).toByte())
            }
            String.format("%d.%d.%d.%d", quads!![0].toInt() and 0xff, quads[1].toInt() and 0xff, quads[2].toInt() and 0xff, quads[3].toInt() and 0xff)
        }

        Log.d("IP", ipAddress ?: "")

        // Reference counted, so each acquire needs one release; stopDiscovery releases it once and
        // drops the reference.
        mLock = mWifiManager?.createMulticastLock("WfMagMobile2Lock")
        mLock?.setReferenceCounted(true)
        mLock?.acquire()

        // JmDNS (network I/O) is created on DISCOVERY_EXECUTOR, in order with its close in
        // stopDiscovery; a failure is reported back on the UI thread.
        DISCOVERY_EXECUTOR.execute {
            try{
                jmdns = JmDNS.create(InetAddress.getByName(ipAddress))
                servicePdl = WifiDiscoveryServiceListener(mServiceResolvedListener)
                jmdns?.addServiceListener(PDL_DATASTREAM_TYPE, servicePdl)
            }
            catch (e: IOException){
                e.printStackTrace()
                runOnUiThread {
                    // This block runs on the UI thread only after startDiscovery has returned, so
                    // the stop timer posted below is already queued and gets removed here.
                    mTimerStopDiscoverHandler?.removeCallbacks(mTimerStopDiscoverTask)
                    stopDiscovery()
                    ExceptionHandler.handleException(e)
                }
            }
        }

        setProgressBarIndeterminateVisibility(true)
        setTitle("Wyszukiwanie urządzeń ...")

        // DISCOVER_TIME is 60 000 ms, so a scan ends on its own after one minute.
        mTimerStopDiscoverHandler?.postDelayed(mTimerStopDiscoverTask, DISCOVER_TIME)
    }

    override fun onResume() {
        super.onResume()
        // Restarts only a start that onPause cancelled before it ran, not a scan that was already
        // running.
        if (mStartPending)
            startDiscoveryDelayed()
    }

    override fun onPause() {
        Log.d("WIFI-DISCOVERY", "onPause")
        // Cancels the pending start and the stop timer before stopping, so neither can fire while
        // the activity is paused.
        mHandler.removeCallbacks(mStartDiscoveryTask)
        if (mTimerStopDiscoverHandler != null)
            mTimerStopDiscoverHandler!!.removeCallbacks(mTimerStopDiscoverTask)

        stopDiscovery()
        super.onPause()
    }

    override fun onStop() {
        Log.d("WIFI-DISCOVERY", "onStop")
        super.onStop()
    }

    private fun stopDiscovery() {
        Log.d("WIFI-DISCOVERY", "stopDiscovery")

        // When discovery never started or was already stopped, this block is skipped. It runs on
        // DISCOVERY_EXECUTOR, after the create queued by startDiscovery.
        DISCOVERY_EXECUTOR.execute {
            jmdns?.let {
                if(servicePdl != null){
                    // Removing the listener before close stops further resolution callbacks from
                    // this instance.
                    jmdns?.removeServiceListener(PDL_DATASTREAM_TYPE, servicePdl)
                    servicePdl = null
                }
                try {
                    jmdns?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Cleared so a later stopDiscovery block finds nothing to close.
                jmdns = null
            }
        }

        // The isHeld check skips the release when the lock was never acquired.
        if ((mLock != null) && (mLock!!.isHeld))
        {
            mLock?.release()
            mLock = null
        }

        // Returns the window to the choosing state and re-enables the scan button for a new scan.
        setProgressBarIndeterminateVisibility(false)
        setTitle(CHOOSE_DEVICE_TITLE)
        mScanButton?.isEnabled = true

        mDiscoveryStarted = false
    }

    private fun createView() {
        setWindowTitle("Wyszukiwanie urządzeń Wi-Fi")
        // Cancelled is the default result; only a click on a list item replaces it with RESULT_OK.
        setResult(RESULT_CANCELED)

        val root = LinearLayout(this)
        root.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(BACKGROUND_COLOR)

        val mainPanel = Panel(this)
        mainPanel.orientation = LinearLayout.VERTICAL
        mainPanel.setPadding(DisplayMeasure.getInstance().scalePixelLength(4), DisplayMeasure.getInstance().scalePixelLength(4), DisplayMeasure.getInstance().scalePixelLength(4), DisplayMeasure.getInstance().scalePixelLength(5))
        mainPanel.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        mScanButton = Button(this)
        mScanButton?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        mScanButton?.setOnClickListener(mOnSearchClickListener)
        mScanButton?.text = SCAN_BUTTON_TEXT

        val panelButton = Panel(this)
        panelButton.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        panelButton.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(5), 0, 0)
        panelButton.addView(mScanButton)

        mWifiDevicesLabel = Label(this)
        mWifiDevicesLabel?.setBackgroundColor(LABEL_BACKGROUND_COLOR)
        mWifiDevicesLabel?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        mWifiDevicesLabel?.setPadding(DisplayMeasure.getInstance().scalePixelLength(5), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(2), DisplayMeasure.getInstance().scalePixelLength(5))
        mWifiDevicesLabel?.setTextSize(TEXT_SIZE)
        val otherDeviceSpan = SpannableString(OTHER_DEVICE_TEXT)
        otherDeviceSpan.setSpan(StyleSpan(Typeface.BOLD), 0, otherDeviceSpan.length, 0)
        mWifiDevicesLabel?.text = otherDeviceSpan
        mWifiDevicesLabel?.setTextColor(ColorManager.ColorPrimaryDark)
        mWifiDevicesLabel?.ellipsize = TextUtils.TruncateAt.END

        mWifiDevicesListView = ListView(this)
        // Weight 1 lets the list fill the height left under the label.
        mWifiDevicesListView?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        mWifiDevicesListView?.onItemClickListener = mWifiDeviceClickListener
        mWifiDevicesListView?.setBackgroundColor(BACKGROUND_COLOR);
        mWifiDevicesListView?.cacheColorHint = BACKGROUND_COLOR;
        mWifiDevicesListView?.adapter = mAdapter

        mainPanel.addView(mWifiDevicesLabel)
        mainPanel.addView(mWifiDevicesListView)

        root.addView(panelButton)
        root.addView(mainPanel)

        setContentView(root)
    }

    private val mOnSearchClickListener = View.OnClickListener {
        if(mDiscoveryStarted == false){
            // Clearing both guards lets a fresh scan try turning on Wi-Fi and joining a network
            // again.
            mTriedToEnableWifi = false
            mTriedToConnectWifiNetwork = false
            createWifiConnectionAndStartDiscovery()
        }
    }

    private val mWifiDeviceClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val device = mAdapter?.getItem(position) as WifiDevice?
                if(device != null) {
                    val resultData = Intent()
                    // The caller reads the chosen device's IP under this key.
                    resultData.putExtra("PrinterIp", device.ip)
                    setResult(Activity.RESULT_OK, resultData)
                    finish()
                }
            }

    private val mTimerStopDiscoverTask = Runnable {
        stopDiscovery()
    }

    private fun addDevice(device: WifiDevice){
        // Resolution can be reported off the main thread, so the adapter change is posted to the
        // UI thread.
        runOnUiThread{
            mAdapter?.addDevice(device)
        }
    }

    /**
     * Chooses one step in order: start when already connected (network id not -1, supplicant
     * COMPLETED); turn Wi-Fi on if off and not yet tried; join a configured network if none was
     * tried; start if now connected; otherwise open Wi-Fi settings. Example: Wi-Fi off with one
     * saved network and no connection reached. The first call turns Wi-Fi on and the second tries
     * the network. The third has both guards set, fails the connected check and opens settings.
     */
    private fun createWifiConnectionAndStartDiscovery() {
        Log.d("DNSSD", "createWifiConnectionAndStartDiscovery")
        val wifiEnabled:Boolean = mWifiManager?.isWifiEnabled ?: false
        val info = mWifiManager?.connectionInfo

        if (wifiEnabled && info != null && info.networkId != -1
                && info.supplicantState == SupplicantState.COMPLETED) {
            startDiscoveryDelayed()
            return

        } else if (mWifiManager != null && !mWifiManager!!.isWifiEnabled && !mTriedToEnableWifi) {
            turnOnWifi()
            return

        }
        val connection = mWifiManager?.connectionInfo
        val networks = mWifiManager?.configuredNetworks
        // Zero when configuredNetworks is null, which skips the join attempt.
        val countNetwork = networks?.let { it.size } ?: 0
        if (mWifiManager != null
                && mWifiManager!!.isWifiEnabled
                && countNetwork > 0
                && !mTriedToConnectWifiNetwork
           ) {
                turnOnWifiNetwork()
                return
        }
        if (mWifiManager != null
                && mWifiManager!!.isWifiEnabled
                && (connection == null || connection.networkId != -1)
                && connection?.supplicantState == SupplicantState.COMPLETED) {
            startDiscoveryDelayed()
            return
        }
        showWifiSettings()
    }
    /**
     * doAfter sets the guard before rerunning the chain, so the next pass moves on to a later
     * step.
     */
    private fun turnOnWifi() {
        Log.d("DNSSD", "turnOnWifi")

        val workTask = object : WifiWorkTask() {
            override fun doBefore() {}

            override fun doAfter() {
                mTriedToEnableWifi = true
                createWifiConnectionAndStartDiscovery()
            }
        }

        mWifiManager?.let {
            ExecWifiTurnOnTask(this, workTask,
                    it, "", "Trwa włączanie Wi-Fi...").execute()
        }
    }

    /**
     * The same pattern: after the join task, the guard blocks this step on the rerun.
     */
    private fun turnOnWifiNetwork() {
        Log.d("DNSSD", "turnOnWifiNetwork")

        val workTask = object : WifiWorkTask() {
            override fun doBefore() {}

            override fun doAfter() {
                mTriedToConnectWifiNetwork = true
                createWifiConnectionAndStartDiscovery()
            }
        }

        mWifiManager?.let {
            ExecWifiNetworkConnectionTask(this, workTask,
                    it, "", "Trwa łączenie z siecią Wi-Fi...").execute()
        }
    }

    /**
     * Last step of the chain; a missing settings screen is passed to ExceptionHandler rather than
     * thrown.
     */
    private fun showWifiSettings() {
        Log.d("DNSSD", "showWifiSettings")
        try {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (exception: ActivityNotFoundException) {
            ExceptionHandler.handleException(exception)
        }
    }

    companion object {
        const val DNSSD_DISCOVERY_CODE = 123
        /**
         * One thread for all JmDNS network I/O, so a create and its close run in order and never
         * on the main thread.
         */
        private val DISCOVERY_EXECUTOR = Executors.newSingleThreadExecutor()
        /**
         * DNS-SD service type browsed for raw-data printers on the local domain.
         */
        private const val PDL_DATASTREAM_TYPE = "_pdl-datastream._tcp.local."

        private const val TITLE_TEXT = "Wyszukiwanie urządzeń Wi-Fi"

        private const val SEARCH_DEVICE_TITLE = "Wyszukiwanie urządzeń ..."
        private const val CHOOSE_DEVICE_TITLE = "Wybierz urządzenie"

        /**
         * 60 × 1000 ms, one minute of browsing per scan.
         */
        private const val DISCOVER_TIME: Long = 60 * 1000
        private const val SCAN_BUTTON_TEXT = "Wyszukaj urządzenia"

        private const val OTHER_DEVICE_TEXT = "Dostępne urządzenia"
        private val LABEL_BACKGROUND_COLOR = ColorManager.BackgroundHeaderColor
        private val BACKGROUND_COLOR = Color.WHITE
        private val TEXT_SIZE = 14.0f
    }


}
