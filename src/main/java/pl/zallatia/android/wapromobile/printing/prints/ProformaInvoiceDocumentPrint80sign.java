/*
 * Lays out a pro forma invoice for an order document as a series of print sections for a thermal
 * printer, using the PrintBase layout helpers. create loads the order and checks whether the
 * configured printer model is COMPART. It then adds sections in a fixed order: a page header with
 * company, date, number and parties; a table header kept together; one table entry per document
 * detail; totals, tax breakdown, amount due and signatures; and finally remarks, the company
 * footer and trailing blank lines. Every builder reads the shared fields mDocument, mPriceForm and
 * _isCompart, so init and the printer check must run before any section is built. Many column
 * widths and positions switch on _isCompart.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ValueFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderBL;
import pl.zallatia.android.wapromobile.entity.document.DocumentTax;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.entity.sku.PriceForm;
import pl.zallatia.android.wapromobile.printing.AmountToWords;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsTradeDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
import pl.zallatia.android.wapromobile.printing.printbuilder.NumericField;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;
import pl.zallatia.android.wapromobile.utils.preferences.PrinterConfigurationPref;

/**
 * Column widths are repeated in the table header, detail and summary builders; changing a width in
 * one of them without the others leaves headers, values and totals out of line.
 */
public class ProformaInvoiceDocumentPrint80sign extends PrintBase {

    // region Tutuly pierwszej sekcji

    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
    /**
     * Prefix printed before the document number; with its trailing space it takes 29 characters,
     * which sets how long a number can be before createInvoiceNumber breaks the heading on
     * COMPART.
     */
    private static final String INOVICE_NUMBER_TEXT = "Faktura PRO Forma wg zam. nr";
    private static final String ORIGINAL_COPY_TEXT = "ORYGINA\u0141 / KOPIA";
    private static final String SELLER_TEXT = "Sprzedawca/podatnik";
    private static final String RECIPIENT_TEXT = "Odbiorca";
    private static final String RECIPIENT_PAYER_TEXT = "Nabywca";
    private static final String BANK_TEXT = "Bank";
    private static final String BANK_ACCOUNT_TEXT = "Nr konta";
    private static final String NIP_TEXT = "NIP:";
    private static final String PESEL_TEXT = "PESEL:";
    private static final String RECIPIENT_SIGNATURE_TEXT1 = "podpis i piecz\u0119\u0107 os. upowa\u017cnionej";
    private static final String RECIPIENT_SIGNATURE_TEXT2 = "do wystawienia faktury";

    // endregion

    //region Tutuly sekcji drugiej
    private static final String DETAIL_ROWINDEX_TEXT = "Lp";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub us\u0142ugi";
    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
    /**
     * Embedded line breaks spread a caption over header rows; createDetailsTableHeader reads
     * entries 0 to 2 of each split caption, so a caption is laid out over at most three rows.
     */
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_QUANTITY_TEXT = "Ilo\u015b\u0107";

    private static final String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
    private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
    private static final String DETAIL_WORTH_NET_TEXT = "Warto\u015b\u0107\nnetto\n(z\u0142)";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Warto\u015b\u0107\nbrutto\n(z\u0142)";
    private static final String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu\n(z\u0142)";
    private static final String DETAIL_GROSS_PRICE_TEXT = "Cena brutto\nbez rabatu\n(z\u0142)";
    private static final String DETAIL_DISCOUNT_TEXT = "Narzut\nRabat\n%";
    private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto\n(z\u0142)";
    private static final String DETAIL_GROSS_PRICE_DISCOUNT_TEXT = "Cena jedn.\nbrutto\n(z\u0142)";


    private static final String DETAIL_TAX_VALUE_TEXT = "St\n%";
    private static final String DETAIL_WORTH_TAX_TEXT = "Kwota\npodatku\n(z\u0142)";

    private static final String SUM_WORTH_TEXT = "RAZEM:";
    /**
     * Printed in the rate column of the grand-total row of the tax table, where no single rate
     * applies.
     */
    private static final String NULL_TAX_TEXT = "XX";
    private static final String TOTAL_TEXT = "OG\u00d3\u0141EM:";
    private static final String TO_PAY_TEXT = "DO ZAP\u0141ATY:";
    private static final String IN_WORDS_TEXT = "S\u0142ownie:";
    private static final String LEFT_TO_PAY_TEXT = "POZOSTA\u0141O DO ZAP\u0141ATY:";
    private static final String PAID_BY_CASH_TEXT = "ZAP\u0141ACONO GOT\u00d3WK\u0104";
    //endregion

    private final PrintOptionsTradeDoc mPrintOptions;

    /**
     * Set by init and read by every section builder, so it must be loaded before create builds any
     * section.
     */
    private DocumentOrderBL mDocument;
    /**
     * Price form of the order; in the header and detail columns KNetto selects net prices and
     * captions, and any other value selects gross ones.
     */
    private PriceForm mPriceForm;
    /**
     * True when the configured thermal printer model equals COMPART; it switches widths, x
     * positions and wrapping throughout the layout.
     */
    private boolean _isCompart;

    /**
     * The options must be a PrintOptionsTradeDoc; for any other PrintOptionsBase the cast below
     * throws ClassCastException.
     */
    public ProformaInvoiceDocumentPrint80sign(PrintOptionsBase printOptions) {
        super(printOptions);
        mPrintOptions = (PrintOptionsTradeDoc) printOptions;
    }

