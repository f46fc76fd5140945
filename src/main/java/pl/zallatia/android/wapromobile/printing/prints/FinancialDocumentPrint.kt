/*
 * Builds the printable layout of a cash receipt or cash payment document from its stored record.
 * create loads the record once into mDocument and then adds sections in a fixed sequence: a page
 * header with the company block, the centred title and number, and a label/value table. Next come
 * a print header with the column titles, the body with detail lines, total and amount in words,
 * then remarks, signatures and a kept-together company footer. Every builder reads the shared
 * mDocument and mPrintOptions, so init must run before any of them. Choosing between Kp and any
 * other type switches the title and the party labels.
 */
package pl.zallatia.android.wapromobile.printing.prints

import ZallaTia.Common.ApplicationContext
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
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField
import pl.zallatia.android.wapromobile.utils.Validate

/**
 * Print layout for one financial document; the options are kept only if they are
 * PrintOptionsFinancialDoc, so other option types disable detail lines and remarks.
 */
class FinancialDocumentPrint(printOptions: PrintOptionsBase?) : PrintBase(printOptions) {
    /**
     * Stays null until init loads it; every builder either returns early or dereferences it with
     * !! on that basis.
     */
    private var mDocument: FinancialDocument? = null
    private var mPrintOptions: PrintOptionsFinancialDoc? = null

    init {
        // The safe cast yields null for a null or differently typed options object instead of
        // throwing.
        mPrintOptions = printOptions as? PrintOptionsFinancialDoc
    }

    /**
     * The call order fixes the section order, and init must come first because every later step
     * reads mDocument. CPI12 is the base density; the title rows override it with CPI10.
     */
    override fun create(documentId: Int?) {
        init(documentId)
        setFontDensity(PrintElement.CPI12)
        createPageHeader()
        createPrintHeader()
        createPrintBody()
        createPrintFooter1()
        createPrintSummary()
        createPrintSummary1()
        createPageFooter()
    }

    private fun init(documentId: Int?) {
        mDocumentId = documentId
        // The !! throws if no id is given. If the lookup yields null, the metadata block below is
        // skipped and the null reaches Validate.notNull.
        mDocument = FinancialDocument.find(mDocumentId!!)
        if (null != mDocument) {
            // A null type is looked up as 0. Any type that getType does not map to Kp gets the
            // payment-out title, so the title reads like "DOWÓD WPŁATY <number> z dnia <date>"
            // only for Kp.
            val docTypeText = if (DocumentType.getType(mDocument!!.type ?: 0) == DocumentType.Kp) KP_TEXT else KW_TEXT
            // A missing issue date falls back to the current time, both here and in the info
            // table.
            val issueDateText = DateTimeField.formatDateTime(mDocument!!.issueDate ?: Date())
            setMetaData("$docTypeText ${mDocument!!.number} z dnia $issueDateText", mDocument!!.customer?.name)
        }
        Validate.notNull(mDocument)
    }

    private fun createPageHeader() {
        val section = PrintSection(this, PrintSection.PAGE_HEADER)
        addSection(section)

        createCompanyPageHeader(section)
        createFinancialNumber(section)
        createDocumentInfo(section)
    }

