/*
 * A print element with no fields of its own, created by its Builder for a print row.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

class PrintBarcode(builder: Builder) : PrintElement(builder) {
    open class Builder(row: PrintRow) : PrintElement.Builder(row) {
        override fun build(): PrintBarcode {
            return PrintBarcode(this)
        }
    }
}
