/*
 * Lets the user pick a file from external storage and returns its path to the calling activity.
 * onCreate fills the screen with a FolderLayout rooted at the external storage directory and
 * registers this activity as its item listener. A clicked file is remembered in file and a
 * confirmation dialog is shown. Its yes action sends the path back as the "chooseFile" extra with
 * RESULT_OK and finishes the activity, while unreadable entries only produce a toast.
 */
package pl.zallatia.android.wapromobile.control.chooseFile

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Dialog.OnClickListener

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import java.io.File

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.activity.BaseActivity

class ChooseFileActivity : BaseActivity(), IFolderItemListener {

    /**
     * Ostatni wybrany Plik
     */
    private var file: File? = null
    private var localFolders: FolderLayout? = null

    /**
     * Obsługa zdarzenia kliknięcia przycisku Tak
     */
    private val actionButtonListener: OnClickListener = object : OnClickListener {

        // Reads the file remembered by the last OnFileClicked; if no file was clicked, the extra
        // holds null.
        override fun onClick(view: View): Boolean {
            val data = Intent()
            data.putExtra("chooseFile", file?.absolutePath)
            setResult(RESULT_OK, data)
            finish()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = actionBar
        // Hidden so the folder list fills the whole screen.
        if (actionBar != null && actionBar.isShowing) actionBar.hide()
        val layout = RelativeLayout(this)
        layout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Add folder view
        localFolders = FolderLayout(this, null)
        localFolders!!.setIFolderItemListener(this)
        layout.addView(localFolders)

        // Set root (start) path
        val path = Environment.getExternalStorageDirectory().path
        localFolders!!.setDir(path)
        setContentView(layout)
    }

    /**
     * Directories and files get different messages, each shown as a short toast.
     */
    override fun OnCannotFileRead(file: File) {
        val message: String
        message = if (file.isDirectory) {
            msgCannotReadPath
        } else {
            msgCannotReadFile
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show()
    }


    override fun OnFileClicked(file: File) {
        // Stored before the dialog opens because actionButtonListener reads this field when yes is
        // pressed; a failure to show the dialog goes to ExceptionHandler.
        this.file = file
        try {
            showMessageDialog(
                    file.name,
                    msgReadFile,
                    actionButtonListener,
                    WaproDictionary.YesButtonText,
                    null,
                    resources.getString(R.string.NIE),
                    R.drawable.xml_file_document
            )
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        private const val msgCannotReadPath = "Ten folder nie może być czytany."
        private const val msgReadFile = "Czy napewno wczytać ten plik?"
        private const val msgCannotReadFile = "Ten plik nie może być otwarty."
    }
}
