package pl.zallatia.android.wapromobile.control.chooseFile

import java.io.File

/**
 * Listener that listen when is clicked file in files list
 */
interface IFolderItemListener {
    /**
     * Sent on a short click on a file whose name contains ".xml".
     */
    fun OnFileClicked(file: File)
    fun OnCannotFileRead(file: File)
}
