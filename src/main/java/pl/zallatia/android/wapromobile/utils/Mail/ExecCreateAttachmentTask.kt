/*
 * Produces the same PDF attachments as the AsyncTask variant, but runs the work on a private
 * single-thread executor. Several execute calls on one instance therefore run one after another,
 * in the order they were submitted. The setters must be called before execute, and the handler
 * must be set, because every outcome is posted to it. Write failures go through the normal result
 * path. Other exceptions go to ExceptionHandler and are reported with the fixed text, and
 * non-Exception throwables are reported before being rethrown.
 */
package pl.zallatia.android.wapromobile.utils.Mail

import ZallaTia.Common.Exception.ExceptionHandler
import android.os.Bundle
import android.os.Handler
import java.io.FileNotFoundException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import pl.zallatia.android.wapromobile.printing.DocumentPrintFactory
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterFactory
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.utils.HandlerMessage

class ExecCreateAttachmentTask() {
    /**
     * One worker thread per instance keeps runs sequential, so two runs never print to the same
     * files at once.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var _listCheckedDocuments: List<DocumentCube>? = null
    private var _printerConfig: PrinterConfiguration? = null
    private var _options: PrintOptionsBase? = null
    private var _handler: Handler? = null

    fun execute() {
        // The returned Future is discarded, so a rethrown throwable ends up captured in it instead
        // of reaching the thread.
        executorService.submit { doInBackground() }
    }

    private fun doInBackground() {
        var message = ""
        var result = true
        try {
            // Without a configuration the loop is skipped, and Success is posted with an empty
            // message.
            if (_printerConfig != null) {
                // Changes the caller's configuration object in place.
                _printerConfig!!.printerType = PrinterType.KPdfFilePrintout.value

                val printer = PrinterFactory.getPrinter(_printerConfig!!, _options!!.isPrintToFile)
                _options!!.setPrinterType(PrinterType.getType(_printerConfig!!.printerType ?: 0))

                for (cube in _listCheckedDocuments!!) {
                    // Sets the mail-folder path and .pdf extension that the print call below
                    // writes to.
                    cube.setMailFileNamePath(".pdf")
                    val documentPrint = DocumentPrintFactory.getDocumentPrint(cube.documentId, cube.documentType, _options)
                    // Without print options the remaining documents are skipped
                    val options = _options ?: break
                    try {
                        if (printer != null && documentPrint != null) {
                            printer.print(documentPrint, options, cube.filePath ?: "")
                        }
                    } catch (ex: FileNotFoundException) {
                        // A write failure ends the loop and is reported as an Error after the try
                        // block.
                        result = false
                        message = messageCannotWriteFile
                        break
                    }
                }
            }
        } catch (ex: Exception) {
            // Returns early, so the handler gets exactly one message, carrying the fixed text
            // rather than the exception's own message.
            ExceptionHandler.handleException(ex)
            sendMessage(HandlerMessage.Error, messageCannotWriteFile)
            return
        } catch (ex: Throwable) {
            sendMessage(HandlerMessage.Error, messageCannotWriteFile)
            // Reporting first means the handler still hears about errors such as
            // VirtualMachineError before the throwable propagates.
            throw ex
        }

        // Reached only when nothing was thrown; the message is empty on success and holds the
        // write-failure text otherwise.
        if (result) {
            sendMessage(HandlerMessage.Success, message)
        } else {
            sendMessage(HandlerMessage.Error, message)
        }
    }

    private fun sendMessage(handlerMessage: HandlerMessage, message: String) {
        val msg = _handler!!.obtainMessage(handlerMessage.value)
        val b = Bundle()
        b.putString("TEXT", message)
        msg.data = b
        _handler!!.sendMessage(msg)
    }

    fun setListCheckedDocuments(listCheckedDocuments: List<DocumentCube>) {
        _listCheckedDocuments = listCheckedDocuments
    }

    fun getHandler(): Handler? {
        return _handler
    }

    fun setHandler(handler: Handler) {
        _handler = handler
    }

    fun setPrinterConfig(printerConfig: PrinterConfiguration) {
        _printerConfig = printerConfig
    }

    fun setPrintOptions(options: PrintOptionsBase) {
        _options = options
    }

    companion object {
        private val messageCannotWriteFile = "Nie udało się zapisać wydruku do pliku."
    }
}
