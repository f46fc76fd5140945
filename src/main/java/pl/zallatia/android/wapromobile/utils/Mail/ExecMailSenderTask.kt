/*
 * Sends each checked document by mail on one background thread and reports back to the caller
 * through a Handler. The caller must call setHandler and setListCheckedDocuments before execute(),
 * because both are dereferenced with !! on the worker thread. For each document,
 * MailSenderManager.SendMail gets the document's addresses, its number as the subject and its file
 * path as the only attachment. A false return or a caught exception marks the run as failed and
 * adds a numbered entry to the error text. When the loop ends, the Handler gets either a Success
 * message or an Error message with that text, and the temporary mail files are always deleted.
 */
package pl.zallatia.android.wapromobile.utils.Mail

import ZallaTia.Common.Exception.ExceptionHandler
import android.os.Bundle
import android.os.Handler
import pl.zallatia.android.wapromobile.utils.HandlerMessage
import java.io.UnsupportedEncodingException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.mail.MessagingException

class ExecMailSenderTask {
    companion object {

        /**
         * Placed between the general error text and the exception detail, so the detail appears
         * two lines below.
         */
        private const val errorExtension = "\n\nSzczegóły błędu:\n "

        const val MsgStartSending = "Rozpoczęcie wysyłania."
        /**
         * Filled with the 1-based position and the list size, e.g. the second of five documents
         * gives "Dokument 2 z 5".
         */
        const val MsgSendingProgress = "Dokument %s z %s"
        const val MsgSendingSuccess = "Wysyłanie zakończone powodzeniem."
        const val MsgCannotSending = "Nie udało się wysłać dokumentu. Sprawdź konfigurację poczty."
        const val MsgCannotSendingShort = "Wystąpił błąd podczas wysyłania dokumentu %s."

    }

    /**
     * A single-thread executor runs repeated execute() calls one after another, never in parallel,
     * so they do not overlap on _mailManager and errorCount.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    private var _handler: Handler? = null
    private var _listCheckedDocuments: List<DocumentCube>? = null
    protected val _mailManager = MailSenderManager()

    /**
     * Numbers the error entries from 1 and is never reset, so a second run on the same instance
     * continues the count.
     */
    private var errorCount = 1

    fun execute() {
        // Returns at once; all failures are handled inside doInBackground on the worker thread.
        executorService.submit(Runnable { doInBackground() })
    }

    private fun doInBackground() {
        try {
            sendMessage(HandlerMessage.Start, MsgStartSending)

            var success = true
            var errorMsg = ""
            var currentItem = 0

            for (item in _listCheckedDocuments!!) {
                // The pre-increment makes the first progress message show 1 rather than 0.
                sendMessage(HandlerMessage.Progress, String.format(MsgSendingProgress, (++currentItem).toString(), _listCheckedDocuments!!.size))

                try {
                    val attachments = ArrayList<String>().also {
                        // Exactly one attachment is always passed; a null path becomes an empty
                        // string.
                        it.add(if (item.filePathWithExtension != null) item.filePathWithExtension.toString() else "")
                    }

                    // A null address list becomes an empty array and a null number becomes an
                    // empty subject; a false return is a failure without an exception.
                    if (!_mailManager.SendMail(if (item.mails != null) item.mails!! else arrayOf(), if (item.number != null) item.number!! else "", attachments)) {
                        success = false
                        errorMsg = addMsgError(errorMsg, MsgCannotSending)
                    }
                } catch (e: UnsupportedEncodingException) {
                    success = false
                    errorMsg = addMsgError(errorMsg, MsgCannotSending + errorExtension + e)
                } catch (e: MessagingException) {
                    success = false
                    // Names the document number and appends the nested exception's message, which
                    // prints as "null" when there is none.
                    errorMsg = addMsgError(errorMsg, String.format(MsgCannotSendingShort, if (item.number != null) item.number!! else "") + errorExtension + e.nextException?.message)
                } catch (e: Exception) {
                    success = false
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
            // Reached when the handler or list is null; no Success or Error message is sent in
            // that case.
            ExceptionHandler.handleException(e)
        }
        finally {
            // Runs after success, error or an outer exception alike.
            MailSenderManager.deleteMailTemp()
        }
    }

    private fun addMsgError(errorMsg: String, addMsg: String): String {
        var result = errorMsg

        // For example, starting from "" with errorCount 1 gives "1: text\n\n"; the next entry
        // appends "2: ...".
        result += "$errorCount: $addMsg\n\n"
        errorCount++

        return result
    }

    private fun sendMessage(what: HandlerMessage, messageText: String) {
        val message = this._handler!!.obtainMessage(what.value)
        val bundle = Bundle()
        // Receivers read the text under the key "TEXT"; the message's what field carries the
        // HandlerMessage value.
        bundle.putString("TEXT", messageText)
        message.data = bundle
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
