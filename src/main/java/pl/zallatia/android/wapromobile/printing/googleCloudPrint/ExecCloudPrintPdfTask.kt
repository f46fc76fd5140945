/*
 * Does the same PDF preparation without AsyncTask. execute submits doInBackground to a
 * single-thread executor owned by the instance. doInBackground builds each document's PDF and then
 * calls onPostExecute on that same worker thread to pick or merge the output, read it into memory
 * and open the cloud print window. Each early return and the normal end call onPostExecute, which
 * acts only when cancelPrintJob is false, that is, when every print call returned true. Status
 * texts go to the Handler from setHandler, which must be set before execute. shutdown stops the
 * executor from accepting new submissions.
 */
package pl.zallatia.android.wapromobile.printing.googleCloudPrint

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData

import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.itextpdf.text.DocumentException

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.printing.DocumentPrintFactory
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterFactory
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.export.PDFFileExporter
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.utils.HandlerMessage
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube

// Prepares the PDF printout on a single background thread and hands it over to the cloud print window
class ExecCloudPrintPdfTask(
	_printoutOptions: PrintOptionsBase,
	_printerConfig: PrinterConfiguration,
	listDocuments: List<DocumentCube>
) {
	private var _handler: Handler? = null
	private val _printoutOptions: PrintOptionsBase
	private val _printerConfig: PrinterConfiguration
	private val _listDocuments: List<DocumentCube>
	private val files: Array<String?>
	private var cancelPrintJob: Boolean
	/**
	 * Each instance owns one worker thread, so runs submitted to it are serialized.
	 */
	private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

	fun setHandler(handler: Handler) {
		_handler = handler
	}

	fun execute() {
		// The Future returned by submit is discarded, so an exception that escapes doInBackground
		// is held in it and not thrown here.
		executorService.submit { doInBackground() }
	}

	/**
	 * Unlike AsyncTask, nothing calls onPostExecute automatically, so each exit path below calls
	 * it explicitly.
	 */
	private fun doInBackground() {
		try {
			val printer =
				PrinterFactory.getPrinter(_printerConfig, _printoutOptions.isPrintToFile)
			if (printer == null) {
				sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
				cancelPrintJob = true
				// On this path the flag is true, so onPostExecute returns without reading any
				// file.
				onPostExecute()
				return
			}
			var index = 0
			for (doc in _listDocuments) {
				// The page size comes from the printer, so the layout matches the chosen printer.
				val fileGenerator = DocumentPrintFactory.getDocumentPrint(
					doc.documentId,
					doc.documentType, _printoutOptions, printer.pageSize
				)
				// The document number counts from 1: for the third of four documents the message
				// gets "3" and 4.
				sendMessage(
					HandlerMessage.Progress,
					String.format(msgPreparePdfProgress, (index + 1).toString(), _listDocuments.size)
				)
				if (fileGenerator == null) {
					sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
					cancelPrintJob = true
					onPostExecute()
					return
				}
				try {
					// A false from print sets the flag, and the check below reports it and breaks
					// out of the loop; a null filePath gives an entry of just ".pdf".
					cancelPrintJob =
						!printer.print(fileGenerator, _printoutOptions, doc.filePath ?: "")
					files[index] = (doc.filePath ?: "") + ".pdf"
				} catch (e: FileNotFoundException) {
					// A missing output file adds the write-error text to the generic message.
					sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf + msgErrorWriteToFile)
					cancelPrintJob = true
					onPostExecute()
					return
				}
				if (cancelPrintJob) {
					sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
					break
				}
				index++
			}
		} catch (ex: Exception) {
			// Any other exception marks the job cancelled, so the call to onPostExecute after the
			// catch does nothing.
			sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
			cancelPrintJob = true
			ex.printStackTrace()
		}
		onPostExecute()
	}

	/**
	 * Runs on the executor thread, not the main thread, so status changes reach the UI only
	 * through handler messages.
	 */
	private fun onPostExecute() {
		if (!cancelPrintJob) {
			try {
				// Several documents are merged into temp_printout.pdf under the configured write
				// path; a single document's own file is used directly.
				var fileName = Configuration.getFullPathForFileToWrite("temp_printout.pdf")
				if (files.size > 1) {
					PDFFileExporter.mergePDFFiles(files, fileName)
				} else if (files[0] != null) fileName = files[0]!!

				Log.d("PRINTING", "fileName=\"$fileName\"")
				val file = File(fileName)
				val `is` = FileInputStream(file)
				// The buffer is sized from the file length, and a failed read is reported as an
				// error.
				val bytearr = ByteArray(file.length().toInt())
				try {
					// read may return fewer bytes than requested, so the offset advances until the
					// buffer is full. For example, a 10000-byte file might arrive as 8192 bytes
					// and then 1808; a -1 ends the loop early.
					var off = 0
					while (off < bytearr.size) {
						val n = `is`.read(bytearr, off, bytearr.size - off)
						if (n == -1) break
						off += n
					}
				} catch (e: Exception) {
					println("Got exception while is -> bytearr conversion: $e")
					`is`.close()
					throw IOException(e)
				}
				// The bytes are copied into the ByteArrayOutputStream that is handed on as
				// FileToPrint.
				val bytearr_writestream = ByteArrayOutputStream()
				bytearr_writestream.write(bytearr)
				bytearr_writestream.close()
				`is`.close()
				// Success is sent first, so the manager's dialog is dismissed before the window
				// opens.
				sendMessage(HandlerMessage.Success, msgSuccessPreparePdf)
				runCloudPrintActivity(bytearr_writestream)
			} catch (e: DocumentException) {
				sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
				e.printStackTrace()
			} catch (e: IOException) {
				sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
				e.printStackTrace()
			}
		}
	}

	/**
	 * what carries the enum value, and the text goes under "TEXT", the key the manager's handler
	 * reads.
	 */
	private fun sendMessage(what: HandlerMessage, messageText: String) {
		val msg = _handler!!.obtainMessage(what.value)
		val msgData = Bundle()
		msgData.putString("TEXT", messageText)
		msg.data = msgData
		_handler!!.sendMessage(msg)
	}

	/**
	 * Stores the stream, title and PDF MIME type as container data for the PrinterOptions window,
	 * then starts the GoogleCloudPrint window.
	 */
	private fun runCloudPrintActivity(result: ByteArrayOutputStream) {
		val application = Application.instance.application
		val entityData = EntityData()
		val entity = Entity(EntityType.Parameter.value)
		entityData.setValue(entity, "FileToPrint", result)
		entityData.setValue(entity, "Title",
			"Dokument z androida")
		entityData.setValue(entity, "Type",
			"application/pdf")
		application.addContainerData(
			WindowType.PrinterOptions.value,
			entityData
		)
		application.startActivity(WindowType.GoogleCloudPrint)
	}

	/**
	 * Work already submitted still runs; a later execute call would be rejected by the executor.
	 */
	fun shutdown() {
		executorService.shutdown();
	}

	companion object {
		private const val msgDefaultErrorPreparePdf = "Przygotowanie pliku PDF nie powiodło się.\n"
		private const val msgErrorWriteToFile = "Błąd zapisu do pliku."
		private const val msgSuccessPreparePdf = "Przygotowanie pliku zakończone powodzeniem."
		private const val msgPreparePdfProgress = "Dokument %s z %s"
	}

	/**
	 * cancelPrintJob starts true, so an empty document list never reaches the file step.
	 * setPrinterType changes the caller's options object.
	 */
	init {
		this._printoutOptions = _printoutOptions
		this._printerConfig = _printerConfig
		_listDocuments = listDocuments
		files = arrayOfNulls(listDocuments.size)
		cancelPrintJob = true
		_printoutOptions.setPrinterType(PrinterType.KPdfFilePrintout)
	}
}
