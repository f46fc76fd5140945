/*
 * Builds one PDF per document on an AsyncTask background thread. onPostExecute then runs on the UI
 * thread to pick or merge the output file, read it into memory and pass it to the cloud print
 * window through application container data. cancelPrintJob starts true and is false at the end
 * only if every printer.print call returned true, so any failure or an empty list skips the post
 * step. Status texts reach the caller through the Handler set in setHandler, which must be set
 * before execute.
 */
package pl.zallatia.android.wapromobile.printing.googleCloudPrint

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.itextpdf.text.DocumentException

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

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

//In AsyncTask:
//@Params - parameters of the task
//@Progress - progress
//@Result - result of the doInBackground()
class CloudPrintPdfTask(
	_printoutOptions: PrintOptionsBase,
	_printerConfig: PrinterConfiguration,
	listDocuments: List<DocumentCube>
) :
	AsyncTask<Any, Any, Any>() {
	private var _handler: Handler? = null
	private val _printoutOptions: PrintOptionsBase
	private val _printerConfig: PrinterConfiguration
	private val _listDocuments: List<DocumentCube>
	/**
	 * Has one slot per document, set to that document's filePath plus ".pdf" right after its print
	 * call.
	 */
	private val files: Array<String?>
	private var cancelPrintJob: Boolean
	fun setHandler(handler: Handler) {
		_handler = handler
	}

	/**
	 * The params are ignored and the result is always null; the outcome is carried in
	 * cancelPrintJob.
	 */
	protected override fun doInBackground(vararg params: Any?): Any? {
		try {
			// If there is no printer for this configuration, the job is aborted before any
			// document is generated.
			val printer =
				PrinterFactory.getPrinter(_printerConfig, _printoutOptions.isPrintToFile)
			if (printer == null) {
				sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
				cancelPrintJob = true
				return null
			}
			var index = 0
			for (doc in _listDocuments) {
				// The printer's page size is passed to the generator, so the document layout
				// follows the chosen printer.
				val fileGenerator = DocumentPrintFactory.getDocumentPrint(
					doc.documentId,
					doc.documentType, _printoutOptions, printer.pageSize
				)
				// The document number counts from 1: for the second of three documents, index 1
				// gives the arguments "2" and 3.
				sendMessage(
					HandlerMessage.Progress,
					String.format(msgPreparePdfProgress, (index + 1).toString(), _listDocuments.size)
				)
				if (fileGenerator == null) {
					sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
					cancelPrintJob = true
					return null
				}
				try {
					// The inverted result means a false from print cancels the job; the check
					// below then reports an error and leaves the loop.
					cancelPrintJob =
						!printer.print(fileGenerator, _printoutOptions, doc.filePath ?: "")
					// A null filePath becomes "", so that slot holds just ".pdf".
					files[index] = (doc.filePath ?: "") + ".pdf"
				} catch (e: FileNotFoundException) {
					// A missing output file gets the write-error text added after the generic
					// message.
					sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf + msgErrorWriteToFile)
					cancelPrintJob = true
					return null
				}
				if (cancelPrintJob) {
					sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
					break
				}
				index++
			}
		} catch (ex: Exception) {
			// Any other exception ends the job with the generic error text.
			sendMessage(HandlerMessage.Error, msgDefaultErrorPreparePdf)
			cancelPrintJob = true
			ex.printStackTrace()
		}
		return null
	}

	protected override fun onPostExecute(result: Any?) {
		if (!cancelPrintJob) {
			try {
				// With several documents, their files are merged into temp_printout.pdf under the
				// configured write path; with one, its own file is read. For example, a.pdf and
				// b.pdf are merged into temp_printout.pdf.
				var fileName = Configuration.getFullPathForFileToWrite("temp_printout.pdf")
				if (files.size > 1) {
					PDFFileExporter.mergePDFFiles(files, fileName)
				} else if (files[0] != null) fileName = files[0]!!

				Log.d("PRINTING", "fileName=\"$fileName\"")
				val file = File(fileName)
				val `is` = FileInputStream(file)
				var bytearr: ByteArray? = null
				try {
					// The buffer is sized from available(), and reading repeats until end of
					// stream or until a read returns no bytes.
					bytearr = ByteArray(`is`.available())
					while (`is`.read(bytearr) > 0);
				} catch (e: Exception) {
					println("Got exception while is -> bytearr conversion: $e")
					`is`.close()
					throw IOException(e)
				}
				// The bytes are wrapped in a ByteArrayOutputStream, which is the object handed on
				// as FileToPrint.
				val bytearr_writestream = ByteArrayOutputStream()
				bytearr_writestream.write(bytearr ?: ByteArray(0))
				bytearr_writestream.close()
				`is`.close()
				// Success is sent before the window starts, so the manager closes its dialog
				// first.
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
		super.onPostExecute(result)
	}

	/**
	 * Puts the enum value in what and the text under "TEXT", the key the manager's handler reads.
	 */
	private fun sendMessage(what: HandlerMessage, messageText: String) {
		val msg = _handler!!.obtainMessage(what.value)
		val msgData = Bundle()
		msgData.putString("TEXT", messageText)
		msg.data = msgData
		_handler!!.sendMessage(msg)
	}

	/**
	 * Stores the PDF stream, a title and the PDF MIME type on a Parameter entity, registers them
	 * as container data under the PrinterOptions window value, and then starts the
	 * GoogleCloudPrint window.
	 */
	private fun runCloudPrintActivity(result: ByteArrayOutputStream) {
		val application = Application.instance.application
		val entityData = EntityData()
		val entity = Entity(EntityType.Parameter.value)
		entityData.setValue(entity, "FileToPrint", result)
		entityData.setValue(entity, "Title", "Dokument z androida")
		entityData.setValue(entity, "Type", "application/pdf")
		application.addContainerData(WindowType.PrinterOptions.value, entityData)
		application.startActivity(WindowType.GoogleCloudPrint)
	}

	companion object {
		private const val msgDefaultErrorPreparePdf = "Przygotowanie pliku PDF nie powiodło się.\n"
		private const val msgErrorWriteToFile = "Błąd zapisu do pliku."
		private const val msgSuccessPreparePdf = "Przygotowanie pliku zakończone powodzeniem."
		private const val msgPreparePdfProgress = "Dokument %s z %s"
	}

	/**
	 * setPrinterType changes the options object the caller passed in, not a copy made here.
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
