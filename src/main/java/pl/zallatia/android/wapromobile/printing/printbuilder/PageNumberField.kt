package pl.zallatia.android.wapromobile.printing.printbuilder

/**
 * Pole, którego zadaniem jest wyświetlać w komórce numer strony.
 */
class PageNumberField(builder: Builder) : PrintElement(builder) {
    /**
     * Adds nothing to PrintElement; only its type sets it apart.
     */
    open class Builder(row: PrintRow) : PrintElement.Builder(row) {
        override fun build(): PageNumberField {
            return PageNumberField(this)
        }
    }
}
