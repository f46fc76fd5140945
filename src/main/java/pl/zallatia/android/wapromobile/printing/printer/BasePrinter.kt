/*
 * Shared base for printers: it keeps the configuration given at construction and the connection
 * given through setConnection, and leaves print to subclasses.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PageSize
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Validate
import pl.zallatia.android.wapromobile.utils.connection.IConnection

abstract class BasePrinter(printerConfiguration: PrinterConfiguration) : IPrinter {
    protected var mPrinterConfiguration: PrinterConfiguration
    protected var mConnection: IConnection? = null

    init {
        mPrinterConfiguration = printerConfiguration
    }

    /**
     * PCLPrinter dereferences mConnection with !!, so this must be called before it prints to a
     * device.
     */
    override fun setConnection(connection: IConnection) {
        mConnection = connection
        Validate.notNull<IConnection?>(connection)
    }

    /**
     * Fixed page size for every subclass that does not override it.
     */
    override val pageSize: PageSize
        get() = PageSize.Page136Sign

    @Throws(Exception::class)
    abstract override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean
}
