/*
 * Declares what a PCL exporter offers: job settings for copies, code page and duplex, running the
 * export, and reading the result as lines, bytes or a file.
 */
package pl.zallatia.android.wapromobile.printing.export

import java.io.UnsupportedEncodingException

interface PCLExporter  {

    fun setNumberOfCopies(numCopies: Int)

    fun setCodePage(codePage: Int)

    fun setDuplex(duplexOn: Boolean)

    @Throws(Exception::class)
    fun saveToFile(fileName: String, encoding: Int)

    val lines: List<String>

    fun export()

    @Throws(UnsupportedEncodingException::class)
    fun getBytes(codePage: Int): List<ByteArray>

    fun canPrintMultipleCopies(): Boolean
}
