/*
 * Sends the checked documents by mail as an AsyncTask. It runs the same per-document loop and
 * reports the same Start, Progress and Success or Error messages as ExecMailSenderTask. setHandler
 * and setListCheckedDocuments must be called before execute(), since both are dereferenced with !!
 * in doInBackground. An AsyncTask instance can be executed only once, so each run needs a new
 * instance, and errorCount therefore starts at 1 for every run.
 */
package pl.zallatia.android.wapromobile.utils.Mail

import ZallaTia.Common.Exception.ExceptionHandler
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import pl.zallatia.android.wapromobile.utils.HandlerMessage
import java.io.UnsupportedEncodingException
import javax.mail.MessagingException

class MailSenderTask : AsyncTask<Void, Void, Void>() {

    companion object {

        /**
         * Separates the general error text from the exception detail by a blank line.
         */
        private const val errorExtension = "\n\nSzczegóły błędu:\n "

        const val MsgStartSending = "Rozpoczęcie wysyłania."
        /**
         * Filled with the 1-based position and the total, e.g. "Dokument 3 z 4".
         */
        const val MsgSendingProgress = "Dokument %s z %s"
        const val MsgSendingSuccess = "Wysyłanie zakończone powodzeniem."
        const val MsgCannotSending = "Nie udało się wysłać dokumentu. Sprawdź konfigurację poczty."
        const val MsgCannotSendingShort = "Wystąpił błąd podczas wysyłania dokumentu %s."

    }

    private var _handler: Handler? = null
    private var _listCheckedDocuments: List<DocumentCube>? = null
    protected val _mailManager = MailSenderManager()

    /**
     * Numbers the error entries; it is incremented once per failed document.
     */
    private var errorCount = 1

    override fun doInBackground(vararg params: Void): Void? {
        try {
            sendMessage(HandlerMessage.Start, MsgStartSending)

            var success = true
            var errorMsg = ""
            var currentItem = 0

            // The list is read on the worker thread, so the caller should not change it while the
            // task runs.
            for (item in _listCheckedDocuments!!) {
                sendMessage(HandlerMessage.Progress, String.format(MsgSendingProgress, (++currentItem).toString(), _listCheckedDocuments!!.size))

                try {
                    val attachments = ArrayList<String>().also {
                        // A null file path is passed as an empty string, so the list always holds
                        // exactly one entry.
                        it.add(if (item.filePathWithExtension != null) item.filePathWithExtension.toString() else "")
                    }

                    // Null addresses become an empty array and a null number becomes an empty
                    // subject; a false return counts as a failure.
                    if (!_mailManager.SendMail(if (item.mails != null) item.mails!! else arrayOf(), if (item.number != null) item.number!! else "", attachments)) {
                        success = false
                        errorMsg = addMsgError(errorMsg, MsgCannotSending)
                    }
                } catch (e: UnsupportedEncodingException) {
                    success = false
                    errorMsg = addMsgError(errorMsg, MsgCannotSending + errorExtension + e)
                } catch (e: MessagingException) {
                    success = false
                    // Shows the document number and the nested exception's message, which prints
                    // as "null" when no nested exception is present.
                    errorMsg = addMsgError(errorMsg, String.format(MsgCannotSendingShort, if (item.number != null) item.number!! else "") + errorExtension + e.nextException?.message)
                } catch (e: Exception) {
                    success = false
                    // Other exceptions get the generic configuration message without any detail.
                    errorMsg = addMsgError(errorMsg, MsgCannotSending)
                }
            }

            if (success) {
                sendMessage(HandlerMessage.Success, MsgSendingSuccess)
            }
            else {
                sendMessage(HandlerMessage.Error, errorMsg)
            }
        }
        catch (e: Exception) {
            // A null handler or list ends up here, and the UI then gets no final message.
            ExceptionHandler.handleException(e)
        }
        finally {
            // The temporary mail files are removed whatever the outcome.
            MailSenderManager.deleteMailTemp()
        }

        // The task produces no result; all output goes through the Handler.
        return null
    }

    private fun addMsgError(errorMsg: String, addMsg: String): String {
        var result = errorMsg

        // For example, with errorCount 2 and an existing entry, this appends "2: text\n\n" after
        // it.
        result += "$errorCount: $addMsg\n\n"
        errorCount++

        return result
    }

    private fun sendMessage(what: HandlerMessage, messageText: String) {
        val message = this._handler!!.obtainMessage(what.value)
        val bundle = Bundle()
        bundle.putString("TEXT", messageText)
        message.data = bundle
        // The message carries the text in a Bundle under "TEXT" and is delivered on the handler's
        // thread.
        this._handler!!.sendMessage(message)
    }

    fun setListCheckedDocuments(listCheckedDocuments: List<DocumentCube>) {
        _listCheckedDocuments = listCheckedDocuments
    }

    fun getHandler(): Handler? {
        return _handler
    }

    fun setHandler(mailHd: Handler) {
        _handler = mailHd
    }
}
