/*
 * Builds a printable cash receipt or cash payout slip for one financial document, picking the
 * receipt or payout wording from the document type. create first loads the document into
 * mDocument, then adds sections in a fixed order: a page header with company data, title, number
 * and payer block; an optional table header; the detail lines with the total and the amount in
 * words; remarks; signature lines; and a company footer. Every section builder reads the shared
 * mDocument and mPrintOptions, so init must run before any of them. Nearly all rows are laid out
 * on a grid of about 58 to 59 character columns.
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
import pl.zallatia.android.wapromobile.utils.Validate

class FinancialDocumentPrint59sign(printOptions: PrintOptionsBase?) : PrintBase(printOptions) {

    /**
     * Loaded by init. Each builder returns early while it is null, so a missing document yields
     * sections without content.
     */
    private var mDocument: FinancialDocument? = null
    /**
     * The safe cast leaves this null when the options are not financial-document options, which
     * turns off both the detail table and the remarks.
     */
    private var mPrintOptions: PrintOptionsFinancialDoc? = null

    init {
        mPrintOptions = printOptions as? PrintOptionsFinancialDoc
    }

    /**
     * init must come first because every create* method reads mDocument. Sections are added in
     * call order, so the remarks section comes before the signature and footer sections.
     */
    override fun create(documentId: Int?) {
        init(documentId)
        setFontDensity(PrintElement.CPI17)
        createPageHeader()
        createPrintHeader()
        createPrintBody()
        createPrintFooter1()
        createPrintSummary()
        createPrintSummary1()
    }

    /**
     * Metoda inicjalizuje szczegóły dokumentu na podstawie jego Id
     */
    private fun init(documentId: Int?) {
        // The !! throws on a null id before any lookup happens.
        mDocumentId = documentId
        mDocument = FinancialDocument.find(mDocumentId!!)

        // Metadata is set only when the document was found.
        mDocument?.let {
            setMetaData(it.number, it.customer?.name)
        }
        Validate.notNull(mDocument)
    }


    private fun createPageHeader() {
        val printHeader = PrintSection(this, PrintSection.PAGE_HEADER)
        printHeader.isKeepTogether = true
        addSection(printHeader)

        createCompanyPageHeader(printHeader, PrintElement.CPI20, false)
        createFinancialNumber(printHeader)
        createDocumentInfo(printHeader)

    }

    /**
     * Metoda zajmuje się tworzeniem nagłówka KP/KW, nazwa dokumentu oraz numer tego dokumentu
     */
    private fun createFinancialNumber(printHeader: PrintSection) {
        // A missing type is treated as 0. Every type other than Kp, including unknown ones, gets
        // the payout title.
        val doc = mDocument ?: return

        var row = printHeader.createRow()
        var uiTextField = TextField.Builder(row)
        uiTextField.value(if (DocumentType.getType(doc.type ?: 0) === DocumentType.Kp) KP_TEXT else KW_TEXT).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE)
        row.add(uiTextField.build())

        row = printHeader.createRow()
        uiTextField = TextField.Builder(row)
        uiTextField.value(doc.number).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE)
        row.add(uiTextField.build())

        printHeader.createEmptyRow()

    }

    private fun createPrintHeader() {
        val printHeader = PrintSection(this, PrintSection.PRINT_HEADER)
        printHeader.isKeepTogether = true
        addSection(printHeader)
        createTableHeader(printHeader)
    }

    private fun createTableHeader(printHeader: PrintSection) {
        // The table header is printed only when options exist and ask for document details,
        // matching the same check in createDetails.
        if (mPrintOptions != null && mPrintOptions!!.isPrintDocDetails) {

            var row = printHeader.createRow()
            val uiTextField = HorizontalLine.Builder(row)
            uiTextField.value("-").widthChar(-1)
            row.add(uiTextField.build())

            row = printHeader.createRow()
            // Column widths 31 and 27 give a 58-character header that lines up with the 31 + 26 +
            // 1 detail columns below.
            addTableColum(row, DOCUMENT_DETAILS_TEXT, 31, PrintElement.ALIGN_CENTER)
            addTableColum(row, DOCUMENT_KWOTA_TEXT, 27, PrintElement.ALIGN_CENTER, "|")

            // The builder from the top line is built a second time, so the same dashed line also
            // closes the header.
            printHeader.createRow().add(uiTextField.build())
        }
    }


    private fun createPrintBody() {
        val printdetails = PrintSection(this, PrintSection.PRINT_BODY)
        // If the body spills onto a new page, the table header section is repeated there.
        printdetails.isPrintHeaderOnNewPage = true
        addSection(printdetails)
        createDetails(printdetails)
    }

    private fun createDetails(printdetails: PrintSection) {
        val doc = mDocument ?: return
        var row: PrintRow
        var uiTextField: TextField.Builder
        // Detail rows are emitted only when details are enabled. The separator, total and
        // amount-in-words rows below are always printed.
        if (mPrintOptions != null && mPrintOptions!!.isPrintDocDetails) {
            val documentDetails = doc.documentDetailsList
            for (fdDetails in documentDetails) {
                row = printdetails.createRow()
                var title = fdDetails.title ?: ""
                // Line breaks are turned into spaces so the title can be rewrapped to the
                // 31-character column.
                title = title.replace("\r\n", " ").replace("\n", " ")
                val titleLinesLst = ArrayList<String>()
                textToRows(titleLinesLst, title, 31, 0) //Dzieli tytuł na części stałej długości
                // Only the first wrapped piece carries the amount. Continuation rows get a blank
                // 26-character amount column so the cells stay aligned. For example, a
                // 70-character title wrapped at 31 would take three rows, with the amount on the
                // first.
                for (index in titleLinesLst.indices) {
                    if (index > 0) {
                        row = printdetails.createRow()
                    }
                    addTableColum(row, titleLinesLst[index], 31, PrintElement.ALIGN_LEFT, " ")
                    if (index == 0) {
                        addTableColum(row, fdDetails.getAmountInfoForPrinter(), 26, PrintElement.ALIGN_RIGHT, "")
                    } else {
                        addTableColum(row, " ", 26, PrintElement.ALIGN_RIGHT, "")
                    }
                    addTableColum(row, " ", 1, PrintElement.ALIGN_RIGHT)

                }
            }
        }

        row = printdetails.createRow()
        val lineBuilder = HorizontalLine.Builder(row)
        lineBuilder.value("-").widthChar(-1)
        row.add(lineBuilder.build())

        row = printdetails.createRow()
        row.fontOptions = PrintElement.BOLD
        // The bold total row uses 31 + 1 + 26 + 1 columns. The amount text comes from
        // getAmountInformation with " / " as its separator.
        addTableColum(row, DETAILS_SUMMARY_TEXT, 31, PrintElement.ALIGN_RIGHT)
        addTableColum(row, " ", 1, PrintElement.ALIGN_RIGHT)
        addTableColum(row, doc.getAmountInformation(true, " / "), 26, PrintElement.ALIGN_RIGHT, "")
        addTableColum(row, " ", 1, PrintElement.ALIGN_RIGHT)

        row = printdetails.createRow()

        uiTextField = TextField.Builder(row)
        uiTextField.value(DOCUMENT_WORDS_TEXT).widthChar(9).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField.build())

        val slownie = AmountToWords()
        uiTextField = TextField.Builder(row)
        // A null amount is spelled out as 0.0 rather than being left empty.
        uiTextField.value(slownie.ToWords(doc.amount?.toDouble() ?: 0.0, false)).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField.build())

        printdetails.createEmptyRow()
        printdetails.createEmptyRow()
    }

    private fun createDocumentInfo(printHeader: PrintSection) {
        val doc = mDocument ?: return

        var row = printHeader.createRow()
        val uiTextField = TextField.Builder(row)
        uiTextField.value(DOCUMENT_INFO_TEXT).widthChar(-1).alignText(PrintElement.ALIGN_CENTER)
        row.add(uiTextField.build())

        row = printHeader.createRow()
        val lineBuilder = HorizontalLine.Builder(row)
        lineBuilder.value("-").widthChar(-1)
        row.add(lineBuilder.build())

        // Every info row uses a 22-character label column, and its value starts at character
        // position 22.
        row = printHeader.createRow()
        var uiTextField2 = TextField.Builder(row)
        uiTextField2.value(DOCUMENT_ISSUE_DATE_TEXT).widthChar(22).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField2.build())

        val uiDateTextField = DateTimeField.Builder(row)
        // Without an issue date, the current date and time is printed instead.
        val date = doc.issueDate ?: Date()
        uiDateTextField.value(date).format("yyyy<date_sep>MM<date_sep>dd").xPosChar(22).widthChar(-1).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiDateTextField.build())

        row = printHeader.createRow()
        uiTextField2 = TextField.Builder(row)
        uiTextField2.value(CURRENCY_TEXT).widthChar(22).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField2.build())

        uiTextField2 = TextField.Builder(row)
        uiTextField2.value(doc.currencySymbol).xPosChar(22).widthChar(-1).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField2.build())

        row = printHeader.createRow()
        uiTextField2 = TextField.Builder(row)
        uiTextField2.value(TILL_TEXT).widthChar(22).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField2.build())

        // The till is looked up only when the document has a till id. With no till, the "Kasa:"
        // label is still printed with an empty value.
        val till = doc.tillId?.let { Till.find(it) }

        till?.let {
            uiTextField2 = TextField.Builder(row)
            uiTextField2.value(String.format("[%s] %s", it.symbol, it.name)).xPosChar(22).widthChar(-1).alignText(PrintElement.ALIGN_LEFT)
            row.add(uiTextField2.build())
        }

        row = printHeader.createRow()
        uiTextField2 = TextField.Builder(row)
        uiTextField2.value(if (DocumentType.getType(doc.type ?: 0) === DocumentType.Kp) PAYER_KP_TEXT else PAYER_KW_TEXT).widthChar(22).alignText(PrintElement.ALIGN_LEFT)
        row.add(uiTextField2.build())

        val customer = doc.payerId?.let { Customer.find(it) }
        // A missing payer or name gives an empty string. Only "\r\n" pairs are replaced here
        // before wrapping.
        var name = customer?.let {
            it.fullName?.replace("\r\n", " ") ?: ""
        } ?: ""

        uiTextField2 = TextField.Builder(row)
        val nameLinesLst = ArrayList<String>()
        // Text is wrapped at 37 characters starting at column 22. The first piece goes on the
        // label row and each further piece gets a new row.
        textToRows(nameLinesLst, name, 37, 0) //Dzieli tekst na części stałej długości
        for (index in nameLinesLst.indices) {
            if (index > 0) {
                row = printHeader.createRow()
            }
            // The same builder is reused for each piece, with its value reset before every build.
            uiTextField2.value(nameLinesLst[index]).widthChar(-1).xPosChar(22).alignText(PrintElement.ALIGN_LEFT)
            row.add(uiTextField2.build())
        }

        row = printHeader.createRow()
        uiTextField2 = TextField.Builder(row)

        val street = customer?.street ?: ""
        // Street and building number are joined with a space, so without a customer this line is a
        // single space.
        name = String.format("%s %s", street, customer?.locumNumber ?: "")
        val addressLstLst = ArrayList<String>()
        textToRows(addressLstLst, name, 37, 0) //Dzieli tekst na części stałej długości
        for (index in addressLstLst.indices) {
            if (index > 0) {
                row = printHeader.createRow()
            }
            uiTextField2.value(addressLstLst[index]).widthChar(-1).xPosChar(22).alignText(PrintElement.ALIGN_LEFT)
            row.add(uiTextField2.build())
        }

        row = printHeader.createRow()
        uiTextField2 = TextField.Builder(row)

        // Postal code and city are combined and wrapped the same way as the name and address.
        val cityLine = String.format("%s %s", customer?.postalCode ?: "", customer?.city ?: "")
        val cityLineLst = ArrayList<String>()
        textToRows(cityLineLst, cityLine, 37, 0) //Dzieli tekst na części stałej długości
        for (index in cityLineLst.indices) {
            if (index > 0) {
                row = printHeader.createRow()
            }
            uiTextField2.value(cityLineLst[index]).widthChar(-1).xPosChar(22).alignText(PrintElement.ALIGN_LEFT)
            row.add(uiTextField2.build())
        }


    }

    private fun createPrintSummary() {
        val printSummary = PrintSection(this, PrintSection.PRINT_SUMMARY)
        addSection(printSummary)
        createSummary(printSummary)
    }

    /**
     * The company footer is kept on one page. It is followed by two calls to addTwoEmptyLineToEnd.
     */
    private fun createPrintSummary1() {
        val printSummary = PrintSection(this, PrintSection.PRINT_SUMMARY)
        printSummary.isKeepTogether = true
        addSection(printSummary)

        createCompanyPrintFooter(printSummary, PrintElement.CPI20, false)
        addTwoEmptyLineToEnd(printSummary)
        addTwoEmptyLineToEnd(printSummary)

    }


    /**
     * The signature grid uses three columns of 20, 20 and 19 characters, 59 in total. Dotted lines
     * sit above italic captions.
     */
    private fun createSummary(printSummary: PrintSection) {
        val doc = mDocument ?: return

        var row = printSummary.createRow()
        addTableColum(row, ".................", 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, ".................", 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, ".................", 19, PrintElement.ALIGN_CENTER)

        row = printSummary.createRow()
        row.fontOptions = PrintElement.ITALIC
        addTableColum(row, WYSTAWIL_TEXT, 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, SPRAWDZIL_TEXT, 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, ZATW_TEXT, 19, PrintElement.ALIGN_CENTER)

        printSummary.createEmptyRow()
        printSummary.createEmptyRow()

        // In the second block the first column is blank above the "Kwotę:" caption. Only the
        // received/paid-out and paid-in/received signature lines are drawn.
        row = printSummary.createRow()
        addTableColum(row, " ", 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, ".................", 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, ".................", 19, PrintElement.ALIGN_CENTER)

        row = printSummary.createRow()
        addTableColum(row, KWOTA_TEXT, 20, PrintElement.ALIGN_CENTER)
        row.fontOptions = PrintElement.ITALIC
        // Kp documents get the received and paid-in captions. All other types get the paid-out and
        // received captions, following the same rule as the title.
        addTableColum(row, if (DocumentType.getType(doc.type ?: 0) === DocumentType.Kp) KP_PRZYJAL_TEXT else KW_WYPLACIL_TEXT, 20, PrintElement.ALIGN_CENTER)
        addTableColum(row, if (DocumentType.getType(doc.type ?: 0) === DocumentType.Kp) KP_WPLACIL_TEXT else KW_OTRZYMAL_TEXT, 19, PrintElement.ALIGN_CENTER)

    }


    private fun createPrintFooter1() {
        val mdmFooter2 = PrintSection(this, PrintSection.PRINT_SUMMARY)
        addSection(mdmFooter2)
        createDocumentRemarks(mdmFooter2)
    }

    private fun createDocumentRemarks(printFooter2: PrintSection) {
        val doc = mDocument ?: return
        val documentRemarks = doc.remarks

        // Remarks are printed only when options exist, the remarks flag is set and the document
        // has remarks. An empty string still prints the heading and one blank line.
        if (mPrintOptions != null && mPrintOptions!!.isDocumentRemarks && documentRemarks != null) {

            // Carriage returns are removed before splitting on "\n", so both CRLF and LF break
            // lines. For example, "a\r\nb" becomes the rows "a" and "b".
            val fixed = documentRemarks.replace("\r", "")
            val lines = fixed.split("\n")



            var row: PrintRow

            row = printFooter2.createRow()
            val uiTextField1 = TextField.Builder(row)
            // The leading "\n" in the value puts a line break before the heading.
            uiTextField1.value("\nUwagi:")
            row.add(uiTextField1.build())

            for (str in lines) {

                row = printFooter2.createRow()
                val uiTextField = TextField.Builder(row)
                uiTextField.value(str)
                row.add(uiTextField.build())
            }
        }
    }

    /**
     * Fixed Polish labels printed on the slip. The Kp/Kw pairs are chosen with the same
     * document-type test wherever they appear.
     */
    companion object {

        private val KW_TEXT = "DOWÓD WYPŁATY"
        private val KP_TEXT = "DOWÓD WPŁATY"

        private val DOCUMENT_INFO_TEXT = "Dane dokumentu"
        private val DOCUMENT_ISSUE_DATE_TEXT = "Data wystawienia:"

        private val CURRENCY_TEXT = "Waluta:"
        private val KWOTA_TEXT = "Kwotę:"
        private val PAYER_KP_TEXT = "Wpłacający:"
        private val PAYER_KW_TEXT = "Odbierający:"
        private val DOCUMENT_KWOTA_TEXT = "Kwota"
        private val DOCUMENT_WORDS_TEXT = "Słownie:"
        private val DETAILS_SUMMARY_TEXT = "Razem:"
        private val DOCUMENT_DETAILS_TEXT = "Pozycje dokumentu"

        private val TILL_TEXT = "Kasa:"

        private val WYSTAWIL_TEXT = "wystawił"
        private val SPRAWDZIL_TEXT = "sprawdził"
        private val ZATW_TEXT = "zatwierdził"
        private val KP_PRZYJAL_TEXT = "przyjął"
        private val KW_WYPLACIL_TEXT = "wypłacił"
        private val KP_WPLACIL_TEXT = "wpłacił"
        private val KW_OTRZYMAL_TEXT = "otrzymał"
    }
}