    /**
     * Two-column label/value table. Every label cell is 26 characters wide and every value starts
     * at xPosChar 26, so all values line up in one column. The table holds the issue date,
     * currency, till, payer and two address lines.
     */
    private fun createDocumentInfo(section: PrintSection) {
        if (null == mDocument)
            return
        var row: PrintRow = section.createRow()
        val ptBuilder = PrintTable.Builder(row)
        ptBuilder.columnsCount(2).columsWidths(floatArrayOf(15f, 85f))
        val dInfoTable = ptBuilder.build()
        row.add(dInfoTable)

        row = dInfoTable.createRow(section)
        val issueDateInfoBuilder = TextField.Builder(row)
        issueDateInfoBuilder.value(DOCUMENT_ISSUE_DATE_TEXT).widthChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(issueDateInfoBuilder.build())

        var issueDateBuilder = DateTimeField.Builder(row)
        // The date is printed with the given pattern; the <date_sep> markers are passed through to
        // DateTimeField as they stand.
        issueDateBuilder.value(if (mDocument!!.issueDate != null) mDocument!!.issueDate!! else Date()).format("yyyy<date_sep>MM<date_sep>dd").xPosChar(26).widthChar(-1)
            .alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(issueDateBuilder.build())

        row = dInfoTable.createRow(section)
        val currencyInfoBuilder = TextField.Builder(row)
        currencyInfoBuilder.value(CURRENCY_TEXT).widthChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(currencyInfoBuilder.build())

        val currencyBuilder = TextField.Builder(row)
            currencyBuilder.value(mDocument!!.currencySymbol).xPosChar(26).widthChar(-1).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(currencyBuilder.build())

        row = dInfoTable.createRow(section)
        val tillInfoBuilder = TextField.Builder(row)
        tillInfoBuilder.value(TILL_TEXT).widthChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(tillInfoBuilder.build())

        // The till is looked up only when the document has a tillId; a missing till or a missing
        // symbol or name prints as an empty string.
        val till = if (mDocument!!.tillId != null) Till.find(mDocument!!.tillId!!) else null
        val tillSymbol = if (till != null && null != till.symbol) till.symbol else ""
        val tillName = if (till != null && null != till.name) till.name else ""
        val tillBuilder = TextField.Builder(row)
        // Example: symbol "K1" and name "Main" print "[K1] Main"; with no till the cell is "[] ".
        tillBuilder.value(String.format("[%s] %s", tillSymbol,  tillName)).xPosChar(26).widthChar(-1)
            .alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(tillBuilder.build())

        row = dInfoTable.createRow(section)
        val payerInfoBuilder = TextField.Builder(row)
        // The label says payer for Kp and receiver for every other type, in the same way as the
        // title.
        payerInfoBuilder.value(if (DocumentType.getType(mDocument?.type?:0) == DocumentType.Kp) PAYER_KP_TEXT else PAYER_KW_TEXT).widthChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(payerInfoBuilder.build())

        // The payer is looked up by payerId, while the metadata in init reads the document's own
        // customer name, so the two can differ.
        var customer = if (mDocument!!.payerId != null) Customer.find(mDocument!!.payerId!!) else null
        // Line breaks in the name become spaces, CRLF pairs first, so it stays on one line.
        var customerName = (if (customer != null && customer.fullName != null) customer.fullName!! else "").replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING)
        var customerNameBuilder = TextField.Builder(row)
        customerNameBuilder.value(customerName).widthChar(-1).xPosChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(customerNameBuilder.build())

        // Each address row starts with an empty cell so the address sits under the name column.
        row = dInfoTable.createRow(section)
        customerNameBuilder = TextField.Builder(row)
        customerNameBuilder.elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(customerNameBuilder.build())
        customerNameBuilder = TextField.Builder(row)
        // Missing parts become empty strings; with no customer at all the row is a single space.
        val addr1 = String.format("%s %s", customer?.street ?: "", customer?.locumNumber ?: "")
        customerNameBuilder.value(addr1).widthChar(-1).xPosChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(customerNameBuilder.build())

        row = dInfoTable.createRow(section)
        customerNameBuilder = TextField.Builder(row)
        customerNameBuilder.elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(customerNameBuilder.build())
        customerNameBuilder = TextField.Builder(row)
        val addr2 = String.format("%s %s", customer?.postalCode ?: "", customer?.city ?: "")
        customerNameBuilder.value(addr2).widthChar(-1).xPosChar(26).alignText(PrintElement.ALIGN_LEFT).elementType(PrintElement.TYPE_CELL_COLOR)
        row.add(customerNameBuilder.build())

