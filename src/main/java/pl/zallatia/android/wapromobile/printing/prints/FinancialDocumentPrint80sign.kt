/*
 * Builds a printable layout for a single financial cash document: a deposit ("DOWÓD WPŁATY") when
 * its type maps to DocumentType.Kp, otherwise a payout, ending with signature fields. create first
 * loads the document through init, then reads the thermal printer model from preferences and adds
 * sections in a fixed order: page header, table header, details with total, remarks, signature
 * block and company footer. The builders share mDocument, mPrintOptions and _isCompart. When the
 * model is Compart, _isCompart narrows the total and signature columns so they fit the smaller
 * row.
 */
package pl.zallatia.android.wapromobile.printing.prints

import java.util.Date

import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.Till
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.printing.AmountToWords
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsFinancialDoc
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType
import pl.zallatia.android.wapromobile.utils.Validate
import pl.zallatia.android.wapromobile.utils.preferences.PrinterConfigurationPref

/**
 * Every section builder is private and is reached only through create, so a caller only passes
 * options and then calls create with a document id.
 */
class FinancialDocumentPrint80sign(printOptions: PrintOptionsBase?) : PrintBase(printOptions) {

    /**
     * The safe cast gives null when the options are of another type. create then skips every
     * section, and only init runs.
     */
    private var mPrintOptions: PrintOptionsFinancialDoc? = printOptions as? PrintOptionsFinancialDoc
    private var mDocument: FinancialDocument? = null
    /**
     * Set only inside create, from the printer model stored in preferences. Read by createDetails
     * and createSummary to pick narrower widths and shorter dotted lines.
     */
    private var _isCompart = false

    /**
     * init must run before the builders because each of them reads mDocument. If the options are
     * null or carry no context, no section is added at all. The order of the calls below is the
     * order in which addSection receives the sections, so the remarks section comes before the
     * signature block and the company footer.
     */
    override fun create(documentId: Int?) {
        init(documentId)
        mPrintOptions?.let {
            it.context?.let {
                val pref = PrinterConfigurationPref(it, false)
                // UNKNOWN is the fallback when no model has been saved yet. Any model other than
                // COMPART leaves _isCompart false and selects the wider layout.
                _printerThermalModelType = pref.getValue(
                    "PrinterThermalModelType",
                    ThermalPrinterModelType.UNKNOWN.getValue()
                )
                pref.getValue(
                    "PrinterThermalModelType",
                    ThermalPrinterModelType.UNKNOWN.getValue()
                )
                _isCompart =
                    _printerThermalModelType == ThermalPrinterModelType.COMPART.getValue()
                // Density is 1 for Compart printers and 3 for every other model, including
                // UNKNOWN.
                fontDensity = if (_isCompart) 1 else 3
                createPageHeader()
                createPrintHeader()
                createPrintBody()
                createPrintFooter1()
                createPrintSummary()
                createPrintSummary1()
            }
        }
    }

    /**
     * A null id fails at the !! before any lookup is made. setMetaData runs only when a document
     * is found. Validate.notNull is reached after that, so the metadata is never set for a missing
     * document.
     */
    private fun init(documentId: Int?) {
        mDocumentId = documentId
        mDocument = FinancialDocument.find(mDocumentId!!)
        mDocument?.let {
            setMetaData(it.number, it.customer?.name)
        }
        Validate.notNull(mDocument)
    }

    /**
     * Kept together as one block: the company header at CPI20, then the title and number, then the
     * document data rows.
     */
    private fun createPageHeader() {
        val printSection = PrintSection(this, PrintSection.PAGE_HEADER)
        printSection.isKeepTogether = true
        addSection(printSection)
        createCompanyPageHeader(printSection, PrintElement.CPI20, false)
        createFinancialNumber(printSection)
        createDocumentInfo(printSection)
    }

