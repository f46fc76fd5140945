/*
 * Declares the exporter members a thermal printer needs: queued lines, their code-page bytes,
 * saving to a file, and export.
 */
package pl.zallatia.android.wapromobile.printing.export

import java.io.UnsupportedEncodingException

interface ThermalPrinterExporter {
    val lines: List<String>
    @Throws(UnsupportedEncodingException::class)
    fun getBytes(codePage: Int): List<ByteArray>
    @Throws(Exception::class)
    fun saveToFile(fileName: String, encoding: Int)
    fun export()
}