        section.createEmptyRow()
    }

    /**
     * Title block as a one-column table with one header row and keepTogether, so the document type
     * and number print as a unit, bold, double-wide and centred.
     */
    private fun createFinancialNumber(section: PrintSection) {
        if (null == mDocument)
            return

        var row: PrintRow = section.createRow()
        var ptBuilder = PrintTable.Builder(row)
        ptBuilder.headerRows(1).columnsCount(1).columsWidths(floatArrayOf(100f)).keepTogether(true)
        val dInfoTable = ptBuilder.build()
        row.add(dInfoTable)

        row = dInfoTable.createRow(section)
        // The title rows override the CPI12 set in create with CPI10.
        row.fontDensity = PrintElement.CPI10
        val documentTextBuilder = TextField.Builder(row)
        val docType = DocumentType.getType(mDocument?.type?:0)
        val docTypeText = if (docType == DocumentType.Kp) KP_TEXT else KW_TEXT
        documentTextBuilder.value(docTypeText).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE).elementType(
            PrintElement.TYPE_CELL
        )
        row.add(documentTextBuilder.build())

        row = dInfoTable.createRow(section)
        row.fontDensity = PrintElement.CPI10
        val numberBuilder = TextField.Builder(row)
        numberBuilder.value(mDocument!!.number).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE).elementType(
            PrintElement.TYPE_CELL
        )
        row.add(numberBuilder.build())

        section.createEmptyRow()
    }

    /**
     * Builds a 70/30 two-column table whose three header rows are a dashed line, the column titles
     * and another dashed line, matching headerRowsTxt(3). createPrintHeader passes false for
     * skipFirstHeader and createDetails passes true. The table is returned so the caller can add
     * data rows to it.
     */
    private fun createTableHeader(section: PrintSection, skipTableHeader: Boolean): PrintTable {

        //-------------------------
        //Nagłówek tabeli
        //-------------------------
        var row: PrintRow = section.createRow()
        var ptBuilder = PrintTable.Builder(row)
        ptBuilder.headerRows(1).headerRowsTxt(3).columnsCount(2).columsWidths(floatArrayOf(70f, 30f))
            .skipFirstHeader(skipTableHeader)
        val docDetailsTable = ptBuilder.build()
        row.add(docDetailsTable)

        row = docDetailsTable.createRow(section)

        val separatorBuilder: HorizontalLine.Builder = HorizontalLine.Builder(row)
        // The 96-character dash line spans both columns: the 60-character text column, the
        // 34-character amount column and their separators.
        separatorBuilder.value("-").widthChar(96)
        row.add(separatorBuilder.build())

        row = docDetailsTable.createRow(section)
        addTableColum(row, DOCUMENT_DETAILS_TEXT, 60, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_COLUMN_HEADER)
        // The header puts "|" between the two columns, while data rows use a plain space.
        addTableColum(row, DOCUMENT_KWOTA_TEXT, 34, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER)

        // the closing separator reuses the builder of the opening one
        docDetailsTable.createRow(section).add(separatorBuilder.build())

        return docDetailsTable
    }

    private fun createPrintHeader() {
        val section = PrintSection(this, PrintSection.PRINT_HEADER)
        addSection(section)

        // The repeated column header is built only when options are present and detail printing is
        // on.
        if (null != mPrintOptions && mPrintOptions!!.isPrintDocDetails) {
            createTableHeader(section, false)
        }
    }

    /**
     * Creates the body table with its own header, adds one row per detail when detail printing is
     * enabled, and then always adds the total rows and the amount in words. When details are off,
     * the table holds only headers and the total.
     */
    private fun createDetails(section: PrintSection) {
        if (null == mDocument)
            return

        //-------------------------
        //Nagłówek tabeli
        //-------------------------
        val docDetailsTable: PrintTable = createTableHeader(section, true)
        //-------------------------
        //Pozycje dokumentu
        //-------------------------
        if (null != mPrintOptions && mPrintOptions!!.isPrintDocDetails) {
            for (detail in mDocument!!.documentDetailsList) {
                val row: PrintRow = docDetailsTable.createRow(section)

                val dTitle = if (null != detail.title) detail.title!! else ""
                // Line breaks in a detail title are flattened to spaces in the same way as the
                // payer name, so each detail stays on one row.
                addTableColum(row, dTitle.replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING), 60, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_CHECKED)
                addTableColum(row, detail.getAmountInfoForPrinter(), 34, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED)
            }
        }

        //-------------------------
        //Podsumowanie dokumentu
        //-------------------------
        docDetailsTable.summaryRows = 1
        // summaryRows is set before the three summary rows (dashes, total, dashes) are created.
        var row = docDetailsTable.createRow(section)
        val separatorBuilder = HorizontalLine.Builder(row)
        separatorBuilder.value("-").widthChar(96)
        row.add(separatorBuilder.build())

        row = docDetailsTable.createRow(section)
        addTableColum(row, DETAILS_SUMMARY_TEXT, 60, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY)
        // The total text comes from the document itself, with " / " passed as the separator.
        addTableColum(row, mDocument!!.getAmountInformation(true, " / "), 34, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY)

        docDetailsTable.createRow(section).add(separatorBuilder.build())

        // This row goes straight into the section, not the table, so the amount in words prints
        // below the table frame.
        row = section.createRow()
        val sumTextBuilder = TextField.Builder(row)
        // "Słownie: " is exactly 9 characters, so the value at xPosChar 9 follows it directly.
        sumTextBuilder.value("Słownie: ").widthChar(9).alignText(PrintElement.ALIGN_LEFT)
        row.add(sumTextBuilder.build())

        val amountToWords = AmountToWords()
        val sumValueBuilder = TextField.Builder(row)
        // A null amount is spelled out as 0.0.
        sumValueBuilder.value(amountToWords.ToWords(if (mDocument!!.amount != null) mDocument!!.amount!!.toDouble() else 0.0, false))
                       .widthChar(-1).xPosChar(9).alignText(PrintElement.ALIGN_LEFT)
        row.add(sumValueBuilder.build())
    }

    private fun createPrintBody() {
        val section = PrintSection(this, PrintSection.PRINT_BODY)
        // The body section asks for the print header to be repeated when it continues on a new
        // page.
        section.isPrintHeaderOnNewPage = true
        addSection(section)

        //-------------------------
        //Pozycje dokumentu
        //-------------------------
        createDetails(section)
   }

    /**
     * Signature block in a three-column 33/34/33 table: two spacer rows, the issuing user's name
     * over the first column, a dotted line and label for each of three signers, two more spacer
     * rows, then dotted lines and labels for the amount and the two parties.
     */
    private fun createSignatures(section: PrintSection) {
        if (null == mDocument)
            return

        var row: PrintRow = section.createRow()
        val ptBuilder = PrintTable.Builder(row)
        ptBuilder.columnsCount(3).columsWidths(floatArrayOf(33f, 34f, 33f))
        val signaturesTable = ptBuilder.build()
        row.add(signaturesTable)

        signaturesTable.createRow(section)

        signaturesTable.createRow(section)

        // Only the first cell gets text, the current user's name from ApplicationContext; the two
        // empty cells keep the row's three-cell shape.
        row = signaturesTable.createRow(section)
        // wystawil
        addTableColum(row, ApplicationContext.getInstance().applicationInfo.userNameText, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91)
        // sprawdzil
        addTableColum(row, "", 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL)
        // zatwierdzil
        addTableColum(row, "", 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL)

        // The three dotted lines are placed with the values 1, 33 and 65, one per column.
        row = signaturesTable.createRow(section)
        // wystawil
        addTableColum(row, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 1)
        // sprawdzil
        addTableColum(row, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 33)
        // zatwierdzil
        addTableColum(row, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 65)

        row = signaturesTable.createRow(section)
        // wystawil
        addTableColum(row, WYSTAWIL_TEXT, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)
        // sprawdzil
        addTableColum(row, SPRAWDZIL_TEXT, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)
        // zatwierdzil
        addTableColum(row, ZATW_TEXT, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)

        signaturesTable.createRow(section)

        signaturesTable.createRow(section)

        // The first cell holds a single space instead of dots, so no line is drawn above the
        // "Kwotę:" label.
        row = signaturesTable.createRow(section)
        // kwota
        addTableColum(row, SPACE_STRING, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)
        // przyjal/wyplacil
        addTableColum(row, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 33)
        // wplacil/otrzymal
        addTableColum(row, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 65)

        // The two party labels switch between the Kp wording and the wording for every other type.
        row = signaturesTable.createRow(section)
        // kwota
        addTableColum(row, KWOTA_TEXT, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)
        // przyjal/wyplacil
        addTableColum(row, if (DocumentType.getType(mDocument?.type?:0) == DocumentType.Kp) KP_PRZYJAL_TEXT else KW_WYPLACIL_TEXT, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)
        // wplacil/otrzymal
        addTableColum(row, if (DocumentType.getType(mDocument?.type?:0) == DocumentType.Kp) KP_WPLACIL_TEXT else KW_OTRZYMAL_TEXT, 32, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL)
    }

    /**
     * Signatures go into their own summary section, added after the remarks section.
     */
    private fun createPrintSummary() {
        val section = PrintSection(this, PrintSection.PRINT_SUMMARY)
        addSection(section)

        //-------------------------
        //Podpisy stron
        //-------------------------
        createSignatures(section)
    }

    /**
     * Remarks get a separate summary section, added in create before the signatures.
     */
    private fun createPrintFooter1() {
        val section = PrintSection(this, PrintSection.PRINT_SUMMARY)
        addSection(section)

        createDocumentRemarks(section)
    }

    private fun createDocumentRemarks(section: PrintSection) {
        if (null == mDocument)
            return

        val docRemaks = mDocument!!.remarks
        // Nothing is printed when options are missing, remarks printing is off, or the remarks are
        // null or empty.
        if (null == mPrintOptions || !mPrintOptions!!.isDocumentRemarks || docRemaks.isNullOrEmpty())
            return

        // Removing CR before splitting on LF makes CRLF and LF text split alike: "a\r\nb" becomes
        // the rows "a" and "b". A trailing LF yields a final empty row.
        val remarks = docRemaks.replace(CR_STRING, EMPTY_STRING)
        var row = section.createRow()
        val remarksTitleBuilder = TextField.Builder(row)
        remarksTitleBuilder.value("\nUwagi:")
        row.add(remarksTitleBuilder.build())

        for (remarkLine in remarks.split(LF_STRING)) {
            row = section.createRow()
            val remarksInfoBuilder = TextField.Builder(row)
            remarksInfoBuilder.value(remarkLine)
            row.add(remarksInfoBuilder.build())
        }
    }

    /**
     * The company footer section is kept together so that block is not split across pages.
     */
    private fun createPrintSummary1() {
        val section = PrintSection(this, PrintSection.PRINT_SUMMARY)
        section.isKeepTogether = true
        addSection(section)

        //-------------------------
        //Informacje o firmie
        //-------------------------
        createCompanyPrintFooter(section)
    }

    /**
     * The page footer section is not built; create still calls this method as its last step.
     */
    private fun createPageFooter() {

    }

    companion object {
        private const val CR_STRING = "\r"
        private const val LF_STRING = "\n"
        private const val CRLF_STRING = "\r\n"
        private const val SPACE_STRING = " "
        private const val EMPTY_STRING = ""
        private const val TILL_TEXT = "Kasa:"
        private const val DOCUMENT_ISSUE_DATE_TEXT = "Data wystawienia:"
        private const val CURRENCY_TEXT = "Waluta:"
        private const val PAYER_KW_TEXT = "Odbierający:"
        private const val PAYER_KP_TEXT = "Wpłacający:"
        private const val KP_TEXT = "DOWÓD WPŁATY"
        private const val KW_TEXT = "DOWÓD WYPŁATY"
        private const val DOCUMENT_WORDS_TEXT = "Słownie:"

        private const val DOCUMENT_DETAILS_TEXT = "Pozycje dokumentu"
        private const val DOCUMENT_KWOTA_TEXT = "Kwota"
        private const val DETAILS_SUMMARY_TEXT = "Razem:"

        /**
         * One dotted signature line; the same string is used for all five signature places.
         */
        private const val SIGNATURE_DOTS_STRING = "......................................................"
        private const val WYSTAWIL_TEXT = "wystawił"
        private const val SPRAWDZIL_TEXT = "sprawdził"
        private const val ZATW_TEXT = "zatwierdził"
        private const val KWOTA_TEXT = "Kwotę:"
        private const val KP_WPLACIL_TEXT = "wpłacił"
        private const val KP_PRZYJAL_TEXT = "przyjął"
        private const val KW_WYPLACIL_TEXT = "wypłacił"
        private const val KW_OTRZYMAL_TEXT = "otrzymał"
    }
}
