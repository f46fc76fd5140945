/*
 * Lays out an order document for printing. create loads the order by id, then appends sections in
 * a fixed order: page header (issue date, order number, party data), the detail table header, rows
 * and totals, an optional second table for deposit lines, document remarks, signatures and the
 * company footer. init must run first because every builder reads mDocument and
 * mIsOrderForRecipient, and create sets isPrintDeposit before any section is built. The layout
 * branches on whether the order is a recipient order, which adds price and discount columns, and
 * on the print options for prices, CN or PKWiU codes, index mode and deposits.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ApplicationContext;
import ZallaTia.Common.ValueFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress;
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderBL;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsOrderDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;

/**
 * The fields mDocument, mIsOrderForRecipient and isPrintDeposit are filled by create and then read
 * by every section builder, so none of the private builders can be called on their own before
 * create.
 */
public class OrderDocumentPrint extends PrintBase {
    /**
     * Line break markers used to flatten multi-line customer names and detail remarks into one
     * line. CRLF is always replaced before LF, so a Windows line break becomes a single space
     * rather than a stray CR followed by a space.
     */
    private static final String CRLF_STRING = "\r\n";
    private static final String LF_STRING = "\n";
    private static final String CR_STRING = "\r";

    private static final String EMPTY_STRING = "";
    private static final String SPACE_STRING = " ";
    private static final String STAMP_AND_SIGNATURE_TEXT = "pieczęć i podpisy";
    /**
     * Dotted line printed above the stamp and signature caption in the right-hand signature cell.
     */
    private static final String SIGNATURE_DOTS_STRING = "..................................................................................";

    private static final String DETAIL_ROWINDEX_TEXT = "Lp";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private static final String DETAIL_DEPOSIT_NAME_TEXT = "Nazwa kaucji";
    private static final String DETAIL_QUANTITY_TEXT = "Ilość";
    /**
     * Column labels that contain a newline are cut by splitRows into two parts, one for each of
     * the two label rows of the detail table header.
     */
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu";
    private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto";
    private static final String DETAIL_DISCOUNT_TEXT = "Rabat\n%";
    private static final String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto";

    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";

    private static final String ORDER_NUMBER_TEXT = "Zamówienie nr";

    private static final String ORDERER_TEXT = "Zamawiający:";
    private static final String ADDRESS_TEXT = "Adres:";
    private static final String NIP_TEXT = "NIP:";
    private static final String PESEL_TEXT = "PESEL:";

    private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";

    private static final String SUPPLIER_TEXT = "Dostawca:";

    private static final String COMPLETION_DATE_TEXT = "Termin realizacji (dostawy):";
    private static final String SOURCE_DOC_TEXT = "Numer zamówienia kontrahenta:";

    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
    private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
    private static final String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
    private static final String SUM_WORTH_TEXT = "RAZEM:";

    /**
     * True only when the stored document type is DocumentType.ZamowienieOdb. It selects the wider
     * layout with a third party-data column, the source order number, and the net price and
     * discount columns.
     */
    private boolean mIsOrderForRecipient;
    private final PrintOptionsOrderDoc mPrintOptions;
    private DocumentOrderBL mDocument;
    /**
     * Copied from the print options at the start of create. When true, deposit lines are left out
     * of the main table and its totals and can get a table of their own.
     */
    private boolean isPrintDeposit = false;
    /**
     * True for PDF file output and for output handed to another application. In those cases the
     * product name and detail remarks go into a cell as one text instead of being wrapped to the
     * character width of the column.
     */
    private final boolean mPdfFilePrinter;

    public OrderDocumentPrint(PrintOptionsBase printOptions) {
        super(printOptions);

        mPrintOptions = (PrintOptionsOrderDoc) printOptions;
        // Fixed at construction from the printer type in the options, so it stays the same for
        // every document printed by this instance.
        mPdfFilePrinter = (mPrintOptions.getPrinterType() == PrinterType.KPdfFilePrintout) || (mPrintOptions.getPrinterType() == PrinterType.KOtherApplication);
    }

    @Override
    public void create(final Integer documentId) throws Exception {
        // Loads the order and its flags; it must precede every section builder below, since they
        // all read mDocument.
        init(documentId);

        // Read before any section is built so that the header, rows and totals all agree on
        // whether deposits are split off.
        isPrintDeposit = mPrintOptions.isPrintDeposit();
        // The detail tables are sized for this density; the order number alone switches to CPI12.
        this.setFontDensity(PrintElement.CPI17);

        createPageHeader();
        createPrintHeader(false);
        createPrintBody();
        createPrintFooter(false);
        // A separate copy of the detail list is used only to test for deposit lines, which decides
        // whether the second table is printed.
        List<DocumentDetail> list = new ArrayList<>(mDocument.getDocumentDetailsList());
        boolean hasDeposit = hasDeposit(list);
        // The deposit block repeats the header, table and totals trio for deposit lines only. It
        // appears when the option is set and at least one deposit line exists; otherwise only the
        // main table is printed.
        if (isPrintDeposit && hasDeposit)
        {
            createPrintHeader(true);
            createPrintDeposit();
            createPrintFooter(true);
        }
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
        createPageFooter();
    }

