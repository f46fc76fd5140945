package pl.zallatia.android.wapromobile.printing.printbuilder

/**
 * Section for table content. It always passes the fixed value 6 to PrintSection.
 */
class TableSection(printBase: PrintBase) : PrintSection(printBase, 6)
