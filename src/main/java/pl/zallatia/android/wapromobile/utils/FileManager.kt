package pl.zallatia.android.wapromobile.utils

import java.io.File

object FileManager {
    private val InvalidFileNameChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /** Replaces the characters a file name may not hold with '_', e.g. "FV 1/2024" gives "FV 1_2024". */
    @JvmStatic
    fun validateFileName(fileName: String): String = fileName.replace(InvalidFileNameChars, "_").trim()

    /** Deletes the directory with all its content. */
    @JvmStatic
    fun deleteDictionary(directory: File): Boolean = !directory.exists() || directory.deleteRecursively()
}