    /**
     * Stores the id, loads the order in the order-document context and fails through
     * Validate.notNull when nothing is found. It then sets the recipient flag and the print
     * metadata: a title such as "Zamówienie nr <number> z dnia <date>" (the date part is left
     * empty when there is no issue date) and the customer name.
     */
    private void init(final Integer documentId) throws Exception {
        mDocumentId = documentId;

        // The cast relies on the order-document context returning a DocumentOrderBL instance; any
        // other type fails here with ClassCastException.
        mDocument = (DocumentOrderBL) Document.find(mDocumentId, DocumentContextType.OrderDocument);
        Validate.notNull(mDocument);

        DocumentType documentType = DocumentType.getType(mDocument.getType());
        mIsOrderForRecipient = documentType == DocumentType.ZamowienieOdb;

        setMetaData(ORDER_NUMBER_TEXT + " " + mDocument.getNumber() + " z dnia " + (mDocument.getIssueDate() != null ? DateTimeField.formatDateTime(mDocument.getIssueDate()) : EMPTY_STRING), mDocument.getCustomer().getName());
    }

    private void createPageHeader() throws Exception {
        PrintSection section = new PrintSection(this, PrintSection.PAGE_HEADER);
        addSection(section);
        createCompanyPageHeader(section, PrintElement.CPI17, false);
        createIssueDate(section);
        createOrderNumber(section);
        createOrdererSupplier(section);
    }