    @Override
    public void create(Integer documentId) throws Exception {
        // Runs first because every later step reads mDocument and mPriceForm.
        init(documentId);

        // The printer model is read before any section is built, since _isCompart decides widths
        // and positions in all of them.
        PrinterConfigurationPref printerConfigurationPref = new PrinterConfigurationPref(mPrintOptions.getContext(), false);
        _printerThermalModelType = printerConfigurationPref.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue());
        printerConfigurationPref.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue());
        _isCompart = _printerThermalModelType == ThermalPrinterModelType.COMPART.getValue();

        // Sections print in the order they are added: header parts first, then the table body,
        // then the summary blocks and the closing footer.
        setFontDensity(PrintElement.CPI20);
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintFooter();
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
    }

    private void init(Integer documentId) throws Exception {
        mDocumentId = documentId;

        // The lookup uses the order-document context, and the cast requires the returned object to
        // be a DocumentOrderBL.
        mDocument = (DocumentOrderBL) Document.find(mDocumentId, DocumentContextType.OrderDocument);
        Validate.notNull(mDocument);

        // Metadata takes the document number and the buyer's name, so the document's customer must
        // be present at this point.
        setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());

        mPriceForm = PriceForm.getPriceForm(mDocument.getPriceForm());
    }

    private void createPageHeader() throws Exception {
        // Company block, issue date, invoice number and the party blocks all append rows to this
        // one section, in that order.
        PrintSection pageHeaderSection = new PrintSection(this, PrintSection.PAGE_HEADER);
        addSection(pageHeaderSection);
        createCompanyPageHeader(pageHeaderSection, PrintElement.CPI20, false);
        createIssuePlaceDate(pageHeaderSection);
        createInvoiceNumber(pageHeaderSection);
        createSellerRecipient(pageHeaderSection);
    }

    private void createPrintHeader() throws Exception {
        PrintSection printHeaderSection = new PrintSection(this, PrintSection.PRINT_HEADER);
        // Kept together so the table header rows are not split across a page.
        printHeaderSection.setKeepTogether(true);
        addSection(printHeaderSection);
        createDetailsTableHeader(printHeaderSection);
    }

    private void createPrintBody() throws Exception {
        PrintSection printBodySection = new PrintSection(this, PrintSection.PRINT_BODY);
        // The body is flagged to print the header section again on a new page, which is why it is
        // added after the print header section.
        printBodySection.setPrintHeaderOnNewPage(true);
        addSection(printBodySection);
        createDetailsTableRows(printBodySection);
    }

    private void createPrintFooter() throws Exception {
        // The summary is split into separate sections: line totals kept together, then the tax
        // table, then the amount due with signatures, then remarks and the footer.
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        printFooterSection.setKeepTogether(true);
        addSection(printFooterSection);
        createDetailsTableSummary(printFooterSection);
    }

    private void createPrintFooter1() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        addSection(printFooterSection);
        createTaxTable(printFooterSection);
    }

    private void createPrintFooter2() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        addSection(printFooterSection);
        createToPay(printFooterSection);
        createSignatures(printFooterSection);
    }

    private void createPrintFooter3() throws Exception {

        // Remarks come before the company footer; both share this last section, followed by the
        // blank lines.
        PrintSection printFooterSection1 = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printFooterSection1);
        createDocumentRemarks(printFooterSection1);
        createCompanyPrintFooter(printFooterSection1, PrintElement.CPI20, false);

        // Appends the configured number of blank lines at the very end; a count of zero or less
        // adds none.
        for (int i = 0; i < mPrintOptions.getCountEndEmptyLine(); i++)
            addEmptyLineToEnd(printFooterSection1);

    }

    private void createIssuePlaceDate(PrintSection pageHeaderSection) throws Exception {
        PrintRow row = pageHeaderSection.createRow();
        row.setFontDensity(_isCompart ? 1 : 3);
        row.addFontOption(PrintElement.BOLD);
        // A missing issue date still prints the caption, followed by an empty value.
        String issueDate = String.format("%s %s", ISSUE_DATE_TEXT, mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : "");

        TextField.Builder placeDateTextField = new TextField.Builder(row);
        placeDateTextField.value(issueDate).widthChar(-1).alignText(_isCompart ? 2 : 4);
        if (_isCompart)
            placeDateTextField.xPosChar(15);
        else
            placeDateTextField.xPosChar(0);

        row.add(placeDateTextField.build());
        pageHeaderSection.createEmptyRow();
    }

    private void createInvoiceNumber(PrintSection pageHeaderSection) throws Exception {
        final String invoiceDesc1 = INOVICE_NUMBER_TEXT;
        String invoiceDesc = String.format("%s %s", invoiceDesc1, mDocument.getNumber());
        // Only on COMPART is the number moved to a second line, and only when the one-line text is
        // longer than 34 characters. For example, a 9-character number such as ZO 123/45 gives 29
        // + 9 = 38 characters and is split; other printers always take the single-line branch.
        if (invoiceDesc.length() > 34 && _isCompart) {
            invoiceDesc = String.format("%s \n%s", invoiceDesc1, mDocument.getNumber());

            PrintRow row = pageHeaderSection.createRow();
            TextField.Builder textField = new TextField.Builder(row);
            textField.value(invoiceDesc)
                    .widthChar(!_isCompart ? -1 : 67).alignText(!_isCompart ? 2 : 0)
                    .addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
            row.add(textField.build());
        } else {
            invoiceDesc = String.format("%s %s", invoiceDesc1, mDocument.getNumber());

            PrintRow row = pageHeaderSection.createRow();
            TextField.Builder textField = new TextField.Builder(row);
            textField.value(invoiceDesc)
                    .widthChar(!_isCompart ? -1 : 67).alignText(!_isCompart ? 2 : 0)
                    .addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
            row.add(textField.build());
        }

        // The original/copy caption is optional; the empty row after the number is always added,
        // with a second one after the caption when it is printed.
        if (mPrintOptions.isPrintTitleOrginalOrCopyt()) {
            pageHeaderSection.createEmptyRow(true);
            PrintRow row = pageHeaderSection.createRow();
            row.setFontDensity(PrintElement.CPI12);
            TextField.Builder invoiceSignature = new TextField.Builder(row);
            invoiceSignature.value(ORIGINAL_COPY_TEXT)
                    .widthChar(-1).alignText(PrintElement.ALIGN_CENTER);
            row.add(invoiceSignature.build());

        }

        pageHeaderSection.createEmptyRow(true);
    }

    private void createSellerRecipient(PrintSection pageHeaderSection) throws Exception {
        // Left column width is 30 characters on COMPART and 39 elsewhere; right-column titles and
        // payer lines start two characters past it, at 32 or 41.
        final int col1Length = _isCompart ? 30 : 39;
        final int col2Length = col1Length + 2;

        //wypełnij Komórkę "Sprzedawca"
        Customer sellerCustomer = new Customer();
        // The company is copied into a temporary Customer so the same name and address formatting
        // serves both columns; taxPayer 1 makes the address block print an NIP line.
        sellerCustomer.prepareNew();
        sellerCustomer.setFullName(mCompany.getCompanyFullName());
        sellerCustomer.setNip(mCompany.getNip());
        sellerCustomer.setTaxPayer(1);
        sellerCustomer.setPostalCode(mCompany.getPostalCode());
        sellerCustomer.setCity(mCompany.getCity());
        sellerCustomer.setStreet(mCompany.getStreet());
        sellerCustomer.setLocumNumber(mCompany.getLocumNumber());


        //wypełnij komórke "Nabywca"
        String col2Title = RECIPIENT_PAYER_TEXT;
        Customer col2Customer;
        //pobierz z dyspozycji Nabywcę
        Customer recipientCustomer = mDocument.getCustomer();
        //jezeli Nabywca <> Płatnik - to pobierz obiekty Customer celem wyświetlenia danych w kolumnie "Odbiorca"
        Customer payerCustomer = Customer.find(mDocument.getPayerId());
        if (payerCustomer == null)
            payerCustomer = recipientCustomer;

        // The buyer counts as the payer when their ids compare equal. A document without a
        // separate payer has its buyer as the payer, set above.
        boolean buyerIsPayer = ((recipientCustomer != null) && (payerCustomer != null)
                && (recipientCustomer.getCustomerId().compareTo(payerCustomer.getCustomerId()) == 0));

        List<String> col1Text = new ArrayList<String>();
        List<String> col2Text = new ArrayList<String>();

        List<String> col3Text = new ArrayList<String>();
        // When buyer and payer differ, the middle column is titled Odbiorca and shows the
        // document's customer. The payer's name and address go into col3Text, printed further down
        // under a Nabywca heading beside the bank rows. When they match, the middle column is
        // titled Nabywca and shows the payer.
        if (!buyerIsPayer) {
            col2Customer = payerCustomer;
            col2Title = RECIPIENT_TEXT;
            textToRows(col3Text, col2Customer.getFullName(), col1Length, 3);
            createCustomerAdressColumn(col3Text, col2Customer);

            col2Customer = recipientCustomer;
        } else
            col2Customer = payerCustomer;

        // Names are wrapped to the column width before address lines are appended to the same
        // lists.
        textToRows(col1Text, sellerCustomer.getFullName(), col1Length, 3);
        textToRows(col2Text, col2Customer.getFullName(), col1Length, 3);

        //wyświetl tytuły kolumn
        PrintRow row = pageHeaderSection.createRow();
        // Rows marked this way appear only on the first page, so the party blocks are not repeated
        // on later pages.
        row.setPrintOnlyOnFirstPage(true);
        TextField.Builder col1TitleField = new TextField.Builder(row);
        col1TitleField.value(SELLER_TEXT).widthChar(col1Length).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
        row.add(col1TitleField.build());

        TextField.Builder col2TitleField = new TextField.Builder(row);
        col2TitleField.value(col2Title).widthChar(col1Length).xPosChar(col2Length).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
        row.add(col2TitleField.build());

        // On non-COMPART printers the names are printed first with font flags 1 and the lists are
        // then cleared, so the pass below prints only address lines with flags 0. On COMPART the
        // lists are kept, so names and addresses print together in one pass with flags 0.
        if (!_isCompart) {
            createPrintColumns(pageHeaderSection, col1Text, col2Text, col1Length, 1);
            col1Text.clear();
            col2Text.clear();
        }

        // createCustomerAdressColumn adds three lines to each list; createPrintColumns indexes
        // col2Text for every col1Text entry, so col2Text must be at least as long as col1Text.
        createCustomerAdressColumn(col1Text, sellerCustomer);
        createCustomerAdressColumn(col2Text, col2Customer);

        //wyświetl kolumny adresów
        createPrintColumns(pageHeaderSection, col1Text, col2Text, col1Length, 0);
        //dodaj wiersz pusty
        pageHeaderSection.createEmptyRow();

        // lp indexes the next unprinted col3Text line; each row below takes the following payer
        // line, so the payer block runs down the right side alongside the bank name and account
        // rows.
        int lp = 0;

        // The heading row puts a one-space field on the left and the Nabywca title on the right;
        // it appears only when a separate payer exists.
        if (col3Text.size() > 0) {
            PrintRow row1 = pageHeaderSection.createRow();
            row1.setPrintOnlyOnFirstPage(true);
            TextField.Builder col2 = new TextField.Builder(row1);
            col2.value(" ").widthChar(col1Length);
            row1.add(col2.build());

            TextField.Builder col1 = new TextField.Builder(row1);
            col1.value(RECIPIENT_PAYER_TEXT).widthChar(col1Length).xPosChar(col2Length).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
            row1.add(col1.build());

        }

        if (col3Text.size() > 0) {
            PrintRow row6 = pageHeaderSection.createRow();
            row6.setPrintOnlyOnFirstPage(true);
            TextField.Builder firstRowBuilder = new TextField.Builder(row6);
            firstRowBuilder.value(col3Text.get(lp)).widthChar(col1Length).xPosChar(col2Length).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row6.add(firstRowBuilder.build());
            lp++;
        }

        final String bankText = String.format("%s ", BANK_TEXT);
        PrintRow footerPrintRow = pageHeaderSection.createRow();
        footerPrintRow.setPrintOnlyOnFirstPage(true);
        // col1_bank is the length of the bank caption plus space, 5 characters. The bank name
        // wraps into the rest of the column, e.g. 39 - 5 = 34 characters on non-COMPART printers,
        // and continuation rows start at column 5 so they line up under the name.
        int col1_bank = bankText.length();


        TextField.Builder bank_1 = new TextField.Builder(footerPrintRow);
        bank_1.value(bankText).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        footerPrintRow.add(bank_1.build());


        {
            List<String> bankText1 = new ArrayList<String>();
            String bankName = mCompany.getBankName();

            textToRows(bankText1, bankName, col1Length - col1_bank, 0);
            // The first wrapped bank line shares the caption's row; later lines go on rows of
            // their own below.
            if (bankText1.size() > 0) {
                TextField.Builder bank2 = new TextField.Builder(footerPrintRow);
                bank2.value(bankText1.get(0)).widthChar(col1Length - col1_bank);
                footerPrintRow.add(bank2.build());
            }
            // Each bank row also takes the next payer line while any remain.
            if (col3Text.size() > lp) {
                TextField.Builder col2text = new TextField.Builder(footerPrintRow);
                col2text.value(col3Text.get(lp)).widthChar(col1Length).xPosChar(col2Length).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
                footerPrintRow.add(col2text.build());
                lp++;
            }

            for (int i = 1; i < bankText1.size(); i++) {
                PrintRow footerPrintRow1 = pageHeaderSection.createRow();
                footerPrintRow1.setPrintOnlyOnFirstPage(true);
                {
                    TextField.Builder col1 = new TextField.Builder(footerPrintRow1);
                    col1.value(bankText1.get(i)).widthChar(col1Length - col1_bank).xPosChar(col1_bank);
                    footerPrintRow1.add(col1.build());
                }

                if (col3Text.size() > lp) {
                    TextField.Builder col2text = new TextField.Builder(footerPrintRow1);
                    col2text.value(col3Text.get(lp)).widthChar(col1Length).xPosChar(col2Length);
                    // Only payer lines at indexes 0 to 2 are bold italic here; later ones print
                    // plain.
                    if (lp < 3)
                        col2text.addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
                    footerPrintRow1.add(col2text.build());
                    lp++;
                }
            }
        }

        final String accountText = String.format("%s ", BANK_ACCOUNT_TEXT);
        {
            PrintRow footerPrintRow1 = pageHeaderSection.createRow();
            footerPrintRow1.setPrintOnlyOnFirstPage(true);

            // The account number gets the left column width minus the 9-character account caption,
            // e.g. 39 - 9 = 30 on non-COMPART printers.
            int col1_bank1 = accountText.length();

            TextField.Builder account1 = new TextField.Builder(footerPrintRow1);
            account1.value(accountText).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            footerPrintRow1.add(account1.build());

            TextField.Builder account2 = new TextField.Builder(footerPrintRow1);
            account2.value(mCompany.getAccountNumber()).widthChar(col1Length - col1_bank1);
            footerPrintRow1.add(account2.build());

            if (col3Text.size() > lp) {
                TextField.Builder col2text = new TextField.Builder(footerPrintRow1);
                col2text.value(col3Text.get(lp)).widthChar(col1Length).xPosChar(col2Length).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
                footerPrintRow1.add(col2text.build());
                lp++;
            }
        }

        // Payer lines left over after the bank and account rows are printed plain on rows of their
        // own.
        for (int i = lp; i < col3Text.size(); i++) {
            PrintRow footerPrintRow1 = pageHeaderSection.createRow();
            footerPrintRow1.setPrintOnlyOnFirstPage(true);

            TextField.Builder col2text = new TextField.Builder(footerPrintRow1);
            col2text.value(col3Text.get(i)).widthChar(col1Length).xPosChar(col2Length);
            footerPrintRow1.add(col2text.build());

        }

        pageHeaderSection.createEmptyRow(true);

    }

    /**
     * These widths must stay equal to the ones in createDetailRow for each _isCompart case so
     * every caption sits over its data.
     */
    private void createDetailsTableHeader(PrintSection printHeaderSection) throws Exception {
        final int indexColWidth = 3;
        final int indexColAlign = 0;
        final int nameColWidth = !_isCompart ? 43 : 35;
        final int codeColWidth = !_isCompart ? 14 : 6;
        final int quantityColWidth = !_isCompart ? 9 : 6;
        final int measureUnitWidth = !_isCompart ? 7 : 5;
        final int priceColWidth = !_isCompart ? 11 : 10;
        final int discount1priceColWidth = !_isCompart ? 11 : 10;
        final int valueWorthCol = !_isCompart ? 12 : 10;
        final int metodyCol = 4;
        final int byWriteTaxesCol = 10;
        final int valueGrossCol = !_isCompart ? 12 : 10;
        final int dataAlign = 2;

        PrintRow tablePrintRow = printHeaderSection.createRow();
        HorizontalLine.Builder line = new HorizontalLine.Builder(tablePrintRow);
        line.value("-").widthChar(_isCompart ? 67 : -1);
        tablePrintRow.add(line.build());

        // Each caption is split at its line breaks; entries 0 and 1 feed the two-row first block
        // and entries 0 to 2 the three-row price block.
        final String[] indexTextList = splitRows(DETAIL_ROWINDEX_TEXT, "\n", 3);
        final String[] nameTextList = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 3);
        final String[] codeCNTextList = splitRows(DETAIL_CN_CODE_TEXT, "\n", 3);
        final String[] codePKWiUTextList = splitRows(DETAIL_PKWIU_TEXT, "\n", 3);
        final String[] quantityTextList = splitRows(DETAIL_QUANTITY_TEXT, "\n", 3);
        final String[] measureUnitTextList = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 3);

        final String[] worthNetTextList = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 3);
        final String[] grossNetTextList = splitRows(DETAIL_GROSS_PRICE_TEXT, "\n", 3);
        final String[] discountTextList = splitRows(DETAIL_DISCOUNT_TEXT, "\n", 3);
        final String[] priceNetTextList = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", 3);
        final String[] priceGrossTextList = splitRows(DETAIL_GROSS_PRICE_DISCOUNT_TEXT, "\n", 3);

        final String[] worthNetValueTextList = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 3);

        final String[] taxValueTextList = splitRows(DETAIL_TAX_VALUE_TEXT, "\n", 3);

        final String[] worthByWriteTextList = splitRows(DETAIL_WORTH_TAX_TEXT, "\n", 3);

        final String[] worthGrossTextList = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 3);

        // The header mirrors the two-part layout of each detail: two rows for position, name,
        // code, quantity and unit, then three rows for prices and values.
        for (int i = 0; i < 2; i++) {
            PrintRow printRow = printHeaderSection.createRow();
            addTableColum(printRow, indexTextList[i], indexColWidth, indexColAlign);
            String nameCaption = nameTextList[i];
            // On the second caption row the name column names the index printed under each product
            // when an index mode is set; any other mode keeps the caption's own second line.
            if (i == 1)//druga linia naglowka
            {
                switch (mPrintOptions.getIndexPrintMode()) {
                    case KPrintCatalogueIndex:
                        nameCaption = CATALOG_INDEX_TEXT;
                        break;
                    case KPrintTradeIndex:
                        nameCaption = TRADE_INDEX_TEXT;
                        break;
                }
            }

            addTableColum(printRow, nameCaption, nameColWidth, dataAlign, "|");
            // The CN code takes precedence: the PKWiU column appears only when CN is off, neither
            // appears when both are off, and createDetailRow follows the same rule.
            if (mPrintOptions.isPrintCNCode())
                addTableColum(printRow, codeCNTextList[i], codeColWidth, dataAlign, "|");
            else if (mPrintOptions.isPrintPKWiU())
                addTableColum(printRow, codePKWiUTextList[i], codeColWidth, dataAlign, "|");


            addTableColum(printRow, quantityTextList[i], quantityColWidth, dataAlign, "|");
            addTableColum(printRow, measureUnitTextList[i], measureUnitWidth, dataAlign, "|");

        }

        // wiersze nagłówka z cenami i wartościami
        for (int i = 0; i < 3; i++) {
            PrintRow tablePrintRow2 = printHeaderSection.createRow();
            // With discount printing on, a base-price column and a 6-character discount column
            // come before the discounted price. Without it, only the discounted price column is
            // printed, and it gets no separator.
            if (mPrintOptions.isPrintDiscount()) {
                addTableColum(tablePrintRow2, (mPriceForm == PriceForm.KNetto) ? worthNetTextList[i] : grossNetTextList[i], priceColWidth, dataAlign);
                addTableColum(tablePrintRow2, discountTextList[i], 6, dataAlign, "|");
            }
            addTableColum(tablePrintRow2, (mPriceForm == PriceForm.KNetto) ? priceNetTextList[i] : priceGrossTextList[i], discount1priceColWidth, dataAlign, mPrintOptions.isPrintDiscount() ? "|" : null);

            addTableColum(tablePrintRow2, worthNetValueTextList[i], valueWorthCol, dataAlign, "|");
            addTableColum(tablePrintRow2, taxValueTextList[i], metodyCol, dataAlign, "|");
            addTableColum(tablePrintRow2, worthByWriteTextList[i], byWriteTaxesCol, dataAlign, "|");
            addTableColum(tablePrintRow2, worthGrossTextList[i], valueGrossCol, dataAlign, "|");
        }

        PrintRow tablePrintRow1 = printHeaderSection.createRow();
        HorizontalLine.Builder line1 = new HorizontalLine.Builder(tablePrintRow1);
        line1.value("-").widthChar(_isCompart ? 67 : -1);
        tablePrintRow1.add(line1.build());
    }

    /**
     * Each detail adds its own rows to the body; a dashed line then closes the table.
     */
    private void createDetailsTableRows(PrintSection printBodySection) throws Exception {

        for (DocumentDetail detail : mDocument.getDocumentDetailsList())
            createDetailRow(printBodySection, detail);

        PrintRow tablePrintRow = printBodySection.createRow();
        HorizontalLine.Builder line = new HorizontalLine.Builder(tablePrintRow);
        line.value("-").widthChar(_isCompart ? 67 : -1);
        tablePrintRow.add(line.build());
    }

    private void createDetailRow(PrintSection printBodySection, DocumentDetail detail) throws Exception {
        final int indexColWidth = 3;
        final int indexColAlign = 4;
        final int nameColWidth = !_isCompart ? 43 : 35;
        final int codeColWidth = !_isCompart ? 14 : 6;
        final int quantityColWidth = !_isCompart ? 9 : 6;
        final int measureUnitColWidth = !_isCompart ? 7 : 5;
        final int priceColWidth = !_isCompart ? 11 : 10;
        final int worthColWidth = !_isCompart ? 12 : 10;
        final int vatColWidth = 4;
        final int byWriteTaxesCol = 10;
        final int valueGrossCol = !_isCompart ? 12 : 10;
        final int dataAlign = 4;
        final int dataAlignCode = !_isCompart ? 4 : 2;
        // Quantity decimals come from a global parameter, read once for each detail.
        Integer quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

        Product p = detail.getProductWarehouse().getProduct();

        String cellValue;
        BigDecimal amount;

        PrintRow printRow = printBodySection.createRow();

        // The position column uses an empty separator so the name column follows right after it.
        addTableColum(printRow, detail.getDocumentPos(), indexColWidth, indexColAlign, "");

        cellValue = p.getFullNameWithParameterCheck();

        //wypełnij kolumnę nazwy towaru
        if (mPrintOptions.isPrintProductName2() && (p.getName2() != null))
            cellValue = cellValue + " " + p.getName2();

        List<String> cellTextList = new ArrayList<String>();
        textToRows(cellTextList, cellValue, nameColWidth, 0);

        //wypełnij kolumnę indeksów
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                // Index values are cut to the name column width rather than wrapped.
                cellTextList.add(substring(p.getCatalogIndex(), 0, nameColWidth));
                break;
            case KPrintTradeIndex:
                cellTextList.add(substring(p.getTradeIndex(), 0, nameColWidth));
                break;
        }

        //jeżeli dostępna uwaga dla towaru to ją dopisz
        if (mPrintOptions.isPrintDetailRemarks()) {
            String remarks = detail.getRemarks();
            if (remarks != null)
                textToRows(cellTextList, remarks.replace("\r\n", " ").replace("\n", " "), nameColWidth, 0);
        }

        // cellTextList must hold at least one line here; its first entries come from wrapping the
        // product name.
        addTableColum(printRow, cellTextList.get(0), nameColWidth, PrintElement.ALIGN_LEFT, " ");
        if (mPrintOptions.isPrintCNCode()) {
            cellValue = p.getCN_Code();
            addTableColum(printRow, cellValue, !_isCompart ? codeColWidth : 6, dataAlignCode, " ");
        } else if (mPrintOptions.isPrintPKWiU()) {
            cellValue = p.getPKWIU();
            addTableColum(printRow, cellValue, !_isCompart ? codeColWidth : 6, dataAlignCode, " ");
        }

        // ilość trzeba jeszcze podzielić przez przelicznik dokumentu dla toej pozycji
        BigDecimal quantity = detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128);
        // The quotient is then rounded to the configured decimals, and trailing zeros are trimmed
        // from the text.
        String quantityStr = DocumentMath.roundToText(quantity, quantityDecPlaces);
        quantityStr = Conversion.trimTrailingZeros(quantityStr);
        addTableColum(printRow, quantityStr, !_isCompart ? quantityColWidth : 6, dataAlign, " ");
        addTableColum(printRow, MeasureUnit.find(detail.getUnitId()).getName(), measureUnitColWidth, PrintElement.ALIGN_LEFT, " ");

        // Continuation rows carry only an empty position cell and the next name-column line.
        if (cellTextList.size() > 1) {
            for (int i = 1; i < cellTextList.size(); i++) {
                PrintRow printRow1 = printBodySection.createRow();
                addTableColum(printRow1, "", indexColWidth, dataAlign);
                addTableColum(printRow1, cellTextList.get(i), nameColWidth, PrintElement.ALIGN_LEFT, " ");
            }
        }

        // Prices and values go on a row of their own, under the three-row price header.
        PrintRow printRow1 = printBodySection.createRow();

        if (mPrintOptions.isPrintDiscount()) {
            amount = (mPriceForm == PriceForm.KNetto) ? detail.getNetPrice() : detail.getGrossPrice();
            addTableColum(printRow1, ValueFormatter.getStringValue(amount, "C"), !_isCompart ? priceColWidth : 10, dataAlign, null);

            BigDecimal discountTotal = detail.getDiscountTotal();
            // A missing discount prints as zero instead of passing null to the formatter.
            if (discountTotal == null)
                discountTotal = BigDecimal.ZERO;

            addTableColum(printRow1, ValueFormatter.getStringValue(discountTotal, "C"), 6, dataAlign, " ");
        }

        // The discounted unit price follows the price form like the base price; without discount
        // printing it has no leading separator, as in the header.
        amount = (mPriceForm == PriceForm.KNetto) ? detail.getNetPriceAllDiscounts() : detail.getGrossPriceAllDiscounts();
        addTableColum(printRow1, ValueFormatter.getStringValue(amount, "C"), !_isCompart ? priceColWidth : 10, dataAlign, !mPrintOptions.isPrintDiscount() ? null : " ");

        // Net worth after all discounts is printed whatever the price form, and it is reused below
        // to derive the tax.
        BigDecimal worthNetAllDiscounts = detail.getWorthNetAllDiscounts();
        addTableColum(printRow1, ValueFormatter.getStringValue(worthNetAllDiscounts, "C"), worthColWidth, dataAlign, " ");

        cellValue = detail.getTaxCode();
        addTableColum(printRow1, cellValue, vatColWidth, dataAlign, " ");

        // The line's tax is gross minus net after all discounts, rounded to 2 places, e.g. 123.00
        // - 100.00 = 23.00; it is derived here rather than read from the detail.
        BigDecimal painted = DocumentMath.roundToBigDecimal(detail.getWorthGrossAllDiscounts().subtract(worthNetAllDiscounts, MathContext.DECIMAL128), 2);
        addTableColum(printRow1, ValueFormatter.getStringValue(painted, "C"), byWriteTaxesCol, dataAlign, " ");

        amount = detail.getWorthGrossAllDiscounts();
        addTableColum(printRow1, ValueFormatter.getStringValue(amount, "C"), !_isCompart ? valueGrossCol : 10, dataAlign, " ");
    }

    /**
     * The label width stands in for every price column before net worth: 30 with discount columns,
     * 11 without, and 3 fewer on COMPART, so the totals fall under the value columns.
     */
    private void createDetailsTableSummary(PrintSection printFooterSection) throws Exception {
        final int worthColWidth = 12;
        final int vatColWidth = 4;
        final int byWriteTaxesCol = 10;
        final int valueGrossCol = !_isCompart ? 12 : 10;

        // wyświetl poziom podsumowanie
        PrintRow printRow = printFooterSection.createRow();

        // Only the total matching the price form is filled, net for KNetto and gross for KBrutto;
        // the other cell is null, and so are the rate and tax cells.
        BigDecimal worthNetTotal = (mPriceForm == PriceForm.KNetto) ? mDocument.getWorthNet() : null;
        BigDecimal worthGrossTotal = (mPriceForm == PriceForm.KBrutto) ? mDocument.getWorthGross() : null;

        int nameColWidthLocal = mPrintOptions.isPrintDiscount() ? 30 : 11;
        addTableColum(printRow, SUM_WORTH_TEXT, !_isCompart ? nameColWidthLocal : nameColWidthLocal - 3, PrintElement.ALIGN_RIGHT, "");
        addTableColum(printRow, ValueFormatter.getStringValue(worthNetTotal, "C"), worthColWidth, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, null, vatColWidth, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, null, !_isCompart ? byWriteTaxesCol : byWriteTaxesCol - 2, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, ValueFormatter.getStringValue(worthGrossTotal, "C"), !_isCompart ? valueGrossCol : 10, PrintElement.ALIGN_RIGHT, " ");
    }

    private void createTaxTable(PrintSection printFooterSection) throws Exception {

        // One row for each tax rate, then a grand-total row and a closing dashed line.
        for (DocumentTax row : mDocument.getDocumentTaxList()) {
            createTaxRow(printFooterSection, row);
        }

        // wyświetl poziom podsumowanie
        createTaxTableSummary(printFooterSection);

        PrintRow tablePrintRow = printFooterSection.createRow();
        HorizontalLine.Builder line = new HorizontalLine.Builder(tablePrintRow);
        line.value("-").widthChar(_isCompart ? 67 : -1);
        tablePrintRow.add(line.build());
    }

    private void createTaxRow(PrintSection printFooterSection, DocumentTax row) throws Exception {
        final int worthColWidth = 12;
        final int vatColWidth = 4;
        final int byWriteTaxesCol = 10;
        final int valueGrossCol = !_isCompart ? 12 : 10;

        String cellValue;

        PrintRow printRow = printFooterSection.createRow();

        int nameColWidthLocal = mPrintOptions.isPrintDiscount() ? 30 : 11;

        // The leading empty cell has the same width as the RAZEM label, so rate rows line up with
        // the totals above.
        addTableColum(printRow, null, !_isCompart ? nameColWidthLocal : nameColWidthLocal - 3, PrintElement.ALIGN_RIGHT, "");

        BigDecimal worthNet = row.getWorthNet();
        addTableColum(printRow, ValueFormatter.getStringValue(worthNet, "C"), worthColWidth, PrintElement.ALIGN_RIGHT, " ");

        cellValue = row.getTaxCode();
        addTableColum(printRow, cellValue, vatColWidth, PrintElement.ALIGN_RIGHT, " ");

        BigDecimal worthTax = row.getWorthTax();
        addTableColum(printRow, ValueFormatter.getStringValue(worthTax, "C"), !_isCompart ? byWriteTaxesCol : byWriteTaxesCol - 2, PrintElement.ALIGN_RIGHT, " ");

        BigDecimal worthGross = row.getWorthGross();
        addTableColum(printRow, ValueFormatter.getStringValue(worthGross, "C"), !_isCompart ? valueGrossCol : 10, PrintElement.ALIGN_RIGHT, " ");
    }

    private void createTaxTableSummary(PrintSection printFooterSection) throws Exception {
        final int worthColWidth = 12;
        final int vatColWidth = 4;
        final int byWriteTaxesCol = 10;
        final int valueGrossCol = !_isCompart ? 12 : 10;
        // wyświetl poziom podsumowanie

        BigDecimal taxValue = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthNet(), MathContext.DECIMAL128), 2);

        PrintRow printRow = printFooterSection.createRow();
        int nameColWidthLocal = mPrintOptions.isPrintDiscount() ? 30 : 11;
        addTableColum(printRow, TOTAL_TEXT, !_isCompart ? nameColWidthLocal : nameColWidthLocal - 3, PrintElement.ALIGN_RIGHT, "");
        addTableColum(printRow, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), worthColWidth, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, NULL_TAX_TEXT, vatColWidth, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, ValueFormatter.getStringValue(taxValue, "C"), !_isCompart ? byWriteTaxesCol : byWriteTaxesCol - 2, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), !_isCompart ? valueGrossCol : 10, PrintElement.ALIGN_RIGHT, " ");
    }

    private void createToPay(PrintSection printFooterSection) throws Exception {
        PrintRow row = printFooterSection.createRow();
        // The amount due is the document's gross worth, printed bold, underlined and double wide,
        // followed by the currency suffix.
        row.addFontOption(PrintElement.BOLD);
        row.addFontOption(PrintElement.UNDERLINE);
        row.addFontOption(PrintElement.DOUBLE_WIDE);

        TextField.Builder field = new TextField.Builder(row);
        field.value(TO_PAY_TEXT + " ");
        row.add(field.build());

        TextField.Builder field1 = new TextField.Builder(row);
        field1.value(ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"));
        row.add(field1.build());
        TextField.Builder field2 = new TextField.Builder(row);
        field2.value(" z\u0142");
        row.add(field2.build());

        row = printFooterSection.createRow();
        row.addFontOption(PrintElement.ITALIC);
        // AmountToWords receives the gross worth converted to a double.
        String slownieampount = new AmountToWords().ToWords(mDocument.getWorthGross().doubleValue(), false);

        TextField.Builder field3 = new TextField.Builder(row);
        field3.value(IN_WORDS_TEXT + " ");
        row.add(field3.build());
        List<String> cellTextList1 = new ArrayList<String>();
        // The words wrap at 79 minus the 8-character caption, i.e. 71 characters; the first line
        // shares the caption's row, and later lines get new italic rows.
        textToRows(cellTextList1, slownieampount, 79 - IN_WORDS_TEXT.length(), 0);

        boolean firstRow = true;
        for (String text : cellTextList1) {
            if (!firstRow) {
                row = printFooterSection.createRow();
                row.addFontOption(PrintElement.ITALIC);
            }
            TextField.Builder field4 = new TextField.Builder(row);
            field4.value(text);
            row.add(field4.build());
            firstRow = false;
        }

        String lastToPayText = null;
        BigDecimal lastToPayAmount = null;
        int leftToFlags = 0;

        // A remaining balance is shown only when the document is unpaid (paid null or 0), has
        // payments above zero, and those payments differ from the gross worth. For example, gross
        // 500.00 with 200.00 paid leaves 300.00.
        if ((mDocument.getPaid() == null || mDocument.getPaid().intValue() == 0)
                && (mDocument.getWorthPayments().compareTo(BigDecimal.ZERO) > 0)
                && (mDocument.getWorthGross().compareTo(mDocument.getWorthPayments()) != 0)
                ) {
            lastToPayText = LEFT_TO_PAY_TEXT + " ";
            lastToPayAmount = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthPayments(), MathContext.DECIMAL128), 2);
            // leftToFlags is passed as the caption's font option, but only when an amount follows
            // it.
            leftToFlags = 1;

        } else if ((mDocument.getPaid() != null && mDocument.getPaid() == 1 && mDocument.isPaidByCash() && mDocument.getPaymentTerm() == 0)) {
            lastToPayText = PAID_BY_CASH_TEXT;
            lastToPayAmount = null;
        }

        if (lastToPayText != null) {
            PrintRow row1 = printFooterSection.createRow();

            TextField.Builder field4 = new TextField.Builder(row1);
            field4.value(lastToPayText).addFontOption((lastToPayAmount != null) ? leftToFlags : 0);
            row1.add(field4.build());
            if (lastToPayAmount != null) {
                NumericField.Builder numericField = new NumericField.Builder(row1);
                // The remaining amount follows the caption on the same row, with 2 decimals.
                numericField.value(lastToPayAmount, 2);
                row1.add(numericField.build());
            }
        }
    }

    /**
     * Leaves the left half blank and centres a dotted line and two caption lines in the right
     * half; each half is 40 characters, or 35 on COMPART.
     */
    private void createSignatures(PrintSection printFooterSection) throws Exception {

        printFooterSection.createEmptyRow();

        printFooterSection.createEmptyRow();
        PrintRow row = printFooterSection.createRow();
        addTableColum(row, " ", !_isCompart ? 40 : 35, PrintElement.ALIGN_CENTER);
        addTableColum(row, _isCompart ? "..............................." : "............................", !_isCompart ? 40 : 35, PrintElement.ALIGN_CENTER);

        PrintRow row1 = printFooterSection.createRow();
        row1.addFontOption(PrintElement.ITALIC);
        addTableColum(row1, " ", !_isCompart ? 40 : 35, PrintElement.ALIGN_CENTER);
        addTableColum(row1, RECIPIENT_SIGNATURE_TEXT1, !_isCompart ? 40 : 35, PrintElement.ALIGN_CENTER);

        PrintRow row2 = printFooterSection.createRow();
        row2.addFontOption(PrintElement.ITALIC);
        addTableColum(row2, " ", !_isCompart ? 40 : 35, PrintElement.ALIGN_CENTER);
        addTableColum(row2, RECIPIENT_SIGNATURE_TEXT2, !_isCompart ? 40 : 35, PrintElement.ALIGN_CENTER);
        printFooterSection.createEmptyRow();
    }

    private void createDocumentRemarks(PrintSection printFooterSection1) throws Exception {
        if (mPrintOptions.isDocumentRemarks() && (mDocument.getRemarks() != null)) {
            // Carriage returns are dropped and the text is split on line feeds, so each remark
            // line becomes one unwrapped row; String.split drops trailing empty lines.
            String remarks = mDocument.getRemarks().replace("\r", "");
            String[] textRows = remarks.split("\n");
            for (String row : textRows) {
                TextField.Builder field4;
                PrintRow row2 = printFooterSection1.createRow();
                field4 = new TextField.Builder(row2);
                field4.value(row);
                row2.add(field4.build());
            }
        }
    }

    /**
     * Prints the lists side by side, one row for each col1List entry, so col2List needs at least
     * as many entries; flags set the font options of both cells. On COMPART the left cell starts
     * at column 3 and the right at colWidth + 5, instead of 0 and colWidth + 2.
     */
    private void createPrintColumns(PrintSection printHeaderSection, List<String> col1List, List<String> col2List, int colWidth, int flags) throws Exception {

        //wyświetl kolumny adresów
        for (int i = 0; i < col1List.size(); i++) {
            PrintRow row = printHeaderSection.createRow();
            row.setPrintOnlyOnFirstPage(true);

            TextField.Builder col1 = new TextField.Builder(row);
            col1.value(col1List.get(i)).widthChar(colWidth).fontOptions(flags).xPosChar(_isCompart ? 3 : 0);
            row.add(col1.build());

            TextField.Builder col2 = new TextField.Builder(row);
            col2.value(col2List.get(i)).widthChar(colWidth).xPosChar(!_isCompart ? colWidth + 2 : colWidth + 5).fontOptions(flags);
            row.add(col2.build());
        }
    }

    /**
     * Appends three lines: street with locum number, postal code with city, and an NIP or PESEL
     * line chosen by taxPayer == 1. Null parts become empty strings, so a line may hold only a
     * space or just its caption.
     */
    private void createCustomerAdressColumn(List<String> colList, Customer customer) {
        String street = (customer.getStreet() == null) ? "" : customer.getStreet();
        String locumNumber = (customer.getLocumNumber() == null) ? "" : customer.getLocumNumber();
        String postalCode = (customer.getPostalCode() == null) ? "" : customer.getPostalCode();
        String city = (customer.getCity() == null) ? "" : customer.getCity();

        colList.add(street + " " + locumNumber);
        colList.add(postalCode + " " + city);

        String caption, value;
        if (customer.getTaxPayer() == 1) {
            caption = NIP_TEXT;
            value = customer.getNip();
        } else {
            caption = PESEL_TEXT;
            value = customer.getPesel();
        }

        if (value == null)
            value = "";
        colList.add(caption + " " + value);
    }
}
