package pl.zallatia.android.wapromobile.printing.printbuilder

/**
 * Pusta linia drukowana przez mechanizm szczegółowego druku dokumentów, różniąca się od
 * zwykłej linii tym, że nie można do niej dodawać obiektów.
 */
class EmptyRow(section: PrintSection) : PrintRow(section) {
    @Throws(Exception::class)
    override fun add(`object`: PrintElement) {
        // Any add always throws, so this row never holds elements.
        throw Exception("Do pustej linii nie można dodawać obiektów.")
    }

    /**
     * There is nothing to clear, because add never succeeds.
     */
    override fun clear() {}
}
