/*
 * Renders each selected document as a PDF file in the mail folder on an AsyncTask background
 * thread, then reports the outcome to a Handler. Callers pass the documents, printer
 * configuration, print options and handler through the setters before executing the task. The
 * handler has to be set, because the finally block sends its message whatever happens. The
 * configuration's printer type is forced to PDF-file output before the printer is built, and the
 * options get that same type.
 */
package pl.zallatia.android.wapromobile.utils.Mail

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import java.io.FileNotFoundException
import pl.zallatia.android.wapromobile.printing.DocumentPrintFactory
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterFactory
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.utils.HandlerMessage

class CreateAttachmentTask : AsyncTask<Void, Void, Void>() {
    private var _listCheckedDocuments: List<DocumentCube>? = null
    private var _printerConfig: PrinterConfiguration? = null
    private var _options: PrintOptionsBase? = null
    private var _handler: Handler? = null

    override fun doInBackground(vararg params: Void): Void? {
        var message = ""
        var handlerMessage = HandlerMessage.Success
        try {
            // With no printer configuration nothing is printed, and the handler still receives
            // Success with an empty message.
            if (_printerConfig != null) {
                // This writes into the caller's configuration object, so the PDF printer type
                // stays set after the task ends.
                _printerConfig!!.printerType = PrinterType.KPdfFilePrintout.value

                // Options must be set by now; if they are null, the call throws and the outer
                // catch reports the exception.
                val printer = PrinterFactory.getPrinter(_printerConfig!!, _options!!.isPrintToFile)
                _options!!.setPrinterType(PrinterType.getType(_printerConfig!!.printerType ?: 0))

                for (cube in _listCheckedDocuments!!) {
                    // Points the cube's path at the mail folder and records the .pdf extension
                    // before printing, so the printer writes to the attachment location.
                    cube.setMailFileNamePath(".pdf")
                    val documentPrint = DocumentPrintFactory.getDocumentPrint(cube.documentId, cube.documentType, _options)
                    // Without print options the remaining documents are skipped
                    val options = _options ?: break
                    try {
                        if (printer != null && documentPrint != null) {
                            // A null printer or document print skips this cube without changing
                            // the result, and a null path falls back to an empty string.
                            printer.print(documentPrint, options, cube.filePath ?: "")
                        }
                    } catch (ex: FileNotFoundException) {
                        // A write failure stops the loop, so later documents are not printed and
                        // the handler gets the fixed text below.
                        handlerMessage = HandlerMessage.Error
                        message = CreateAttachmentTask.messageCannotWriteFile
                        break
                    }

                }
            }
        } catch (ex: Exception) {
            handlerMessage = HandlerMessage.Error
            // Falls back to toString when the exception has no message, so the error text is never
            // null.
            message = ex.message ?: ex.toString()
        } finally {
            // Runs on every path, so the handler gets exactly one message. Any other exception
            // is reported as an error with its message.
            sendMessage(handlerMessage, message)
        }
        return null
    }

    private fun sendMessage(handlerMessage: HandlerMessage, message: String) {
        // The message's what code is the enum's value, and the text travels in the bundle under
        // the key TEXT.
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

    fun setHandler(mailHd: Handler) {
        _handler = mailHd
    }

    fun setPrinterConfig(printerConfig: PrinterConfiguration) {
        _printerConfig = printerConfig
    }

    fun setPrintOptions(options: PrintOptionsBase) {
        _options = options
    }

    companion object {
        /**
         * User-facing text sent when a printout cannot be written to a file.
         */
        private val messageCannotWriteFile = "Nie udało się zapisać wydruku do pliku."
    }
}
