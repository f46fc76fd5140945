/*
 * Shows a non-cancelable progress dialog, starts an ExecCloudPrintPdfTask for the documents, and
 * answers the task's handler messages. Start and Progress messages update the dialog text, Error
 * messages show a toast, and Error or Success messages dismiss the dialog and set it to null.
 */
package pl.zallatia.android.wapromobile.printing.googleCloudPrint

import ZallaTia.Common.Exception.ExceptionHandler

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Message
import android.widget.Toast

import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.utils.HandlerMessage
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube

class CloudPrintManager(context: Context, printoutOptions: PrintOptionsBase,
						printerConfig: PrinterConfiguration, docList: List<DocumentCube>) {

	private var _progressBar: ProgressDialog? = null

	private var _context: Context = context
	private var _printoutOptions = printoutOptions
	private var _printerConfig = printerConfig
	private var _docList = docList
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the manager, so
	 * messages sent from the task's worker thread are handled on that thread, where the dialog can
	 * be changed.
	 */
	private val _messageHandler = object : Handler() {
		override fun handleMessage(msg: Message) {

			// msg.what holds the enum value that the task's sendMessage wrote, mapped back here;
			// the text always comes from the "TEXT" bundle entry.
			when (HandlerMessage.getType(msg.what)) {
				HandlerMessage.Start -> _progressBar!!.setMessage(msg.data.getString("TEXT"))
				HandlerMessage.Progress -> _progressBar!!.setMessage(msg.data.getString("TEXT"))
				// If showing the toast throws, the dialog is still dismissed, and the exception
				// goes to ExceptionHandler.
				HandlerMessage.Error -> {
					try {
						Toast.makeText(_context, msg.data.getString("TEXT"), Toast.LENGTH_LONG).show()
						_progressBar!!.dismiss()
						_progressBar = null
					} catch (ex: Exception) {
						_progressBar!!.dismiss()
						_progressBar = null
						ExceptionHandler.handleException(ex);
					}
				}
				HandlerMessage.Success -> {
					_progressBar!!.dismiss()
					_progressBar = null
				}
			}
		}
	}

	fun run() {
		runTask()
	}

	private fun runTask() {
		try {
			// The dialog is created before the task starts because every message branch
			// dereferences it.
			_progressBar = ProgressDialog.show(_context, MsgSending, "", false, false)

			// The handler must be set before execute, since the task's sendMessage dereferences
			// it.
			val task = ExecCloudPrintPdfTask(_printoutOptions, _printerConfig, _docList);
			try {
				task.setHandler(_messageHandler)
				task.execute()
			}
			catch (ex: Exception) {
				task.shutdown()
				_progressBar!!.dismiss()
				_progressBar = null
			}
		}
		catch (ex: Exception) {
			ExceptionHandler.handleException(ex)
		}
	}

	companion object {
		private val MsgSending: CharSequence = "Przygotowanie pliku..."
	}
}
