/*
 * PrintElement subclass with no fields of its own; its Builder only makes build() return a
 * PrintQRCode.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

class PrintQRCode(builder: Builder) : PrintElement(builder) {
    open class Builder : PrintElement.Builder {

        constructor(row: PrintRow?) : super(row) {}

        override fun build(): PrintQRCode {
            return PrintQRCode(this)
        }
    }
}
