/*
 * Text element adding nothing to PrintElement; Builder supplies self for chaining and build turns
 * the initializer into a TextField.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

class TextField(init: Init<*>) : PrintElement(init) {
    abstract class Init<T : Init<T>>(row: PrintRow) : PrintElement.Init<T>(row) {
        override fun build(): TextField = TextField(this)
    }

    open class Builder(row: PrintRow) : Init<Builder>(row) {
        override fun self(): Builder = this
    }
}
