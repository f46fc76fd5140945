/*
 * Shows a web print dialog in a WebView and hands it the document to print. onCreate reads the
 * document bytes, title and type from data the application holds for the printer-options window.
 * When that data is absent, it reads them from the bundle that onSaveInstanceState writes. It then
 * loads the dialog page with JavaScript enabled and exposes a bridge object to the page. When the
 * page finishes loading, the web client calls the bridge getters from inside the page and listens
 * for a close message, which finishes the activity. Links to the scanner host start an external QR
 * scan, and the scanned URL is loaded only if isWebUrl accepts it.
 */
package pl.zallatia.android.wapromobile.activity.printing

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

class CloudPrintActivity : BaseActivity() {
    private lateinit var dialogWebView: WebView
    /**
     * Holds the document bytes; it stays null when neither source supplied a file, and the bridge
     * then serves empty content.
     */
    private var outputStream: ByteArrayOutputStream? = null
    private var title = ""
    private var type = ""

    @JavascriptInterface
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setWindowTitle(TITLELABEL.toString())
        setContentView(R.layout.cloud_print_dialog)

        dialogWebView = findViewById(R.id.webview)
        // Container data wins over the saved bundle, because the bundle is read only when the
        // application holds nothing for this window.
        val containerData = (application as WaproMobileApplication).getContainerData(
                WindowType.PrinterOptions.value) as EntityData?
        if (containerData != null) {
            val parameterEntity = Entity(EntityType.Parameter.value)
            try {
                // FileToPrint is read only when the collection has it, and a missing title or type
                // becomes an empty string. A LibraryException from any lookup goes to the handler,
                // and the fields not yet read keep their defaults.
                if (containerData.isEntityValueFromDataCollection("FileToPrint", parameterEntity)) {
                    outputStream = containerData.getValue(parameterEntity, "FileToPrint") as ByteArrayOutputStream?
                }
                title = containerData.getValue(parameterEntity, "Title") as String? ?: ""
                type = containerData.getValue(parameterEntity, "Type") as String? ?: ""
            } catch (e: LibraryException) {
                ExceptionHandler.handleException(e)
            }
        } else if (icicle != null) {
            title = icicle.getString(KEY_TITLE) ?: ""
            type = icicle.getString(KEY_TYPE) ?: ""
            val byteArray = icicle.getByteArray(KEY_FILE)
            if (byteArray != null) {
                // The saved bytes are wrapped in a stream again, so the rest of the class handles
                // both sources the same way.
                val byteArrayOutputStream = ByteArrayOutputStream()
                byteArrayOutputStream.write(byteArray)
                outputStream = byteArrayOutputStream
            }
        }


        val dialogWebSettings = dialogWebView.settings
        // The javascript: URLs injected in onPageFinished, and the message listener they add, run
        // only with JavaScript enabled.
        dialogWebSettings.javaScriptEnabled = true
        dialogWebView.webViewClient = PrintDialogWebClient()
        // The page reaches the bridge as window.AndroidPrintDialog, which is the name the scripts
        // in onPageFinished call, so JS_INTERFACE must keep this value.
        dialogWebView.addJavascriptInterface(PrintDialogJavaScriptInterface(),
                JS_INTERFACE)

        dialogWebView.loadUrl(PRINT_DIALOG_URL)
    }

    /**
     * Kotlin exposes each property as a getX() method, such as getType or getContent, which are
     * the names the injected script calls.
     */
    inner class PrintDialogJavaScriptInterface {
        val type: String
            @JavascriptInterface
            get() = this@CloudPrintActivity.type
        val title: String
            @JavascriptInterface
            get() = this@CloudPrintActivity.title
        val content: String
            @JavascriptInterface
            get() = Base64.encodeToString(outputStream?.toByteArray() ?: ByteArray(0), Base64.DEFAULT)
        val encoding: String
            @JavascriptInterface
            get() = CONTENT_TRANSFER_ENCODING

        @JavascriptInterface
        fun onPostMessage(message: String) {
            // Only a message that starts with the close prefix ends the activity, and any other
            // message is ignored.
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
                finish()
            }
        }
    }

    private inner class PrintDialogWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView,
                                              url: String): Boolean {
            // A scanner link starts an external QR scan; if no app handles the intent, the link
            // loads in the WebView instead.
            if (url.startsWith(ZXING_URL)) {
                val intentScan = Intent("com.google.zxing.client.android.SCAN")
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE")
                try {
                    startActivityForResult(intentScan, ZXING_SCAN_REQUEST)
                } catch (e: ActivityNotFoundException) {
                    view.loadUrl(url)
                }
            } else {
                view.loadUrl(url)
            }
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The document is injected only into the dialog page itself, so other pages loaded in
            // this view, such as a scanned URL, get nothing.
            if (PRINT_DIALOG_URL == url) {
                // Hand the document to the print dialog and close this screen when the dialog posts its close message
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
                        + "window.AndroidPrintDialog.getType(),"
                        + "window.AndroidPrintDialog.getTitle(),"
                        + "window.AndroidPrintDialog.getContent(),"
                        + "window.AndroidPrintDialog.getEncoding()))")
                view.loadUrl("javascript:window.addEventListener('message',"
                        + "function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only a successful scan with this request code is used, and a scanned text that isWebUrl
        // rejects is dropped.
        if (requestCode == ZXING_SCAN_REQUEST && resultCode == RESULT_OK) {
            val signInCode = intent!!.getStringExtra("SCAN_RESULT")
            if (signInCode != null && isWebUrl(signInCode)) {
                dialogWebView.loadUrl(signInCode)
            }
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(Uri.parse(PRINT_DIALOG_URL).host, ignoreCase = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the three values that onCreate restores when no container data exists; a null
        // stream is not saved, so after restore it is null again.
        outputStream?.let { outState.putByteArray(KEY_FILE, it.toByteArray()) }
        outState.putString(KEY_TITLE, title)
        outState.putString(KEY_TYPE, type)
    }

    companion object {
        private const val KEY_FILE = "fileToPrint"
        private const val KEY_TITLE = "printTitle"
        private const val KEY_TYPE = "printType"
        private const val TITLELABEL = "Google Cloud Print"
        private const val JS_INTERFACE = "AndroidPrintDialog"
        private const val CONTENT_TRANSFER_ENCODING = "base64"
        private const val CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close"
        private const val PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html"
        private const val ZXING_URL = "http://zxing.appspot.com"
        private const val ZXING_SCAN_REQUEST = 65743
    }
}
