/*
 * Receives barcode scan broadcasts, reads the scanned text from the intent extra named by
 * setExtraString, and hands it to the listener. For the Gen2Wave RP reader the text is stripped
 * first.
 */
package pl.zallatia.android.wapromobile.barcodescanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import pl.zallatia.android.wapromobile.Application

class BarcodeBroadcastReceiver(private val onBarcodeScannedListener: OnBarcodeScannedListener) : BroadcastReceiver() {
    /**
     * Read once at construction, so a reader changed in settings later is not seen by this
     * receiver instance.
     */
    private val pref: BarcodeScannerConfiguration

    init {
        pref = BarcodeScannerConfiguration(Application.instance.application.applicationContext)
    }

    fun setExtraString(extraString: String?) {
        mExtraString = extraString
    }

    override fun onReceive(context: Context, intent: Intent) {
        var result = ""
        val useReader = pref.UseReader
        if (useReader != null && useReader == BarcodeScannerConfiguration.BARCODESCANNER_G2W_RP1600) {
            // Strip everything outside printable ASCII
            result =
                intent.getStringExtra(mExtraString)?.replace("[^\\x20-\\x7e]".toRegex(), "") ?: ""
        } else {
            result = intent.getStringExtra(mExtraString) ?: ""
        }
        onBarcodeScannedListener.onBarcodeScanned(result);
    }

    companion object {
        /**
         * Held in the companion object, so one value is shared by every receiver instance and the
         * last setExtraString call wins.
         */
        private var mExtraString: String? = null
    }
}