    /**
     * Writes two bold, double-wide centred rows, the title and then the document number, followed
     * by a blank row. A null type is passed to getType as 0, and any type that does not resolve to
     * Kp prints the payout title.
     */
    private fun createFinancialNumber(printSection: PrintSection) {
        val document = mDocument
        if (document == null) {
            return
        }
        var printRow = printSection.createRow()
        var valueIcon = TextField.Builder(printRow)
            .value(
                if (DocumentType.getType(document.type ?: 0) == DocumentType.Kp) KP_TEXT else KW_TEXT
            )
            .widthChar(-1)
            .alignText(PrintElement.ALIGN_CENTER)
            .addFontOption(PrintElement.BOLD)
            .addFontOption(PrintElement.DOUBLE_WIDE)
            .build()
        printRow.add(valueIcon)

        printRow = printSection.createRow()
        valueIcon = TextField.Builder(printRow)
            .value(document.number)
            .widthChar(-1)
            .alignText(PrintElement.ALIGN_CENTER)
            .addFontOption(PrintElement.BOLD)
            .addFontOption(PrintElement.DOUBLE_WIDE)
            .build()
        printRow.add(valueIcon)

        printSection.createEmptyRow()
    }

    private fun createPrintHeader() {
        val printSection = PrintSection(this, PrintSection.PRINT_HEADER)
        printSection.isKeepTogether = true
        addSection(printSection)

        createTableHeader(printSection)
    }

    /**
     * Written only when document details are printed, which matches the condition in
     * createDetails. Column titles are 50 and 28 characters wide, with the second one preceded by
     * a "|" separator, and a dashed line sits above and below them.
     */
    private fun createTableHeader(printSection: PrintSection) {
        mPrintOptions?.let {
            if (!it.isPrintDocDetails) return
            var printRow = printSection.createRow()
            // The same line builder also produces the closing line below the column titles
            val lineBuilder = HorizontalLine.Builder(printRow)
            lineBuilder.value("-").widthChar(-1)
            printRow.add(lineBuilder.build())

            printRow = printSection.createRow()
            addTableColum(printRow, DOCUMENT_DETAILS_TEXT, 50, PrintElement.ALIGN_CENTER)
            addTableColum(
                printRow,
                DOCUMENT_KWOTA_TEXT,
                28,
                PrintElement.ALIGN_CENTER,
                "|"
            )

            printSection.createRow().add(lineBuilder.build())
        }
    }



    /**
     * This section holds the detail rows, the bold total and the amount in words. The flag marks
     * the body so that the print header is repeated when the body continues on a new page.
     */
    private fun createPrintBody() {
        val printSection = PrintSection(this, PrintSection.PRINT_BODY)
        printSection.isPrintHeaderOnNewPage = true
        addSection(printSection)

        createDetails(printSection)
    }

    /**
     * Returns nothing at all when no document is loaded. Otherwise the detail rows depend on
     * isPrintDocDetails, while the dashed line, the total and the amount in words are always
     * added.
     */
    private fun createDetails(printSection: PrintSection) {
        val financialDocument = mDocument
        if (financialDocument == null) {
            return
        }

        // Elementy dokumentu
        mPrintOptions?.let {
            if (it.isPrintDocDetails) {
                this.mDocument?.getDocumentDetailsList()?.let {
                    for (detail in it) {
                        var printRow = printSection.createRow()
                        // Line breaks in a title become spaces so each detail stays on one row;
                        // for example "Fee\r\nMarch" prints as "Fee March". A null title prints as
                        // an empty column. The amount column is 27 wide here, one less than its
                        // header title.
                        addTableColum(printRow, ((detail.title ?: "").replace("\r\n", " ").replace("\n", " ")), 50, PrintElement.ALIGN_LEFT, " ")
                        addTableColum(printRow, detail.getAmountInfoForPrinter(), 27, PrintElement.ALIGN_RIGHT,"")
                    }
                }
            }
        }

        // Podsumowanie
        var printRow = printSection.createRow()
        HorizontalLine.Builder(printRow)
            .value("-")
            .widthChar(-1)
            .build().also { printRow.add(it) }
        printRow = printSection.createRow()
        printRow.fontOptions = PrintElement.BOLD
        // The total label is 40 wide on Compart and 50 on other printers. The single-space columns
        // on both sides of the amount take 2 or 4 as their fourth argument depending on the
        // printer.
        addTableColum(printRow, DETAILS_SUMMARY_TEXT, if(_isCompart) 40 else 50, PrintElement.ALIGN_RIGHT)
        addTableColum(printRow, " ", 1, if(_isCompart) 2 else 4)
        addTableColum(
            printRow,
            financialDocument.getAmountInformation(true, " / "),28, if(_isCompart) 2 else 4,"")

        addTableColum(printRow, " ", 1, if(_isCompart) 2 else 4)

        printRow = printSection.createRow()

        TextField.Builder(printRow)
            .value(DOCUMENT_WORDS_TEXT)
            .widthChar(9)
            .alignText(PrintElement.ALIGN_LEFT)
            .build().also { printRow.add(it) }
        // A null document amount is spelled out as 0.0. The words field is placed after the
        // 9-character "Słownie:" label, and two blank rows end the body.
        val at = AmountToWords()

        TextField.Builder(printRow)
            .value(at.ToWords(financialDocument.amount?.toDouble() ?: 0.0, false))
            .widthChar(-1)
            .alignText(PrintElement.ALIGN_LEFT)
            .build().also { printRow.add(it) }

        printSection.createEmptyRow()
        printSection.createEmptyRow()
    }