    /**
     * The flag is passed as the deposit argument of createDetailsTableHeader, so it is true only
     * for the deposit block. In that case three empty rows first separate the deposit table from
     * the main totals above. This header is built with skipFirstHeader false, while the body
     * tables rebuild the same header with it set to true.
     */
    private void createPrintHeader(boolean first) throws Exception {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_HEADER);
        addSection(section);
        // table header with columns header (multirow header)
        if (first)
        {
            section.createEmptyRow();
            section.createEmptyRow();
            section.createEmptyRow();
        }
        createDetailsTableHeader(section, false, first);
    }

    private void createPrintDeposit() throws Exception {
        // Deposit rows get their own body section, which also repeats the print header on every
        // new page.
        PrintSection section = new PrintSection(this, PrintSection.PRINT_BODY);
        section.setPrintHeaderOnNewPage(true);
        addSection(section);
        // table row
        createDepositTableRows(section);
    }

    private void createPrintBody() throws Exception {
        // The page break setting makes the column header reappear when the detail rows run onto
        // further pages.
        PrintSection section = new PrintSection(this, PrintSection.PRINT_BODY);
        section.setPrintHeaderOnNewPage(true);
        addSection(section);
        // table row
        createDetailsTableRows(section);
    }

    /**
     * deposit selects which totals createDetailsTableSummary prints: the deposit totals, or the
     * main table's totals.
     */
    private void createPrintFooter(boolean deposit) throws Exception {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(section);
        createDetailsTableSummary(section, deposit);
    }

    /**
     * Remarks, signatures and company footer each get their own summary section, appended in the
     * order create calls these methods.
     */
    private void createPrintFooter1() throws Exception {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(section);
        createDocumentRemarks(section);
    }

    private void createPrintFooter2() throws Exception {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(section);
        createSignatures(section);
    }

    private void createPrintFooter3() throws Exception {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(section);
        createCompanyPrintFooter(section, PrintElement.CPI17, false);
    }

    private void createPageFooter() {
    }

    /**
     * Builds a right-aligned line with the label and the issue date, followed by an empty row. The
     * cell widths 124 and 12 characters add up to 136, and the column percentages are the same
     * ratio: 124/136 ≈ 91.18 % and 12/136 ≈ 8.82 %. A missing issue date prints as empty text.
     */
    private void createIssueDate(PrintSection section) throws Exception {
        final String docIssueDateStr = mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : EMPTY_STRING;

        PrintRow row = section.createRow();

        PrintTable.Builder tableBuilder = new PrintTable.Builder(row);
        tableBuilder
                .columnsCount(2)
                .columsWidths(new float[]{91.17647f, 8.823529f}).keepTogether(true);
        PrintTable table = tableBuilder.build();
        row.add(table);

        PrintRow docIssueRow = table.createRow(section);
        docIssueRow.setFontDensity(PrintElement.CPI17);
        TextField.Builder receiptNumberBuilder = new TextField.Builder(docIssueRow);
        receiptNumberBuilder.value(ISSUE_DATE_TEXT).widthChar(124).alignText(PrintElement.ALIGN_RIGHT).elementType(PrintElement.TYPE_CELL);
        docIssueRow.add(receiptNumberBuilder.build());

        TextField.Builder docIssueBuilder = new TextField.Builder(docIssueRow);
        docIssueBuilder.value(docIssueDateStr).widthChar(12).alignText(PrintElement.ALIGN_RIGHT).elementType(PrintElement.TYPE_CELL);
        docIssueRow.add(docIssueBuilder.build());

        section.createEmptyRow();
    }

    /**
     * Prints "Zamówienie nr <number>" as a single bold, double-wide, centred cell at CPI12 in a
     * one-column table, followed by an empty row.
     */
    private void createOrderNumber(PrintSection section) throws Exception {

        PrintRow row = section.createRow();

        PrintTable.Builder tableBuilder = new PrintTable.Builder(row);
        tableBuilder
                .headerRows(1)
                .columnsCount(1)
                .columsWidths(new float[]{100f}).keepTogether(true);
        PrintTable table = tableBuilder.build();
        row.add(table);

        PrintRow docIssueRow = table.createRow(section);
        docIssueRow.setFontDensity(PrintElement.CPI12);
        TextField.Builder receiptNumberBuilder = new TextField.Builder(docIssueRow);
        receiptNumberBuilder.value(ORDER_NUMBER_TEXT + SPACE_STRING + mDocument.getNumber()).
                widthChar(-1).
                alignText(PrintElement.ALIGN_CENTER)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.DOUBLE_WIDE)
                .elementType(PrintElement.TYPE_CELL);
        docIssueRow.add(receiptNumberBuilder.build());
        section.createEmptyRow();
    }

    /**
     * Builds the party table that is printed on the first page only. Its rows are the party name,
     * the address, the delivery address, and NIP or PESEL. A recipient order uses three columns
     * (9/51/40 %) and adds a third cell to every row so that the cell count matches the column
     * count; other orders use two columns (9/91 %). The completion date row follows the table.
     */
    private void createOrdererSupplier(PrintSection section) throws Exception {
        Customer customer = mDocument.getCustomer();

        PrintRow row = section.createRow();
        row.setPrintOnlyOnFirstPage(true);

        PrintTable.Builder firstTableBuilder = new PrintTable.Builder(row);
        float[] eListWidths;
        int eVariablesGroupCount;
        if (mIsOrderForRecipient)
        {
            eListWidths = new float[] { 9.0f, 51.0f, 40.0f};
            eVariablesGroupCount = 3;
        }
        else
        {
            eListWidths = new float[] { 9.0f, 91.0f };
            eVariablesGroupCount = 2;
        }

        firstTableBuilder
                .columnsCount(eVariablesGroupCount)
                .columsWidths(eListWidths).keepTogether(true);
        PrintTable table = firstTableBuilder.build();
        row.add(table);

        // orderer/supplier
        {
            PrintRow ordererRow =
                    table.createRow(section);
            // A recipient order labels the customer as orderer ("Zamawiający:"); any other order
            // labels it as supplier ("Dostawca:").
            String ordererSupplerStr = mIsOrderForRecipient ? ORDERER_TEXT : SUPPLIER_TEXT;
            TextField.Builder ordererBuilder = new TextField.Builder(ordererRow);
            ordererBuilder.value(ordererSupplerStr)
                    .widthChar(13)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            ordererRow.add(ordererBuilder.build());

            // Line breaks in the full name become spaces, and the text is limited to 123
            // characters, the width of the value cell.
            String ordererSupplier = substring(customer.getFullName().replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING), 0, 123);
            ordererBuilder = new TextField.Builder(ordererRow);
            ordererBuilder.value(ordererSupplier)
                    .widthChar(123)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            ordererRow.add(ordererBuilder.build());
            if (mIsOrderForRecipient)
            {
                ordererBuilder = new TextField.Builder(ordererRow);
                ordererBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
                ordererRow.add(ordererBuilder.build());
            }
        }

        // address
        {
            PrintRow addressRow = table.createRow(section);
            addressRow.setPrintOnlyOnFirstPage(true);
            TextField.Builder addressBuilder = new TextField.Builder(addressRow);
            addressBuilder.value(ADDRESS_TEXT)
                    .widthChar(13)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            addressRow.add(addressBuilder.build());

            String place = customer.getStreet() == null ? "" : customer.getStreet();
            String location = customer.getLocumNumber() == null ? "" : customer.getLocumNumber();
            String postalCode = customer.getPostalCode() == null ? "" : customer.getPostalCode();
            String city = customer.getCity() == null ? "" : customer.getCity();

            // street ending with a digit: join house and locum number with "/"
            boolean isNumber = place.trim().matches("^.*\\d$") && !Objects.equals(location, "");
            // Example: street "Polna 5" with locum "3" gives "Polna 5/3". Street "Polna" with
            // locum "3" gives "Polna 3". Street "Polna 5" with an empty locum gives "Polna 5 ",
            // because the non-joining branch always adds a space.
            place = (isNumber ? place.trim() : place) + (isNumber ? "/" : " ") + location;
            // The postal code and city are put in front of the street part, e.g. "00-001 Warszawa,
            // Polna 5/3".
            place = postalCode + (city != null ? " " + city : "") + ", " + place;

            addressBuilder = new TextField.Builder(addressRow);
            addressBuilder.value(place)
                    .widthChar(123)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            addressRow.add(addressBuilder.build());
            if (mIsOrderForRecipient)
            {
                addressBuilder = new TextField.Builder(addressRow);
                addressBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
                addressRow.add(addressBuilder.build());
            }
        }

        // delivery address
        {
            PrintRow addressRow = table.createRow(section);
            addressRow.setPrintOnlyOnFirstPage(true);
            TextField.Builder addressBuilder = new TextField.Builder(addressRow);
            addressBuilder.value(DELIVERY_ADDRESS_TEXT)
                    .widthChar(13)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            addressRow.add(addressBuilder.build());

            String deliveryAddress = EMPTY_STRING;
            Integer deliveryAddressId = mDocument.getDeliveryAddressId();
            // The delivery address is looked up only when the document references one; otherwise
            // the value cell stays empty but the labelled row is still printed.
            if (deliveryAddressId != null)
            {
                DeliveryAddress deliveryAddressDoc = DeliveryAddress.find(deliveryAddressId);
                String street = deliveryAddressDoc.getStreet() == null ? EMPTY_STRING : deliveryAddressDoc.getStreet();
                deliveryAddress = (deliveryAddressDoc.getPostalCode() == null ? EMPTY_STRING : deliveryAddressDoc.getPostalCode()) + " " + (deliveryAddressDoc.getCity() == null ? EMPTY_STRING : deliveryAddressDoc.getCity()) + ", ";
                String locumNumber = deliveryAddressDoc.getLocumNumber() == null ? EMPTY_STRING : deliveryAddressDoc.getLocumNumber();
                // The house/locum joining rule is the same as for the customer address. As
                // there, a missing street, postal code or city is replaced with empty text.
                boolean isNumber = street.trim().matches("^.*\\d$") && !locumNumber.isEmpty();
                // Example: street "Leśna 12" with locum "4" gives "Leśna 12/4"; street "Leśna"
                // with locum "4" gives "Leśna 4".
                deliveryAddress += (isNumber ? street.trim() : street) + (isNumber ? "/" + locumNumber : " " + locumNumber);
            }
            addressBuilder = new TextField.Builder(addressRow);
            addressBuilder.value(deliveryAddress)
                    .widthChar(123)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            addressRow.add(addressBuilder.build());
            if (mIsOrderForRecipient)
            {
                addressBuilder = new TextField.Builder(addressRow);
                addressBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
                addressRow.add(addressBuilder.build());
            }
        }

        // NIP/PESEL
        {
            PrintRow taxRow = table.createRow(section);
            taxRow.setPrintOnlyOnFirstPage(true);
            String taxTypeValue;
            String taxTypeStr;

            // A tax-payer value of 1 prints the NIP; any other value prints the PESEL under its
            // own label.
            if (customer.getTaxPayer() == 1) {
                taxTypeValue = customer.getNip();
                taxTypeStr = NIP_TEXT;
            } else {
                taxTypeValue = customer.getPesel();
                taxTypeStr = PESEL_TEXT;
            }

            TextField.Builder taxValueBuilder = new TextField.Builder(taxRow);
            taxValueBuilder.value(taxTypeStr)
                    .widthChar(13)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            taxRow.add(taxValueBuilder.build());

            taxValueBuilder = new TextField.Builder(taxRow);
            taxValueBuilder.value(taxTypeValue)
                    .widthChar(25)
                    .elementType(PrintElement.TYPE_CELL_COLOR);
            taxRow.add(taxValueBuilder.build());

            // In a recipient order the third cell of this row carries the customer's own order
            // number, right-aligned over 94 characters. A missing source number leaves just the
            // label.
            if (mIsOrderForRecipient)
            {
                String orderNumberValue = SOURCE_DOC_TEXT + SPACE_STRING +
                        (mDocument.getSourceDocNumber() == null ? EMPTY_STRING : mDocument.getSourceDocNumber());
                taxValueBuilder = new TextField.Builder(taxRow);
                taxValueBuilder.value(orderNumberValue)
                        .widthChar(94)
                        .alignText(PrintElement.ALIGN_RIGHT)
                        .elementType(PrintElement.TYPE_CELL_COLOR);
                taxRow.add(taxValueBuilder.build());
            }
        }
        section.createEmptyRow(true);

        // completion date
        PrintRow dateRow =
                section.createRow();
        dateRow.setPrintOnlyOnFirstPage(true);

        TextField.Builder dateBuilder = new TextField.Builder(dateRow);
        dateBuilder.value(COMPLETION_DATE_TEXT + SPACE_STRING);
        dateRow.add(dateBuilder.build());

        DateTimeField.Builder completionDateBuilder = new DateTimeField.Builder(dateRow);
        if (mDocument.getCompletionDate() != null) {
            completionDateBuilder.value(mDocument.getCompletionDate());
        } else {
            completionDateBuilder.value(EMPTY_STRING);
        }
        dateRow.add(completionDateBuilder.build());
    }

    /**
     * Builds the column header table and returns it, so that detail rows are appended to the same
     * table. The product name width (113 characters without prices, or 61 for a recipient order
     * and 79 otherwise with prices) is the same rule as in createDetailRow; the two must stay
     * identical or the cells shift against the labels. division is passed as skipFirstHeader, and
     * deposit picks the deposit name label.
     */
    private PrintTable createDetailsTableHeader(PrintSection section, boolean division, boolean deposit) throws Exception {
        int eProductNameSize = 113;
        if (mPrintOptions.isPrintPrices()) {
            eProductNameSize = mIsOrderForRecipient ? 61 : 79;
        }
        PrintRow row;
        float[] eListWidths;

        int eVariablesGroupCount;

        // The percent widths fall into four cases. Prices combined with a code column, or prices
        // without codes, each split into recipient and other layouts, because only recipient
        // orders have the net price and discount columns. Without prices there are no price
        // columns, so the recipient flag does not matter. Each array length equals the number of
        // columns added below, e.g. 10 for a recipient order with prices and a code: Lp, name,
        // code, quantity, unit, net price, discount, unit net price, net worth, gross worth.
        if (mPrintOptions.isPrintPrices() && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())) {
            if (mIsOrderForRecipient)
            {
                eListWidths = new float[]{3.0f, 35.0f, 11.0f, 7.5f, 6.0f, 8.0f, 5.5f, 8.0f, 8.0f, 8.0f};
                eVariablesGroupCount = 10;
            }
            else
            {
                eListWidths = new float[] { 3.0f, 48.5f, 11.0f, 7.5f, 6.0f, 8.0f, 8.0f, 8.0f };
                eVariablesGroupCount = 8;
            }
        }
        else if (mPrintOptions.isPrintPrices() && !mPrintOptions.isPrintCNCode() && !mPrintOptions.isPrintPKWiU()) {
            if (mIsOrderForRecipient)
            {
                eListWidths = new float[] { 3.0f, 46.0f, 7.5f, 6.0f, 8.0f, 5.5f, 8.0f, 8.0f, 8.0f };
                eVariablesGroupCount = 9;
            }
            else
            {
                eListWidths = new float[] { 3.0f, 59.5f, 7.5f, 6.0f, 8.0f, 8.0f, 8.0f };
                eVariablesGroupCount = 7;
            }
        }
        else if (!mPrintOptions.isPrintPrices() && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())) {
            eListWidths = new float[] { 3.0f, 72.5f, 11.0f, 7.5f, 6.0f };
            eVariablesGroupCount = 5;
        }
        else {
            eListWidths = new float[] { 3.0f, 83.5f, 7.5f, 6.0f };
            eVariablesGroupCount = 4;
        }

        PrintTable table;
        row =
                section.createRow();
        PrintTable.Builder tableBuilder = new PrintTable.Builder(row);
        // Two header rows and four header text rows match what this method adds: a dash line, the
        // two label lines, and another dash line.
        tableBuilder
                .headerRows(2)
                .headerRowsTxt(4)
                .columnsCount(eVariablesGroupCount)
                .columsWidths(eListWidths)
                .skipFirstHeader(division);
        table = tableBuilder.build();
        row.add(table);

        PrintRow dashRow = table.createRow(section);
        HorizontalLine.Builder dashRowBuilder = new HorizontalLine.Builder(dashRow);
        dashRowBuilder.value("-").widthChar(-1);
        dashRow.add(dashRowBuilder.build());
        String[] rowsRowIndexTxt = splitRows(DETAIL_ROWINDEX_TEXT, LF_STRING, 2);
        // The name column reads "Nazwa kaucji" only for the deposit table while deposit splitting
        // is on; every other call shows the product label.
        String eTemp = isPrintDeposit && deposit ? DETAIL_DEPOSIT_NAME_TEXT : DETAIL_PRODUCT_NAME_TEXT;
        String[] rowsProdNameTxt = splitRows(eTemp, LF_STRING, 2);
        String[] rowsCnCodeTxt = splitRows(DETAIL_CN_CODE_TEXT, LF_STRING, 2);
        String[] rowsPkWiuTxt = splitRows(DETAIL_PKWIU_TEXT, LF_STRING, 2);
        String[] rowsQtyTxt = splitRows(DETAIL_QUANTITY_TEXT, LF_STRING, 2);
        String[] rowsUnitMeasTxt = splitRows(DETAIL_MEASURE_UNIT_TEXT, LF_STRING, 2);
        String[] rowsNetPriceTxt = splitRows(DETAIL_NET_PRICE_TEXT, LF_STRING, 2);
        String[] rowsDiscountTxt = splitRows(DETAIL_DISCOUNT_TEXT, LF_STRING, 2);
        String[] rowsNetPriceDiscTxt = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, LF_STRING, 2);
        String[] rowsTotalNetTxt = splitRows(DETAIL_WORTH_NET_TEXT, LF_STRING, 2);
        String[] rowsTotalGrossTxt = splitRows(DETAIL_WORTH_GROSS_TEXT, LF_STRING, 2);
        for (int i = 0; i < 2; i++) {
            row = table.createRow(section);

            addTableColum(row, rowsRowIndexTxt[i], 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_COLUMN_HEADER);
            String eFinalText = rowsProdNameTxt[i];
            // On the second label line the name column shows the caption of the chosen index type.
            // There is no default branch, so any other index mode keeps the second part of the
            // product label.
            if (i == 1) {
                switch (mPrintOptions.getIndexPrintMode()) {
                    case KPrintCatalogueIndex:
                        eFinalText = CATALOG_INDEX_TEXT;
                        break;
                    case KPrintTradeIndex:
                        eFinalText = TRADE_INDEX_TEXT;
                        break;
                }
            }
            addTableColum(row, eFinalText, eProductNameSize, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

            // Only one code column is ever printed: CN takes precedence when both CN and PKWiU are
            // enabled, and the row cells follow the same rule.
            if (mPrintOptions.isPrintCNCode()) {
                addTableColum(row, rowsCnCodeTxt[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            } else if (mPrintOptions.isPrintPKWiU()) {
                addTableColum(row, rowsPkWiuTxt[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            }

            addTableColum(row, rowsQtyTxt[i], 9, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            addTableColum(row, rowsUnitMeasTxt[i], 7, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

            if (mPrintOptions.isPrintPrices()) {
                if (mIsOrderForRecipient)
                {
                    addTableColum(row, rowsNetPriceTxt[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                    addTableColum(row, rowsDiscountTxt[i], 6, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                }

                addTableColum(row, rowsNetPriceDiscTxt[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(row, rowsTotalNetTxt[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(row, rowsTotalGrossTxt[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            }
        }

        dashRow = table.createRow(section);
        dashRowBuilder = new HorizontalLine.Builder(dashRow);
        dashRowBuilder.value("-").widthChar(-1);
        dashRow.add(dashRowBuilder.build());

        return table;
    }

    /**
     * Works on a copy of the detail list, so removing deposit lines touches only this local list.
     * When deposits are split off, they are removed here and printed by createDepositTableRows.
     */
    private void createDetailsTableRows(PrintSection section) throws Exception {
        List<DocumentDetail> details = new ArrayList<>(mDocument.getDocumentDetailsList());

        PrintTable table = createDetailsTableHeader(section, true, false);

        if (isPrintDeposit) {
            excludeDeposit(details);
        }
        for (DocumentDetail documentDetail : details)
            createDetailRow(section, documentDetail, table, false);
    }

    /**
     * Keeps only the deposit lines of a copied detail list and prints them in their own table. A
     * closing dash line is added here, before createDetailsTableSummary adds its own framing dash
     * lines.
     */
    private void createDepositTableRows(PrintSection section) throws Exception {
        List<DocumentDetail> details = new ArrayList<>(mDocument.getDocumentDetailsList());

        PrintTable table = createDetailsTableHeader(section, true, true);

        getOnlyDeposit(details);
        for (DocumentDetail documentDetail : details)
        {
            Product product = documentDetail.getProductWarehouse().getProduct();
            createDetailRow(section, documentDetail, table, true);
        }

        PrintRow dashRow = table.createRow(section);
        HorizontalLine.Builder dashRowBuilder = new HorizontalLine.Builder(dashRow);
        dashRowBuilder.value("-").widthChar(-1);
        dashRow.add(dashRowBuilder.build());
    }

    /**
     * Adds one detail line to the table. The first row holds the position and every value column.
     * Each extra text line becomes an extra row with empty cells in the other columns: wrapped
     * name parts, the product index, and wrapped remarks. Example: if the name wraps into two
     * parts and an index is set, the line takes three rows.
     */
    private void createDetailRow(PrintSection section, DocumentDetail detail, PrintTable table, boolean deposit) throws Exception {
        int eProductNameSize = 113;
        if (mPrintOptions.isPrintPrices()) {
            eProductNameSize = mIsOrderForRecipient ? 61 : 79;
        }
        // The number of quantity decimal places comes from a stored parameter, so every line uses
        // the same rounding.
        final Integer quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        Product product = detail.getProductWarehouse().getProduct();
        PrintRow row = table.createRow(section);

        addTableColum(row, detail.getDocumentPos(), 3, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL_CHECKED);

        String name = product.getFullNameWithParameterCheck();

        // add name2
        if(mPrintOptions.isPrintProductName2() && product.getName2() != null){
            name += " " + product.getName2();
        }

        // get product name and remarks
        List<String> rows = new ArrayList<>();
        // PDF and other-application output keeps the name as one text for the renderer to wrap;
        // printer output is split by textToRows into lines of at most the column width.
        if (mPdfFilePrinter) {
            rows.add(name);
        }
        else {
            textToRows(rows, name, eProductNameSize, 0);
        }

        // get product index
        String productIndex = null;
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                productIndex = product.getCatalogIndex();
                break;
            case KPrintTradeIndex:
                productIndex = product.getTradeIndex();
                break;
        }
        // If productIndex exists, add it as a row, cut to the column width
        if (productIndex != null && productIndex.length() > 0) {
            if (productIndex.length() <= eProductNameSize) {
                rows.add(productIndex);
            } else {
                String commet2 = substring(productIndex, 0, eProductNameSize);
                rows.add(commet2);
            }
        }
        // If set in parameter, add document detail's remarks after product and product index
        if(mPrintOptions.isPrintDetailRemarks() && detail.getRemarks() != null) {
            if (mPdfFilePrinter) {
                rows.add(detail.getRemarks());
            }
            else {
                textToRows(rows, detail.getRemarks().replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING), eProductNameSize, 0);
            }
        }

        addTableColum(row, rows.get(0), eProductNameSize, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

        if (mPrintOptions.isPrintCNCode()) {
            addTableColum(row, product.getCN_Code(), 14, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        } else if (mPrintOptions.isPrintPKWiU()) {
            addTableColum(row, product.getPKWIU(), 14, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        }

        // The stored quantity is divided by the conversion rate to get the detail's own unit, e.g.
        // 24 with rate 12 prints as 2. DECIMAL128 rounds results that do not terminate, such as
        // 10/3, instead of throwing, but a zero rate still throws ArithmeticException.
        BigDecimal qty = detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128); // quantity in the detail's unit of measure
        // The value is rounded to the parameter's decimal places and then stripped of trailing
        // zeros, so whole quantities print without a fraction.
        addTableColum(row, Conversion.trimTrailingZeros(DocumentMath.roundToText(qty, quantityDecPlaces)), 9, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        addTableColum(row, MeasureUnit.find(detail.getUnitId()).getName(), 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

        if (mPrintOptions.isPrintPrices()) {
            // Net price before discount and the discount percentage exist only in recipient
            // orders, matching the extra header columns; a missing discount prints as zero.
            if (mIsOrderForRecipient)
            {
                addTableColum(row, ValueFormatter.getStringValue(detail.getNetPrice(), "C"), 10, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                BigDecimal discount = detail.getDiscountTotal();
                discount = (discount == null) ? BigDecimal.ZERO : discount;
                addTableColum(row, ValueFormatter.getStringValue(discount, "C"), 6, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            }
            addTableColum(row, ValueFormatter.getStringValue(detail.getNetPriceAllDiscounts(), "C"), 10, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            addTableColum(row, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            addTableColum(row, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        }

        // The extra rows are marked as extra and repeat the first row's column set with empty
        // cells, so their cells line up. A code column is added when either code option is on,
        // matching the single code column above.
        if (rows.size() > 1) {
            for (int i = 1; i < rows.size(); i++) {
                row = table.createRow(section);
                row.setExtraRow(true);
                addTableColum(row, EMPTY_STRING, 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_CHECKED);

                String rowVal = rows.get(i);
                int colWidth = eProductNameSize;
                addTableColum(row, rowVal, colWidth, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

                if (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()) {
                    addTableColum(row, EMPTY_STRING, 14, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                }
                addTableColum(row, EMPTY_STRING, 9, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                addTableColum(row, EMPTY_STRING, 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

                if (mPrintOptions.isPrintPrices()) {
                    if (mIsOrderForRecipient)
                    {
                        addTableColum(row, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                        addTableColum(row, EMPTY_STRING, 6, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    }
                    addTableColum(row, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(row, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(row, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                }
            }
        }
    }

    /**
     * Prints the "RAZEM:" line with net and gross totals between dash lines, and only when prices
     * are printed. The label cell is 112 characters and each total is 11. For the deposit table
     * the deposit totals are shown; for the main table with deposits split off, the deposit totals
     * are subtracted. Example: net 1000.00 with a deposit net of 50.00 shows 950.00 under the main
     * table and 50.00 under the deposit table.
     */
    private void createDetailsTableSummary(PrintSection section, boolean deposit) throws Exception {
        PrintRow row;
        if (mPrintOptions.isPrintPrices()) {
            row = section.createRow();
            PrintTable.Builder tableBuilder = new PrintTable.Builder(row);
            tableBuilder.summaryRows(1)
                    .columnsCount(3)
                    .columsWidths(new float[]{84f, 8f, 8f});

            PrintTable table = tableBuilder.build();
            row.add(table);
            PrintRow dashRow = table.createRow(section);
            HorizontalLine.Builder dashRowBuilder = new HorizontalLine.Builder(dashRow);
            dashRowBuilder.value("-").widthChar(-1);
            dashRow.add(dashRowBuilder.build());
            PrintRow summaryRow = table.createRow(section);
            BigDecimal worthNet = mDocument.getWorthNet();
            BigDecimal worthGross = mDocument.getWorthGross();
            if (isPrintDeposit && deposit)
            {
                worthNet = mDocument.getWorthNetDeposit();
                worthGross = mDocument.getWorthGrossDeposit();
            }
            else if (isPrintDeposit)
            {
                worthNet = worthNet.subtract(mDocument.getWorthNetDeposit());
                worthGross = worthGross.subtract(mDocument.getWorthGrossDeposit());
            }
            addTableColum(summaryRow, SUM_WORTH_TEXT, 112, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(summaryRow, ValueFormatter.getStringValue(worthNet, "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(summaryRow, ValueFormatter.getStringValue(worthGross, "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            dashRow = table.createRow(section);
            dashRowBuilder = new HorizontalLine.Builder(dashRow);
            dashRowBuilder.value("-").widthChar(-1);
            dashRow.add(dashRowBuilder.build());
        }
    }

    /**
     * The first two table rows stay empty and only space out the block. The next three rows put
     * the user name text, a dotted line and the stamp caption into the right cell, which is 45
     * characters wide after a 91-character empty left cell; the extra 91 argument matches that
     * left width.
     */
    private void createSignatures(PrintSection section) throws Exception {
        PrintRow row;

        // tabela ze stopką
        row =
                section.createRow();
        PrintTable.Builder tableBuilder = new PrintTable.Builder(row);
        tableBuilder
                .columnsCount(2)
                .columsWidths(new float[]{66.0f, 34.0f}).keepTogether(true);
        PrintTable table = tableBuilder.build();
        row.add(table);

        PrintRow printRow;
        printRow = table.createRow(section);
        printRow = table.createRow(section);
        printRow = table.createRow(section);
        addTableColum(printRow, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        addTableColum(printRow, ApplicationContext.getInstance().getApplicationInfo().getUserNameText(), 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91);
        printRow = table.createRow(section);
        addTableColum(printRow, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        addTableColum(printRow, SIGNATURE_DOTS_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91);
        printRow = table.createRow(section);
        addTableColum(printRow, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        addTableColum(printRow, STAMP_AND_SIGNATURE_TEXT, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91);
    }

    /**
     * Prints the document remarks one row per line, only when the option is on and the remarks are
     * non-empty. Removing CR first makes CRLF and LF breaks split the same way. String.split drops
     * trailing empty strings, so blank lines at the end are not printed, while blank lines in
     * between become empty rows.
     */
    private void createDocumentRemarks(PrintSection section) throws Exception {
        if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && mDocument.getRemarks().length() > 0) {
            final String remarks = mDocument.getRemarks().replace(CR_STRING, EMPTY_STRING);
            final String[] lines = remarks.split(LF_STRING);
            for (String line : lines) {
                PrintRow row =
                        section.createRow();

                TextField.Builder titleBuilder = new TextField.Builder(row);
                titleBuilder.value(line);
                row.add(titleBuilder.build());
            }
        }
    }
}
