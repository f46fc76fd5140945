package pl.zallatia.android.wapromobile.printing.printbuilder

/**
 * Section for table content. It always passes the section type TABLE to PrintSection.
 */
class TableSection(printBase: PrintBase) : PrintSection(printBase, PrintSection.TABLE)