    /**
     * Each label is 22 characters wide and each value starts at character 22, so values line up in
     * a second column. Returns at once when no document is loaded.
     */
    private fun createDocumentInfo(printSection: PrintSection) {
        val financialDocument = mDocument
        if (financialDocument == null) {
            return
        }

        // 'Dane dokumentu'
        var printRow = printSection.createRow()
        var valueIcon = TextField.Builder(printRow)
            .value(DOCUMENT_INFO_TEXT)
            .widthChar(-1)
            .alignText(PrintElement.ALIGN_CENTER)
            .build()
        printRow.add(valueIcon)
        printRow = printSection.createRow()
        HorizontalLine.Builder(printRow)
            .value("-")
            .widthChar(-1)
            .build().also { printRow.add(it) }

        printRow = printSection.createRow()

        valueIcon = TextField.Builder(printRow)
            .value(DOCUMENT_ISSUE_DATE_TEXT)
            .widthChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        val valueDate = DateTimeField.Builder(printRow)
            .value(financialDocument.issueDate ?: Date())
            .format("yyyy<date_sep>MM<date_sep>dd")
            .xPosChar(22)
            .widthChar(-1)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueDate)

        printRow = printSection.createRow()

        valueIcon = TextField.Builder(printRow)
            .value(CURRENCY_TEXT)
            .widthChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        valueIcon = TextField.Builder(printRow)
            .value(financialDocument.currencySymbol)
            .xPosChar(22)
            .widthChar(-1)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        printRow = printSection.createRow()
        valueIcon = TextField.Builder(printRow)
            .value(TILL_TEXT)
            .widthChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        // The "Kasa:" label is always printed. The value is added only when tillId is set and
        // Till.find returns a till, so an unknown till leaves the label with an empty value;
        // otherwise the value looks like "[K1] Main till".
        val till: Till?
        if (financialDocument.tillId != null) {
            till =
                Till.find((financialDocument.tillId ?: 0).toInt())
            if (till != null) {
                valueIcon = TextField.Builder(printRow)
                    .value(String.format("[%s] %s", till.symbol, till.name))
                    .xPosChar(22)
                    .widthChar(-1)
                    .alignText(PrintElement.ALIGN_LEFT)
                    .build()
                printRow.add(valueIcon)
            }
        }

