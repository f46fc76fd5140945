/*
 * Contract for printers: a connection is supplied through setConnection, then print renders a
 * PrintBase with options and a file name, reporting success as a Boolean or throwing.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PageSize
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.connection.IConnection

interface IPrinter {
    val pageSize: PageSize

    fun setConnection(connection: IConnection)

    @Throws(Exception::class)
    fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean
}
