/*
 * Opens the user's mail app with the recipients, subject, body and file attachments filled in. The
 * setters fill optional fields, and send() turns them into one ACTION_SEND_MULTIPLE intent.
 * Attachment paths become FileProvider content URIs with read permission granted to the receiving
 * app. The intent is started from the supplied context, or from the application context with
 * NEW_TASK when none was given. If no mail app exists, a toast is shown; any other exception goes
 * to ExceptionHandler.
 */
package pl.zallatia.android.wapromobile.utils.manager

import ZallaTia.Common.Exception.ExceptionHandler

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.utils.Mail.MailExtractor

class EmailManager {
    /**
     * The recipient list is taken from this text by MailExtractor.extractMails2 when send() builds
     * the intent.
     */
    private var _address: String
    private var _subject: String? = null
    private var _text: String? = null
    private var _attachments: List<String>? = null
    private val NoEmailErrorText = "Brak aplikacji do obsługi poczty eMail."
    private var _context: Context? = null

    constructor(context: Context, address: String) {
        _context = context
        _address = address
    }

    constructor(address: String) {
        _address = address
    }

    fun setEmailAddress(address: String) {
        _address = address
    }
    fun setEmailSubject(subject: String) {
        _subject = subject
    }
    fun setEmailText(text: String) {
        _text = text
    }
    fun setAttachments(attachments: List<String>) {
        _attachments = attachments
    }

    fun send() {
        try {
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, MailExtractor.extractMails2(_address))
            _subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            _text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
            // The attachment block runs only after setAttachments has been called; an empty list
            // yields an empty stream extra and no clip data.
            _attachments?.let {
                val uris = getUriList()
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                if (uris.isNotEmpty()) {
                    // The first URI creates the ClipData and the rest are added to it, so the read
                    // grant covers every attachment.
                    val clipData = ClipData.newRawUri("", uris[0])
                    for (i in 1 until uris.size) {
                        clipData.addItem(ClipData.Item(uris[i]))
                    }
                    intent.clipData = clipData
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            if (_context != null) {
                _context!!.startActivity(intent)
            } else {
                // Starting from the application context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Application.getInstance().application.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(Application.getInstance().application.baseContext, NoEmailErrorText, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Builds content URIs from the file paths using the authority "<package>.provider". A path
     * outside the provider's configured roots makes getUriForFile throw, and send()'s generic
     * handler catches it.
     */
    private fun getUriList(): ArrayList<Uri> {
        val uriList = ArrayList<Uri>()
        for (filePath in _attachments!!) {
            val file = File(filePath)
            val uri = if (_context != null) {
                val authority = _context!!.applicationContext.packageName + ".provider"
                FileProvider.getUriForFile(_context!!, authority, file)
            } else {
                // Without a context the application context is used for FileProvider.
                val appContext = Application.getInstance().application
                FileProvider.getUriForFile(appContext, appContext.packageName + ".provider", file)
            }
            uriList.add(uri)
        }
        return uriList
    }
}