        printRow = printSection.createRow()
        valueIcon = TextField.Builder(printRow)
            .value(
                if (DocumentType.getType(financialDocument.type ?: 0) == DocumentType.Kp) PAYER_KP_TEXT else PAYER_KW_TEXT
            )
            .widthChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        // With no payerId or no matching customer, every customer value falls back to an empty
        // string. The name row is then blank and the two address rows contain only the single
        // joining space.
        val customer = financialDocument.payerId?.let { Customer.find(it.toInt()) }
        val customerName = customer?.fullName ?: ""
        valueIcon = TextField.Builder(printRow)
            .value(customerName.replace("\r\n", " ").replace("\n", " "))
            .widthChar(-1)
            .xPosChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        printRow = printSection.createRow()
        val customerStreetName = customer?.street ?: ""
        val customerLocumNumber = customer?.locumNumber ?: ""
        // The street and the unit number are joined with one space, so "Long St" with no unit
        // prints as "Long St " with a trailing space.
        valueIcon = TextField.Builder(printRow)
            .value(String.format("%s %s", customerStreetName, customerLocumNumber))
            .widthChar(-1)
            .xPosChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)

        printRow = printSection.createRow()
        val customerPostalCode = customer?.postalCode ?: ""
        val customerCity = customer?.city ?: ""
        valueIcon = TextField.Builder(printRow)
            .value(String.format("%s %s", customerPostalCode, customerCity))
            .widthChar(-1)
            .xPosChar(22)
            .alignText(PrintElement.ALIGN_LEFT)
            .build()
        printRow.add(valueIcon)
    }

    /**
     * The signature block goes into its own section that is not flagged keep-together, unlike the
     * company footer that follows it.
     */
    private fun createPrintSummary() {
        val printSection = PrintSection(this, PrintSection.PRINT_SUMMARY)
        addSection(printSection)

        createSummary(printSection)
    }

    /**
     * The company footer is kept together at CPI20. After it, countEndEmptyLine blank lines are
     * added, or none when the options are null.
     */
    private fun createPrintSummary1() {
        val printSection = PrintSection(this, PrintSection.PRINT_SUMMARY)
        printSection.isKeepTogether = true
        addSection(printSection)

        createCompanyPrintFooter(printSection, PrintElement.CPI20, false)

        for (i in 0 until (mPrintOptions?.countEndEmptyLine ?: 0)) {
            addEmptyLineToEnd(printSection)
        }
    }

    /**
     * Lays out a three-column signature grid: 20-wide columns on Compart (60 in total) or 26-wide
     * columns on other printers (78 in total). The dotted signature lines are 15 or 20 dots long.
     * Returns without output when no document is loaded.
     */
    private fun createSummary(printSection: PrintSection) {
        val document = mDocument

        if (document == null) return
        var printRow = printSection.createRow()
        val subject = if(_isCompart) "..............." else "...................."

        if(_isCompart){
            addTableColum(printRow, subject, 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 20, PrintElement.ALIGN_CENTER)
        }
        else{
            addTableColum(printRow, subject, 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 26, PrintElement.ALIGN_CENTER)
        }

        // Italic captions go under the first dotted row: issued, checked and approved.
        printRow = printSection.createRow()
        printRow.fontOptions = PrintElement.ITALIC

        if(_isCompart){
            addTableColum(printRow, WYSTAWIL_TEXT, 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, SPRAWDZIL_TEXT, 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, ZATW_TEXT, 20, PrintElement.ALIGN_CENTER)
        }
        else{
            addTableColum(printRow, WYSTAWIL_TEXT, 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, SPRAWDZIL_TEXT, 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, ZATW_TEXT, 26, PrintElement.ALIGN_CENTER)
        }


        // The two blank rows leave space to sign above the second dotted row. That row's first
        // column is blank, so only two dotted lines appear.
        printSection.createEmptyRow()
        printSection.createEmptyRow()

        printRow = printSection.createRow()
        if(_isCompart){
            addTableColum(printRow, " ", 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 20, PrintElement.ALIGN_CENTER)
        }
        else{
            addTableColum(printRow, " ", 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, subject, 26, PrintElement.ALIGN_CENTER)
        }


        // The caption row starts with "Kwotę:", then puts the role captions under the two dotted
        // lines. For Kp these are "przyjął" and "wpłacił"; for every other type they are
        // "wypłacił" and "otrzymał".
        printRow = printSection.createRow()
        if(_isCompart) addTableColum(printRow, KWOTA_TEXT, 20, PrintElement.ALIGN_CENTER)
        else addTableColum(printRow, KWOTA_TEXT, 26, PrintElement.ALIGN_CENTER)
        printRow.fontOptions = PrintElement.ITALIC
        if(_isCompart){
            addTableColum(printRow, if(DocumentType.getType(document.type ?: 0) === DocumentType.Kp) KP_PRZYJAL_TEXT else KW_WYPLACIL_TEXT, 20, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, if(DocumentType.getType(document.type ?: 0) === DocumentType.Kp) KP_WPLACIL_TEXT else KW_OTRZYMAL_TEXT, 20, PrintElement.ALIGN_CENTER)
        }
        else{
            addTableColum(printRow, if(DocumentType.getType(document.type ?: 0) === DocumentType.Kp) KP_PRZYJAL_TEXT else KW_WYPLACIL_TEXT, 26, PrintElement.ALIGN_CENTER)
            addTableColum(printRow, if(DocumentType.getType(document.type ?: 0) === DocumentType.Kp) KP_WPLACIL_TEXT else KW_OTRZYMAL_TEXT, 26, PrintElement.ALIGN_CENTER)
        }
    }

    private fun createPrintFooter1() {
        val printSection = PrintSection(this, PrintSection.PRINT_SUMMARY)
        addSection(printSection)

        createDocumentRemarks(printSection)
    }

    /**
     * Nothing is printed unless isDocumentRemarks is true and the remarks are non-null. An empty
     * remarks string still prints the label and one empty row.
     */
    private fun createDocumentRemarks(printSection: PrintSection) {
        val document = mDocument

        val remarks = document?.remarks
        if (mPrintOptions?.isDocumentRemarks != true || remarks == null) return

        // Carriage returns are stripped before splitting on "\n", so "a\r\nb" gives the rows "a"
        // and "b". A lone "\r", however, joins its neighbours, so "a\rb" prints as "ab".
        val remarksSpaced = remarks.replace("\r", "")

        var printRow: PrintRow
        printRow = printSection.createRow()
        var valueIcon = TextField.Builder(printRow)
                .value("\nUwagi:")
                .build()
        printRow.add(valueIcon)

        // Each line of the remarks gets its own row with default formatting, and empty lines are
        // kept as empty rows.
        remarksSpaced.split("\n").forEach { remarkPart ->
            printRow = printSection.createRow()
            valueIcon = TextField.Builder(printRow)
                    .value(remarkPart)
                    .build()
            printRow.add(valueIcon)
        }
    }

    /**
     * The Polish labels printed on the document. The KP_ and KW_ constants are chosen by whether
     * the type maps to Kp.
     */
    companion object {
        private const val DOCUMENT_INFO_TEXT = "Dane dokumentu"
        private const val DOCUMENT_ISSUE_DATE_TEXT = "Data wystawienia:"
        private const val CURRENCY_TEXT = "Waluta:"
        private const val TILL_TEXT = "Kasa:"
        private const val PAYER_KP_TEXT = "Wpłacający:"
        private const val PAYER_KW_TEXT = "Odbierający:"
        private const val KP_TEXT = "DOWÓD WPŁATY"
        private const val KW_TEXT = "DOWÓD WYPŁATY"
        private const val DOCUMENT_DETAILS_TEXT = "Pozycje dokumentu"
        private const val DOCUMENT_KWOTA_TEXT = "Kwota"
        private const val DETAILS_SUMMARY_TEXT = "Razem:"
        private const val DOCUMENT_WORDS_TEXT = "Słownie:"
        private const val KWOTA_TEXT = "Kwotę:"


        private const val WYSTAWIL_TEXT = "wystawił"
        private const val SPRAWDZIL_TEXT = "sprawdził"
        private const val ZATW_TEXT = "zatwierdził"
        private const val KP_WPLACIL_TEXT = "wpłacił"
        private const val KP_PRZYJAL_TEXT = "przyjął"
        private const val KW_WYPLACIL_TEXT = "wypłacił"
        private const val KW_OTRZYMAL_TEXT = "otrzymał"

    }



}
