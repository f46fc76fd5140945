package pl.zallatia.android.wapromobile.printing.printbuilder

/**
 * A text element with no settings beyond those of PrintElement.Builder.
 */
class TextField(builder: Builder) : PrintElement(builder) {
    open class Builder(row: PrintRow) : PrintElement.Builder(row)
}
