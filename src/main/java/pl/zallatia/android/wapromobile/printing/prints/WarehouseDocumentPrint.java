/*
 * Builds the printable layout of one warehouse document as a sequence of sections added to the
 * inherited PrintBase. It loads the document, its customer, delivery address and warehouse from
 * the repository. create runs a fixed order: a page header with company data, issue date and title
 * block; a column header; the item rows; a quantity and value summary; optionally a second header,
 * body and summary for deposit items; then signatures and a company footer. createDetailsHeader
 * picks the column layout from the print options and caches the price and deposit flags that the
 * body, the summaries and create itself read later. Item rows build up running quantity totals and
 * a shared row counter, which the summaries and the deposit table then reuse.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ApplicationContext;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.ValueFormatter;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import pl.zallatia.android.wapromobile.ApplicationVariant;
import pl.zallatia.android.wapromobile.Variant;
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress;
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit;
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsWarehouseDoc;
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

public class WarehouseDocumentPrint extends PrintBase {

    private static final String DOC_NUMBER_NUMBER_TEXT = "nr";
    private static final String DOC_NUMBER_TEXT_OUT = "Dokument wydania";
    private static final String DOC_NUMBER_TEXT_IN = "Dokument przyjęcia";
    private static final String DOC_NUMBER_TEXT_REM = "Raport inwentaryzacyjny";
    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
    private static final String ISSUE_DATE_TEXT_REM = "Data wydruku:";
    private static final String DOSTAWCA_TEXT = "Dostawca:";
    private static final String ODBIORCA_TEXT = "Odbiorca:";
    private static final String ODBIORCA_TEXT_REM = "";
    private static final String ADDRESS_TEXT = "Adres:";
    private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
    private static final String REMARKS_TEXT = "Uwagi:";

    private static final String DETAIL_LP_TEXT = "Lp.";
    private static final String DETAIL_INDEKS_TEXT = "Indeks";
    private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
    private static final String DETAIL_PKWIU_TEXT = "Kod\nSWWKU";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private static final String DETAIL_PRODUCT_NAME_TEXT_REM = "Nazwa środka trwałego/wyposażenia";
    private static final String DETAIL_DEPOSIT_NAME_TEXT = "Nazwa kaucji";
    private static final String DETAIL_QUANTITY_TEXT = "Ilość";
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_VAT_TEXT = "St\n%";

    private static final String DETAIL_NET_PRICE_TEXT = "Cena\nnetto";
    private static final String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto";
    private static final String DETAIL_GROSS_PRICE_TEXT = "Cena\nbrutto";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto";
    private static final String DETAIL_BARCODE_TEXT = "Kod\nkreskowy";

    /**
     * Requested size passed to the encoder in getBarcodeBitmap; the bitmap itself is sized from
     * the matrix the encoder returns.
     */
    private final static int BITMAP_WIDTH = 38;
    private final static int BITMAP_HEIGHT = 20;

    private static final String SUMMARY_TOTAL_QTY_TEXT = "RAZEM:";
    private static final String INVOICE_NUM_TEXT = "Nr faktury:";
    private static final String WAREHOUSE_TEXT = "Wydanie towaru z magazynu:";
    private static final String EMPTY_STRING = "";
    private static final String WYSTAWIL_TEXT = "Wystawił";
    private static final String ZATW_TEXT = "Zatwierdził";
    private static final String WYDAL_TEXT = "Wydał";
    private static final String ODEBRAL_TEXT = "Odebrał";
    private static final String SIGNATURE_DOTS_STRING = "............................................................";
    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private static final String CATALOG_INDEX_TEXT_REM = "Numer ewidencyjny";
    private final static String CRLF_STRING = "\r\n";
    private final static String LF_STRING = "\n";
    private final static String SPACE_STRING = " ";

    /**
     * Loaded by init; every other builder method dereferences it, so create must run init first.
     */
    private Document mDocument;
    /**
     * Row number printed in the first column. printOneDetail increments it after each item and it
     * is never reset, so deposit rows continue the main numbering: five goods rows make the first
     * deposit row 6.
     */
    private int mLp = 1;
    private final PrintOptionsWarehouseDoc mPrintOptions;
    /**
     * True for PDF file, other-application and cloud-print targets. Those targets get one
     * unwrapped name entry and bitmap barcodes; other printers get text wrapped to fixed character
     * widths and the barcode as text.
     */
    private final boolean mPdfFilePrinter;
    /**
     * Set by setInOutDocument. Only PW and PZ count as incoming, so every other type, REM
     * included, is treated as outgoing.
     */
    private boolean isOutDocument;
    /**
     * Sum of the printed, already rounded quantities of non-deposit rows. createSummary reads it,
     * so the body must be built before its summary.
     */
    private BigDecimal mTotalQuantity;
    private BigDecimal mTotalDepositQuantity;
    /**
     * Both flags are copied from the print options each time createDetailsHeader runs. They are
     * false until the first header is built, which is why create only reads isPrintDeposit after
     * createPrintHeader.
     */
    private boolean isPrintPrice;
    private boolean isPrintDeposit;
    /**
     * Number of decimal places for quantities; it stays 0 if reading the parameter fails in the
     * constructor.
     */
    private int poPrzecinku;

    /**
     * The options object must really be a PrintOptionsWarehouseDoc, otherwise the cast below
     * throws ClassCastException.
     */
    public WarehouseDocumentPrint(PrintOptionsBase i_printOptionsBase){

        super(i_printOptionsBase);

        mPrintOptions  = (PrintOptionsWarehouseDoc)i_printOptionsBase;

        mTotalQuantity = new BigDecimal("0.0");
        mTotalDepositQuantity = new BigDecimal("0.0");

        mPdfFilePrinter = mPrintOptions.getPrinterType() == PrinterType.KPdfFilePrintout || mPrintOptions.getPrinterType() == PrinterType.KOtherApplication || mPrintOptions.getPrinterType() == PrinterType.KGoogleCloudPrint;
        // A failure here goes to the exception handler instead of aborting construction, and
        // quantities are then rounded to whole numbers.
        try {
            poPrzecinku = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        } catch(Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Sections are added in print order, and the call order matters. createPrintHeader sets the
     * price and deposit flags, and createPrintBody fills mTotalQuantity before the first summary
     * reads it. The deposit block then reuses mLp and fills mTotalDepositQuantity after the main
     * table.
     */
    @Override
    public void create(Integer i_documentId) throws Exception {

        init(i_documentId);
        Validate.notNull(mDocument);

        // Base density for the whole print is 17 characters per inch; rows that need larger text
        // set their own.
        setFontDensity(PrintElement.CPI17);

        createPageHeader();
        createPrintHeader(false);
        createPrintBody();
        createPrintFooter(false);
        // druk pozycji kaucyjnych
        List<DocumentDetail> documentDetails = new ArrayList<>(mDocument.getDocumentDetailsList());
        // hasDeposit gets its own copy, so the list the document returns is not touched by the
        // check.
        boolean isDeposit = hasDeposit(documentDetails);

        // The deposit block is printed only when the option is on and the check found deposit
        // items; otherwise no second table is produced.
        if(isPrintDeposit && isDeposit){
            createPrintHeader(true);
            createPrintDeposit();
            createPrintFooter(true);
        }
        createPrintFooter1();
        createPrintFooter2();
        createPageFooter();
    }

    /**
     * Loads the document in the trade-document context and sets the print metadata. The metadata
     * title chooses only between the outgoing and incoming labels, so a REM document gets the
     * outgoing label there, while createTitle prints DOC_NUMBER_TEXT_REM.
     */
    private void init(Integer documentId) throws Exception {
        mDocumentId = documentId;
        mDocument = Document.find(mDocumentId, DocumentContextType.TradeDocument);

        setInOutDocument();
        Validate.notNull(mDocument);
        // Example: an outgoing document with number 15 gives "Dokument wydania nr 15 z dnia "
        // followed by the formatted issue date, or nothing after "z dnia" when the date is null.
        String metaTytul = (isOutDocument ? DOC_NUMBER_TEXT_OUT : DOC_NUMBER_TEXT_IN) + " " + DOC_NUMBER_NUMBER_TEXT + " " + mDocument.getNumber() + " z dnia " + (mDocument.getIssueDate() != null ? DateTimeField.formatDateTime(mDocument.getIssueDate()) : "");
        String metaAutor = mDocument.getCustomer() != null ? mDocument.getCustomer().getName() : "";
        setMetaData(metaTytul, metaAutor);
    }

    /**
     * Decides the direction from the document type alone; PW and PZ take the incoming branch and
     * the default covers all other types.
     */
    private void setInOutDocument(){

        DocumentType docType = DocumentType.getType(mDocument.getType());

        switch (docType){
            case PW:
            case PZ:
                isOutDocument = false;
                break;
            default:
                isOutDocument = true;
                break;
        }
    }


    /**
     * Page header section: the company block at 17 cpi, then the issue date line, then the title
     * and counterparty block.
     */
    private void createPageHeader() throws Exception {
        PrintSection sectionHeader = new PrintSection(this, PrintSection.PAGE_HEADER);
        addSection(sectionHeader);

        createCompanyPageHeader(sectionHeader, PrintElement.CPI17, false);

        createIssueDate(sectionHeader);

        createTitle(sectionHeader);
    }

    /**
     * Builds two tables in the page header. The first is a one-column title with the document
     * label and number, bold and double-wide at 12 cpi. The second is a two-column label and value
     * table for counterparty, address, delivery address, source invoice number, remarks and
     * warehouse. Each label is 13 characters wide with its value starting at character 13, except
     * the warehouse row, which uses 27 for its longer label.
     */
    private void createTitle(PrintSection i_sectionHeader) throws Exception {
        PrintRow printRow = i_sectionHeader.createRow();

        int headerRowsCount = 1;
        int coulmsCount = 1;
        float[] coulmsWidths = {100f};

        PrintTable.Builder builder = new PrintTable.Builder(printRow);
        builder.headerRows(headerRowsCount).columnsCount(coulmsCount).columsWidths(coulmsWidths);
        builder.keepTogether(true);

        PrintTable defaultPrintTable = builder.build();

        printRow.add(defaultPrintTable);

        // Title rows switch to 12 cpi so the bold double-wide text stays wider than the 17 cpi
        // rows around it.
        PrintRow printRow1 = defaultPrintTable.createRow(i_sectionHeader);
        printRow1.setFontDensity(PrintElement.CPI12);

        DocumentType docType = DocumentType.getType(mDocument.getType());
        //Dokument wydania/przyjęcia
        TextField.Builder textFieldBuilder = new TextField.Builder(printRow1);

        // REM documents get their own label; other types choose between outgoing and incoming by
        // isOutDocument.
        String docNumberLabel = docType == DocumentType.REM ? DOC_NUMBER_TEXT_REM : isOutDocument ? DOC_NUMBER_TEXT_OUT : DOC_NUMBER_TEXT_IN;

        textFieldBuilder.value(docNumberLabel).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
        textFieldBuilder.elementType(PrintElement.TYPE_CELL);

        TextField defaultTextField = textFieldBuilder.build();

        printRow1.add(defaultTextField);

        PrintRow printRow2 = defaultPrintTable.createRow(i_sectionHeader);
        printRow2.setFontDensity(PrintElement.CPI12);
        //numer
        textFieldBuilder = new TextField.Builder(printRow2);

        String documentNumber = "nr" + " " + mDocument.getNumber();

        textFieldBuilder.value(documentNumber).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
        textFieldBuilder.elementType(PrintElement.TYPE_CELL);

        defaultTextField = textFieldBuilder.build();

        printRow2.add(defaultTextField);

        //Dostawca/Odbiorca
        i_sectionHeader.createEmptyRow();

        headerRowsCount = 1;
        coulmsCount = 2;
        // Widths in percent of the label and value columns of the counterparty table.
        float[] coulmsWidths1 = {20f, 80f};

        builder = new PrintTable.Builder(printRow2);
        builder.headerRows(headerRowsCount).columnsCount(coulmsCount).columsWidths(coulmsWidths1);
        builder.keepTogether(true);

        defaultPrintTable = builder.build();

        printRow = i_sectionHeader.createRow();
        // The counterparty block appears only on the first page, unlike the title above it.
        printRow.setPrintOnlyOnFirstPage(true);
        printRow.add(defaultPrintTable);

        // The counterparty rows are skipped only for an Mw document without a customer. For any
        // other type they are printed, with an empty name when no customer is found.
        Customer customer = Customer.find(mDocument.getCustomerId());

        //Dostawca/Odbiorca
        if(customer != null || !docType.equals(DocumentType.Mw)) {
            printRow1 = defaultPrintTable.createRow(i_sectionHeader);
            printRow1.setFontDensity(PrintElement.CPI17);

            String sCustomerName = "";
            if(customer != null){
                sCustomerName = customer.getFullName() != null ? customer.getFullName().replace(CRLF_STRING, SPACE_STRING) : "";
            }

            // For REM the label is the empty string, so the name cell stands without a caption.
            String sDostawcaOdbiorca = docType == DocumentType.REM ? ODBIORCA_TEXT_REM : isOutDocument ? ODBIORCA_TEXT : DOSTAWCA_TEXT;
            //Dostawca/Odbiorca Label
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(sDostawcaOdbiorca).widthChar(13).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);

            //Dostawca/Odbiorca name
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(sCustomerName).xPosChar(13).widthChar(-1).alignText(PrintElement.ALIGN_LEFT);

            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);

            printRow1 = defaultPrintTable.createRow(i_sectionHeader);
            printRow1.setFontDensity(PrintElement.CPI17);
            //Adres

            String s_Address = "";

            // REM documents print no address label and keep the address empty. The value cell
            // below is still added, so the row keeps its layout.
            if (docType != DocumentType.REM) {

                if (customer != null) {
                    s_Address = customer.getPostalCode() + " ";
                    s_Address += customer.getCity();

                    if (customer.getStreet() != null) {
                        s_Address += ", ";

                        // The slash form needs a trimmed street ending in a digit and a non-empty
                        // flat number. Street "Polna 5" with flat "3" gives "Polna 5/3"; street
                        // "Rynek" with flat "3" gives "Rynek 3"; a null flat adds nothing.
                        boolean useSlash = false;

                        if (customer.getStreet().trim().matches("^.*\\d$"))
                            if (customer.getLocumNumber() != null && !customer.getLocumNumber().isEmpty())
                                useSlash = true;

                        s_Address += useSlash ? customer.getStreet().trim() : customer.getStreet();
                        s_Address += useSlash ? "/" + customer.getLocumNumber() : customer.getLocumNumber() != null ? " " + customer.getLocumNumber() : "";
                    }
                }


                //Adres Label
                textFieldBuilder = new TextField.Builder(printRow1);

                textFieldBuilder.value(ADDRESS_TEXT).widthChar(13).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
                textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

                defaultTextField = textFieldBuilder.build();

                printRow1.add(defaultTextField);

            }

            //Adres name
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(s_Address).xPosChar(13).widthChar(-1).alignText(PrintElement.ALIGN_LEFT);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);
        }


        // This row is created even when no delivery address is set, and then stays empty.
        printRow1 = defaultPrintTable.createRow(i_sectionHeader);
        printRow1.setFontDensity(PrintElement.CPI17);

        Integer deliveryAddressId = mDocument.getDeliveryAddressId();

        if(deliveryAddressId != null) {
            DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryAddressId);

            // Same slash rule as the customer address, with ", " always written after the city
            // here.
            int useSlash = 0;
            String da = deliveryAddress.getPostalCode();
            da += " " + deliveryAddress.getCity() + ", ";
            if (deliveryAddress.getStreet().trim().matches("^.*\\d$"))
                if (deliveryAddress.getLocumNumber() != null && !deliveryAddress.getLocumNumber().isEmpty())
                    useSlash = 1;

            da += useSlash == 1 ? deliveryAddress.getStreet().trim() : deliveryAddress.getStreet();
            da += useSlash == 1 ? "/" + deliveryAddress.getLocumNumber() : deliveryAddress.getLocumNumber() != null ? " " + deliveryAddress.getLocumNumber() : "";
            //Adres dostawy Label
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(DELIVERY_ADDRESS_TEXT).widthChar(13).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);

            //Adres dostawy name
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(da).xPosChar(13).widthChar(-1).alignText(PrintElement.ALIGN_LEFT);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);
        }

        // Printed only when the source document number is non-empty.
        if (mDocument.getSourceDocNumber() != null && !mDocument.getSourceDocNumber().isEmpty()) {
            printRow1 = defaultPrintTable.createRow(i_sectionHeader);
            printRow1.setFontDensity(PrintElement.CPI17);

            //Numer faktury Label
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(INVOICE_NUM_TEXT).widthChar(13).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);

            //Numer faktury
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(mDocument.getSourceDocNumber()).xPosChar(13).widthChar(-1).alignText(PrintElement.ALIGN_LEFT);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);
        }

        // Remarks need both the print option and a non-empty text, and, like the counterparty,
        // they print only on the first page.
        if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && !mDocument.getRemarks().isEmpty()) {
            printRow1 = defaultPrintTable.createRow(i_sectionHeader);
            printRow1.setPrintOnlyOnFirstPage(true);
            printRow1.setFontDensity(PrintElement.CPI17);

            //Uwagi Label
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(REMARKS_TEXT).widthChar(13).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);

            //Uwagi
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(mDocument.getRemarks()).xPosChar(13).widthChar(-1).alignText(PrintElement.ALIGN_LEFT);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);
        }

        // The warehouse row is shown only for Wz, RW and PW. With no warehouse id, or none found,
        // the label is printed without a value.
        if (mDocument.getType() == DocumentType.Wz.getValue() || mDocument.getType() == DocumentType.RW.getValue() || mDocument.getType() == DocumentType.PW.getValue()) {

            Warehouse warehouse = null;

            if (mDocument.getWarehouseId() != null)
                warehouse = Warehouse.find(mDocument.getWarehouseId());

            printRow1 = defaultPrintTable.createRow(i_sectionHeader);
            printRow1.setFontDensity(PrintElement.CPI17);

            //Magazyn Label
            textFieldBuilder = new TextField.Builder(printRow1);

            textFieldBuilder.value(WAREHOUSE_TEXT).widthChar(27).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            defaultTextField = textFieldBuilder.build();

            printRow1.add(defaultTextField);

            //Magazyn
            if(warehouse != null) {
                textFieldBuilder = new TextField.Builder(printRow1);
                textFieldBuilder.value(warehouse.getName()).xPosChar(27).widthChar(-1).alignText(PrintElement.ALIGN_LEFT);
                textFieldBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
                defaultTextField = textFieldBuilder.build();
                printRow1.add(defaultTextField);
            }
        }

        // A blank row separates this block from the column header that follows.
        i_sectionHeader.createEmptyRow();
    }

    /**
     * Builds the right-aligned issue date line. REM documents use the print-date caption but still
     * show the document's issue date, or an empty string when it has none.
     */
    private void createIssueDate(PrintSection i_printSectionHeader) throws Exception {
        DocumentType docType = DocumentType.getType(mDocument.getType());
        String issueDate = mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : "";

        PrintRow printRow1 = i_printSectionHeader.createRow();

        int coulmsCount = 2;
        // These are the two character widths below as percentages of their sum: 124 / 136 ≈ 91.18
        // % and 12 / 136 ≈ 8.82 %.
        float[] coulmsWidths = {91.17647f, 8.823529f};

        PrintTable.Builder builder = new PrintTable.Builder(printRow1);
        builder.columnsCount(coulmsCount).columsWidths(coulmsWidths);
        builder.keepTogether(true);

        PrintTable defaultPrintTable = builder.build();

        printRow1.add(defaultPrintTable);

        PrintRow printRow2 = defaultPrintTable.createRow(i_printSectionHeader);

        printRow2.setFontDensity(PrintElement.CPI17);

        TextField.Builder textFieldBuilder = new TextField.Builder(printRow2);

        textFieldBuilder.value(docType == DocumentType.REM ? ISSUE_DATE_TEXT_REM : ISSUE_DATE_TEXT).widthChar(124).alignText(PrintElement.ALIGN_RIGHT);
        textFieldBuilder.elementType(PrintElement.TYPE_CELL);

        TextField defaultTextField = textFieldBuilder.build();

        printRow2.add(defaultTextField);

        textFieldBuilder = new TextField.Builder(printRow2);

        textFieldBuilder.value(issueDate).widthChar(12).alignText(PrintElement.ALIGN_RIGHT);
        textFieldBuilder.elementType(PrintElement.TYPE_CELL);

        defaultTextField = textFieldBuilder.build();

        printRow2.add(defaultTextField);

        i_printSectionHeader.createEmptyRow();
    }

    /**
     * A separate header section holds the column captions; before the deposit table, three blank
     * rows separate it from the summary above.
     */
    private void createPrintHeader(boolean printDepositHeader) throws Exception {
        PrintSection sectionHeader = new PrintSection(this, PrintSection.PRINT_HEADER);
        addSection(sectionHeader);

        if(printDepositHeader){
            sectionHeader.createEmptyRow();
            sectionHeader.createEmptyRow();
            sectionHeader.createEmptyRow();
        }

        createDetailsHeader(sectionHeader, false, printDepositHeader);
    }

    /**
     * Chooses the item table layout from the price, CN/PKWiU and barcode options and writes the
     * column captions between two 165-character rules. It returns the table so the body can add
     * item rows to it. It runs for the print header and again inside each body, so the price and
     * deposit flags are refreshed every time. The caption rows, the main rows in printOneDetail
     * and the extra rows must add exactly columnsCount cells in the same order, so a change here
     * has to be mirrored there.
     */
    private PrintTable createDetailsHeader(PrintSection i_printSection, boolean headerInBody, boolean printDepositHeader) throws Exception {

        DocumentType docType = DocumentType.getType(mDocument.getType());

        // Cached for printOneDetail, createSummary and create, which read these fields rather than
        // the options.
        isPrintPrice = mPrintOptions.isPrintPrice();
        isPrintDeposit = mPrintOptions.isPrintDeposit();

        int columnsCount;

        float[] columnsWidths;

        // Character width of the name column: 32 when price columns take space, 80 otherwise.
        // printOneDetail uses the same rule for wrapping.
        int widthCharText = 32;

        // Eight branches cover every combination. Prices with a code column and barcode give 12
        // columns: number, index, name, code, quantity, unit, VAT, net price, net value, gross
        // price, gross value and barcode. Each option switched off drops its columns, down to 5
        // without prices, codes or barcode.
        if(isPrintPrice && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()) && mPrintOptions.isPrintBarcode()){
            columnsCount = 12;
            columnsWidths = new float[]{3,
                    14,
                    21,
                    12.5f,
                    6.5f,
                    5.5f,
                    2.5f,
                    7.5f,
                    8,
                    7.5f,
                    8,
                    16};
        }else if(isPrintPrice && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()) && !mPrintOptions.isPrintBarcode()){
            columnsCount = 11;
            columnsWidths = new float[]{3,
                    18,
                    25,
                    12.5f,
                    6.5f,
                    5.5f,
                    2.5f,
                    7.5f,
                    8,
                    7.5f,
                    8};
        }else if(isPrintPrice && !mPrintOptions.isPrintCNCode() && !mPrintOptions.isPrintPKWiU() && mPrintOptions.isPrintBarcode()){
            columnsCount = 11;
            columnsWidths = new float[]{3,
                    31,
                    12.5f,
                    6.5f,
                    5.5f,
                    2.5f,
                    7.5f,
                    8,
                    7.5f,
                    8,
                    16};
        }else if(isPrintPrice && !mPrintOptions.isPrintCNCode() && !mPrintOptions.isPrintPKWiU() && !mPrintOptions.isPrintBarcode()){
            columnsCount = 10;
            columnsWidths = new float[]{3,
                    32,
                    16.5f,
                    7.5f,
                    6.5f,
                    3.5f,
                    7.5f,
                    8,
                    7.5f,
                    8};
        }else if(!isPrintPrice && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()) && mPrintOptions.isPrintBarcode()){
            widthCharText = 80;
            columnsCount = 7;
            columnsWidths = new float[]{3,
                    14,
                    50.5f,
                    12.5f,
                    6.5f,
                    5.5f,
                    16};
        }else if(!isPrintPrice && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()) && !mPrintOptions.isPrintBarcode()){
            widthCharText = 80;
            columnsCount = 6;
            columnsWidths = new float[]{3,
                    18,
                    50.5f,
                    12.5f,
                    8.5f,
                    7.5f,
            };
        }else if(mPrintOptions.isPrintBarcode() == false){
            // Reached only with no prices and neither CN nor PKWiU, so this branch and the final
            // else differ just by the barcode column.
            widthCharText = 80;
            columnsCount = 5;
            columnsWidths = new float[]{3,
                    14,
                    62,
                    11,
                    11
            };
        }else{
            widthCharText = 80;
            columnsCount = 6;
            columnsWidths = new float[]{3,
                    14,
                    54,
                    11,
                    11,
                    16};
        }


        // Each caption is split on "\n"; the loop below reads entries 0 and 1 of every split
        // array, so captions span one or two lines.
        int headerRowsTxtCount = 4;
        int headerRowsCount = 2;
        int splitChar = 2;

        //Catalog/Trader index
        String indeksProduktu = docType == DocumentType.REM ? CATALOG_INDEX_TEXT_REM : null;

        // REM documents always use CATALOG_INDEX_TEXT_REM for the index caption. Other types
        // follow the index print mode, falling back to DETAIL_INDEKS_TEXT when neither catalogue
        // nor trade index is chosen.
        if (indeksProduktu == null)
            switch (mPrintOptions.getIndexPrintMode()) {
                case KPrintCatalogueIndex:
                    indeksProduktu = CATALOG_INDEX_TEXT;
                    break;
                case KPrintTradeIndex:
                    indeksProduktu = TRADE_INDEX_TEXT;
                    break;
                default:
                    indeksProduktu = DETAIL_INDEKS_TEXT;
            }

        String[] lpHeaderRows = splitRows(DETAIL_LP_TEXT, LF_STRING, splitChar);

        String[] indeksHeaderRows = splitRows(indeksProduktu, LF_STRING, splitChar);

        String productNameHeader = "";

        // DETAIL_PRODUCT_NAME_TEXT_REM applies to REM only outside the MobileStorekeeper and
        // MobileTrader variants. The deposit caption applies only when building the deposit table
        // with deposit printing on.
        if (docType == DocumentType.REM && Variant.getVariant() != ApplicationVariant.MobileStorekeeper && Variant.getVariant() != ApplicationVariant.MobileTrader)
            productNameHeader = DETAIL_PRODUCT_NAME_TEXT_REM;
        else if(isPrintDeposit && printDepositHeader)
            productNameHeader = DETAIL_DEPOSIT_NAME_TEXT;
        else
            productNameHeader = DETAIL_PRODUCT_NAME_TEXT;

        String[] NameHeaderRows = splitRows(productNameHeader, LF_STRING, splitChar);

        String[] cnHeaderRows = splitRows(DETAIL_CN_CODE_TEXT, LF_STRING, splitChar);

        String[] pkwiuHeaderRows = splitRows(DETAIL_PKWIU_TEXT, LF_STRING, splitChar);

        String[] qtyHeaderRows = splitRows(DETAIL_QUANTITY_TEXT, LF_STRING, splitChar);

        String[] unitHeaderRows = splitRows(DETAIL_MEASURE_UNIT_TEXT, LF_STRING, splitChar);

        String[] vatHeaderRows = splitRows(DETAIL_VAT_TEXT, LF_STRING, splitChar);

        String[] nettoPriceHeaderRows = splitRows(DETAIL_NET_PRICE_TEXT, LF_STRING, splitChar);

        String[] worthNetHeaderRows = splitRows(DETAIL_WORTH_NET_TEXT, LF_STRING, splitChar);

        String[] grossPriceHeaderRows = splitRows(DETAIL_GROSS_PRICE_TEXT, LF_STRING, splitChar);

        String[] worthGrossHeaderRows = splitRows(DETAIL_WORTH_GROSS_TEXT, LF_STRING, splitChar);

        String[] barcodeHeaderRows = splitRows(DETAIL_BARCODE_TEXT, LF_STRING, splitChar);

        PrintRow printRow3 = i_printSection.createRow();

        PrintTable.Builder builder = new PrintTable.Builder(printRow3);
        // headerInBody goes to skipFirstHeader: it is true for the copy built inside a body
        // section and false for the print-header copy.
        builder.headerRows(headerRowsCount).headerRowsTxt(headerRowsTxtCount).columnsCount(columnsCount).columsWidths(columnsWidths);
        builder.skipFirstHeader(headerInBody);

        PrintTable detailPrintTable = builder.build();

        printRow3.add(detailPrintTable);

        PrintRow detailPrintRowHeader = detailPrintTable.createRow(i_printSection);
        HorizontalLine.Builder HrHeaderdLineBuilder = new HorizontalLine.Builder(detailPrintRowHeader);

        // The rule is 165 characters wide, the same as the closing rule and the summary rules.
        HrHeaderdLineBuilder.value("-").widthChar(165);
        HorizontalLine line = HrHeaderdLineBuilder.build();
        detailPrintRowHeader.add(line);

        // One pass per caption line. CN wins over PKWiU when both options are on, since there is
        // only one 14-character code column.
        for (int i = 0; i < headerRowsCount; i++) {
            PrintRow detailPrintRow = detailPrintTable.createRow(i_printSection);

            addTableColum(detailPrintRow, lpHeaderRows[i], 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_COLUMN_HEADER);

            addTableColum(detailPrintRow, indeksHeaderRows[i], 17, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

            addTableColum(detailPrintRow, NameHeaderRows[i], widthCharText, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

            if (mPrintOptions.isPrintCNCode())
                addTableColum(detailPrintRow, cnHeaderRows[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            else if (mPrintOptions.isPrintPKWiU())
                addTableColum(detailPrintRow, pkwiuHeaderRows[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

            addTableColum(detailPrintRow, qtyHeaderRows[i], 9, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            addTableColum(detailPrintRow, unitHeaderRows[i], 7, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

            if (isPrintPrice) {
                addTableColum(detailPrintRow, vatHeaderRows[i], 2, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(detailPrintRow, nettoPriceHeaderRows[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(detailPrintRow, worthNetHeaderRows[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(detailPrintRow, grossPriceHeaderRows[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(detailPrintRow, worthGrossHeaderRows[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            }
            // The barcode caption is last, matching the barcode cell that printOneDetail adds at
            // the end of the main row.
            if (mPrintOptions.isPrintBarcode())
                addTableColum(detailPrintRow, barcodeHeaderRows[i], 22, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
        }

        PrintRow detailPrintRowFooter = detailPrintTable.createRow(i_printSection);
        HorizontalLine.Builder HrFooterLineBuilder = new HorizontalLine.Builder(detailPrintRowFooter);

        HrFooterLineBuilder.value("-").widthChar(165);
        line = HrFooterLineBuilder.build();
        detailPrintRowFooter.add(line);
        return detailPrintTable;
    }

    /**
     * The body repeats the column header on each new page, using the header table that
     * createDetailPositions builds inside it.
     */
    private void createPrintBody() throws Exception {
        PrintSection sectionBody = new PrintSection(this, PrintSection.PRINT_BODY);

        // Set before the rows are added, so page breaks within the item list get captions.
        sectionBody.setPrintHeaderOnNewPage(true);
        addSection(sectionBody);

        createDetailPositions(sectionBody);
    }

    /**
     * Same structure as createPrintBody, but filled with deposit items only.
     */
    private void createPrintDeposit() throws Exception {
        PrintSection sectionBody = new PrintSection(this, PrintSection.PRINT_BODY);
        sectionBody.setPrintHeaderOnNewPage(true);
        addSection(sectionBody);
        createDepositPositions(sectionBody);
    }


    /**
     * Copies the details so the filtering below works on this list, not on the one the document
     * returns, which later calls reuse.
     */
    private void createDetailPositions(PrintSection i_printSectionBody) throws Exception {
        List<DocumentDetail> documentDetails = new ArrayList<DocumentDetail>(mDocument.getDocumentDetailsList());
        //Naglowek pozycji w tresci
        PrintTable detailPrintTable = createDetailsHeader(i_printSectionBody, true, false);

        // pozycje kaucyjne drukowane sa osobno
        if(isPrintDeposit){
            excludeDeposit(documentDetails);
        }

        // Each item is printed with deposit false, so its quantity counts toward mTotalQuantity.
        for (DocumentDetail documentDetail : documentDetails)
            printOneDetail(i_printSectionBody, documentDetail, documentDetail.getProductWarehouse().getProduct(), detailPrintTable, false);
    }

    /**
     * Counterpart of createDetailPositions for the deposit table. Each remaining item is printed
     * with deposit true, adding to mTotalDepositQuantity.
     */
    private void createDepositPositions(PrintSection i_printSectionBody) throws Exception {
        List<DocumentDetail> documentDetails = new ArrayList<DocumentDetail>(mDocument.getDocumentDetailsList());
        //Naglowek pozycji w tresci
        PrintTable detailPrintTable = createDetailsHeader(i_printSectionBody, true, true);

        // tylko pozycje kaucyjne
        getOnlyDeposit(documentDetails);

        for (DocumentDetail documentDetail : documentDetails)
            printOneDetail(i_printSectionBody, documentDetail, documentDetail.getProductWarehouse().getProduct(), detailPrintTable, true);
    }


    /**
     * Adds one item as a main row, plus extra rows for any further name or remark lines. The name
     * width follows isPrintPrice (32 or 80 characters), as set by createDetailsHeader, and each
     * row writes its cells in the header's column order. The quantity is converted to the document
     * unit, rounded, printed and added to the running total of the main or deposit table.
     */
    private void printOneDetail(PrintSection i_printSectionBody, DocumentDetail i_documentDetail, Product i_product, PrintTable i_detailPrintTable, boolean deposit) throws Exception {

        int countCharText = isPrintPrice ? 32 : 80;

        String name = i_product.getFullNameWithParameterCheck();

        if (mPrintOptions.isPrintProductName2()) {
            if (i_product.getName2() != null && !i_product.getName2().isEmpty())
                name = name + " " + i_product.getName2();
        }

        // PDF-type targets get the whole name as one entry for the layout to wrap. Other targets
        // have textToRows split it into countCharText-wide pieces, each of which becomes a row.
        List<String> namesList = new ArrayList<String>();

        if (mPdfFilePrinter)
            namesList.add(name);
        else
            textToRows(namesList, name, countCharText, 0);

        // With neither index mode chosen, indexText stays null and the index cell gets no value.
        String indexText = null;
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                indexText = i_product.getCatalogIndex();
                break;
            case KPrintTradeIndex:
                indexText = i_product.getTradeIndex();
                break;
        }

        // Item remarks, when enabled and non-empty, become further name entries. For text
        // printers, CRLF and LF are first replaced by spaces, so wrapping works on a single line.
        if (mPrintOptions.isPrintDetailRemarks() && i_documentDetail.getRemarks() != null && !i_documentDetail.getRemarks().isEmpty()) {
            if (mPdfFilePrinter)
                namesList.add(i_documentDetail.getRemarks());
            else
                textToRows(namesList, i_documentDetail.getRemarks().replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING), countCharText, 0);
        }


        // Divides the quantity by the conversion rate at 34-digit precision, then rounds to
        // poPrzecinku places. A zero rate throws ArithmeticException.
        String qtyTxt = DocumentMath.roundToText(i_documentDetail.getQuantity().divide(i_documentDetail.getConversionRate(), MathContext.DECIMAL128), poPrzecinku);
        qtyTxt = Conversion.trimTrailingZeros(qtyTxt);
        // The total adds the rounded text, not the exact quotient, so the summary equals the sum
        // of the printed values. Quantity 10 at rate 3 gives 3.333…, printed as 3.33 with two
        // places, and three such rows total 9.99, not 10.
        if(!deposit)
          mTotalQuantity = mTotalQuantity.add(new BigDecimal(qtyTxt, MathContext.DECIMAL64));
        else
           mTotalDepositQuantity = mTotalDepositQuantity.add(new BigDecimal(qtyTxt, MathContext.DECIMAL64));

        // A missing unit prints an empty unit cell.
        MeasureUnit unit = MeasureUnit.find(i_documentDetail.getUnitId());

        PrintRow detailPrintRow = i_detailPrintTable.createRow(i_printSectionBody);

        // The row number cell has no separator, like its caption cell.
        addTableColum(detailPrintRow, String.valueOf(mLp), 3, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL_CHECKED);

        addTableColum(detailPrintRow, indexText, 17, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        addTableColum(detailPrintRow, namesList.get(0), countCharText, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

        if (mPrintOptions.isPrintCNCode())
            addTableColum(detailPrintRow, i_product.getCN_Code(), 14, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        else if (mPrintOptions.isPrintPKWiU())
            addTableColum(detailPrintRow, i_product.getSWWKU(), 14, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

        addTableColum(detailPrintRow, qtyTxt, 9, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        addTableColum(detailPrintRow, unit != null ? unit.getName() : "", 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        if (isPrintPrice) {
            addTableColum(detailPrintRow, i_documentDetail.getTaxCode(), 2, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            addTableColum(detailPrintRow, ValueFormatter.getStringValue(i_documentDetail.getNetPriceAllDiscounts(), "C"), 10, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            addTableColum(detailPrintRow, ValueFormatter.getStringValue(i_documentDetail.getWorthNetAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            addTableColum(detailPrintRow, ValueFormatter.getStringValue(i_documentDetail.getGrossPriceAllDiscounts(), "C"), 10, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            addTableColum(detailPrintRow, ValueFormatter.getStringValue(i_documentDetail.getWorthGrossAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
        }

        // Each further name or remark entry becomes a row marked as extra. It is blank in every
        // other column but keeps the same column sequence as the main row.
        if (namesList.size() > 1) {
            for (int i = 1; i < namesList.size(); i++) {

                PrintRow extraDetailPrintRow = i_detailPrintTable.createRow(i_printSectionBody);
                // Marked as extra so the layout can tell continuation lines from new items.
                extraDetailPrintRow.setExtraRow(true);

                addTableColum(extraDetailPrintRow, "", 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_CHECKED);

                addTableColum(extraDetailPrintRow, "", 17, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

                addTableColum(extraDetailPrintRow, namesList.get(i), countCharText, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

                if (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())
                    addTableColum(extraDetailPrintRow, "", 14, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

                addTableColum(extraDetailPrintRow, "", 9, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                addTableColum(extraDetailPrintRow, "", 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                if (isPrintPrice) {
                    addTableColum(extraDetailPrintRow, "", 2, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(extraDetailPrintRow, "", 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(extraDetailPrintRow, "", 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(extraDetailPrintRow, "", 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(extraDetailPrintRow, "", 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                }
                if (mPrintOptions.isPrintBarcode())
                    addTableColum(extraDetailPrintRow, "", 22, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            }
        }

        // The barcode cell is added to the main row last, after the extra rows are created, so it
        // still ends that row as the final column.
        if (mPrintOptions.isPrintBarcode()) {
            if (mPdfFilePrinter) {
                Bitmap barcodeImg = getBarcodeBitmap(i_product.getBarCode());
                if (barcodeImg != null)
                    addTableColumnBarcode(detailPrintRow, barcodeImg);
                else
                    addTableColum(detailPrintRow, "", 22, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            } else {
                // Text printers get only the first ';'-separated code; a product without a barcode
                // gets an empty 22-character cell. PDF-type targets above fall back to the same
                // empty cell when no EAN bitmap can be made.
                String[] barcodes = i_product.getBarCode() != null ? (i_product.getBarCode()).split(";") : new String[0];
                if (barcodes.length > 0)
                    addTableColum(detailPrintRow, barcodes[0], 22, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
                else
                    addTableColum(detailPrintRow, "", 22, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
            }
        }

        // Incremented once per printed item, whichever table it belongs to.
        mLp++;
    }

    /**
     * Summary section; printSumDeposit selects the deposit totals instead of the main ones.
     */
    private void createPrintFooter(boolean printSumDeposit) throws Exception {
        PrintSection sectionBody = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(sectionBody);

        createSummary(sectionBody, printSumDeposit);

    }

    /**
     * The signature block sits in its own summary section, after all tables.
     */
    private void createPrintFooter1() throws Exception {
        PrintSection sectionBody = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(sectionBody);
        createSignatures(sectionBody);
    }
    /**
     * Company footer at 17 cpi, added as the last content section.
     */
    private void createPrintFooter2() throws Exception {
        PrintSection sectionBody = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(sectionBody);
        createCompanyPrintFooter(sectionBody, PrintElement.CPI17, false);
    }

    /**
     * Adds a ruled summary row with the quantity total and, when prices are printed, the net and
     * gross values, in columns aligned with the item table. Its cell count matches the chosen
     * layout in each branch: eight with prices, nine with prices and barcode, four or three
     * without prices.
     */
    private void createSummary(PrintSection i_printSection, boolean printSumDeposit) throws Exception {

        int columnsCount = 4;

        float[] columsWidths;

        if (isPrintPrice && !mPrintOptions.isPrintBarcode()){
            columnsCount = 8;
            columsWidths = new float[]{54.5f,
                    6.5f,
                    5.5f,
                    2.5f,
                    7.5f,
                    8,
                    7.5f,
                    8
            };
        }else if(isPrintPrice && mPrintOptions.isPrintBarcode()){
            columnsCount = 9;
            columsWidths = new float[]{50.5f,
                    6.5f,
                    5.5f,
                    2.5f,
                    7.5f,
                    8,
                    7.5f,
                    8,
                    16
            };
        } else if(isPrintPrice == false && mPrintOptions.isPrintBarcode()){
            columnsCount = 4;
            columsWidths = new float[]{80,
                    6.5f,
                    5.5f,
                    16
            };
        } else {
            columnsCount = 3;
            columsWidths = new float[]{88,
                    6.5f,
                    5.5f
            };
        }

        PrintRow printRowSummary = i_printSection.createRow();

        int summaryRowsTxtCount = 1;
        PrintTable.Builder builder = new PrintTable.Builder(printRowSummary);
        builder.summaryRows(summaryRowsTxtCount).columnsCount(columnsCount);
        builder.columsWidths(columsWidths);

        PrintTable detailPrintTableSummary = builder.build();

        printRowSummary.add(detailPrintTableSummary);

        PrintRow detailPrintRowHeader = detailPrintTableSummary.createRow(i_printSection);
        HorizontalLine.Builder HrHeaderdLineBuilder = new HorizontalLine.Builder(detailPrintRowHeader);

        HrHeaderdLineBuilder.value("-").widthChar(165);
        HorizontalLine line = HrHeaderdLineBuilder.build();
        detailPrintRowHeader.add(line);

        // With deposit printing off, the main total is used whatever printSumDeposit says.
        String ilosc = Conversion.trimTrailingZeros(DocumentMath.roundToText(mTotalQuantity, poPrzecinku));

        if(isPrintDeposit) {
            if(!printSumDeposit)
                ilosc = Conversion.trimTrailingZeros(DocumentMath.roundToText(mTotalQuantity, poPrzecinku));
            else
                ilosc = Conversion.trimTrailingZeros(DocumentMath.roundToText(mTotalDepositQuantity, poPrzecinku));
        }

        PrintRow detailPrintRow = detailPrintTableSummary.createRow(i_printSection);
        if (isPrintPrice) {
            String netWorth = ValueFormatter.getStringValue(mDocument.getWorthNet(), "C");
            String grossWorth = ValueFormatter.getStringValue(mDocument.getWorthGross(), "C");
            // With deposit printing on, the main summary shows document values minus deposit
            // values and the deposit summary shows deposit values alone. Net 100.00 with 12.00
            // deposit net gives 88.00 and 12.00.
            if(isPrintDeposit && !printSumDeposit){
                netWorth = ValueFormatter.getStringValue(mDocument.getWorthNet().subtract(mDocument.getWorthNetDeposit()), "C");
                grossWorth = ValueFormatter.getStringValue(mDocument.getWorthGross().subtract(mDocument.getWorthGrossDeposit()), "C");
            }else if(isPrintDeposit && printSumDeposit){
                netWorth = ValueFormatter.getStringValue(mDocument.getWorthNetDeposit(), "C");
                grossWorth = ValueFormatter.getStringValue(mDocument.getWorthGrossDeposit(), "C");
            }
            // The label cell spans the columns before quantity: 69 characters here, 117 in the
            // branch without prices.
            addTableColum(detailPrintRow, SUMMARY_TOTAL_QTY_TEXT, 69, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, ilosc, 9, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, EMPTY_STRING, 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, netWorth, 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, grossWorth, 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);

            if (mPrintOptions.isPrintBarcode())
                addTableColum(detailPrintRow, EMPTY_STRING, 22, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);

        } else {
            addTableColum(detailPrintRow, SUMMARY_TOTAL_QTY_TEXT, 117, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);
            addTableColum(detailPrintRow, ilosc, 9, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);

            addTableColum(detailPrintRow, null, 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
            if (mPrintOptions.isPrintBarcode())
                addTableColum(detailPrintRow, EMPTY_STRING, 22, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
        }
        // The same line builder is built again to draw the closing rule under the totals.
        detailPrintRow = detailPrintTableSummary.createRow(i_printSection);
        detailPrintRow.setFontDensity(PrintElement.CPI17);
        detailPrintRow.add(HrHeaderdLineBuilder.build());
    }

    /**
     * Builds four equal signature columns. The table has two blank spacer rows, then the logged-in
     * user's name over the first column, a row of dotted lines, and an italic row with
     * WYSTAWIL_TEXT, ZATW_TEXT, WYDAL_TEXT and ODEBRAL_TEXT.
     */
    private void createSignatures(PrintSection i_printSectionBody) throws Exception {
        PrintRow printRow = i_printSectionBody.createRow();

        int coulmsCount = 4;
        float[] coulmsWidths = {25, 25, 25, 25};

        PrintTable.Builder builder = new PrintTable.Builder(printRow);
        builder.columnsCount(coulmsCount).columsWidths(coulmsWidths);
        builder.keepTogether(true);

        PrintTable defaultPrintTable = builder.build();

        printRow.add(defaultPrintTable);

        // Two empty rows leave space above the name row.
        defaultPrintTable.createRow(i_printSectionBody);
        defaultPrintTable.createRow(i_printSectionBody);

        PrintRow printRow1 = defaultPrintTable.createRow(i_printSectionBody);

        // Read from the application context, so the first signature column names whoever is logged
        // in.
        String loggedInName = ApplicationContext.getInstance().getApplicationInfo().getUserNameText();

        addTableColum(printRow1, loggedInName, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91);
        addTableColum(printRow1, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        addTableColum(printRow1, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        addTableColum(printRow1, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

        PrintRow printRow2 = defaultPrintTable.createRow(i_printSectionBody);

        // The last argument steps by 34 across the four dotted lines, the same as the 34-character
        // caption cells in the next row.
        addTableColum(printRow2, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 2);
        addTableColum(printRow2, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 36);
        addTableColum(printRow2, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 70);
        addTableColum(printRow2, SIGNATURE_DOTS_STRING, 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 104);

        PrintRow printRow3 = defaultPrintTable.createRow(i_printSectionBody);
        printRow3.setFontOptions(PrintElement.ITALIC);

        addTableColum(printRow3, WYSTAWIL_TEXT, 34, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
        addTableColum(printRow3, ZATW_TEXT, 34, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
        addTableColum(printRow3, WYDAL_TEXT, 34, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
        addTableColum(printRow3, ODEBRAL_TEXT, 34, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

    }

    private void createPageFooter() {

    }
    /**
     * Renders a product's first barcode as an EAN bitmap for PDF-type output. It returns null for
     * anything that cannot be encoded, and the caller then prints an empty cell. Only digit
     * strings of 13 or 8 characters qualify: "5901234123457;ABC" uses "5901234123457", encoded as
     * EAN-13 from its first 12 digits.
     */
    private Bitmap getBarcodeBitmap(String i_barcode) {
        if ((i_barcode == null) || i_barcode.trim().isEmpty()) { return null; }

        // Only the first ';'-separated entry is used, after trimming.
        String barcodeEAN = i_barcode.split(";")[0].trim();
        int barcodeLength = barcodeEAN.length();

        // Rejects letters, spaces or signs, which the EAN formats cannot hold.
        if (!barcodeEAN.matches("\\d+")) { return null; }

        // Any other length, such as 12 or 14 digits, returns null.
        BarcodeFormat barcodeFormat;
        String trimmedBarcode;

        // kod bez cyfry kontrolnej, ktora dolicza koder
        if (barcodeLength == 13) {
            barcodeFormat = BarcodeFormat.EAN_13;
            trimmedBarcode = barcodeEAN.substring(0, 12);
        } else if (barcodeLength == 8) {
            barcodeFormat = BarcodeFormat.EAN_8;
            trimmedBarcode = barcodeEAN.substring(0, 7);
        } else {
            return null;
        }
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        BitMatrix bitMatrix;
        try {
            // An encoding failure goes to the exception handler and yields no bitmap.
            bitMatrix = multiFormatWriter.encode(trimmedBarcode, barcodeFormat, BITMAP_WIDTH, BITMAP_HEIGHT);
        } catch (WriterException e) {
            ExceptionHandler.handleException(e);
            return null;
        }

        // The matrix may be larger than the requested 38 by 20, so the bitmap takes the matrix's
        // own size.
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();

        int[] bitMatrixPixels = new int[bitMatrixWidth * bitMatrixHeight];

        int blackColor = 0xFF000000;
        int whiteColor = 0xFFFFFFFF;

        // Row-major copy: module (x, y) goes to index y * width + x, opaque black when set and
        // opaque white otherwise.
        for (int y = 0; y < bitMatrixHeight; y++) {
            int yOffset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; x++) {
                bitMatrixPixels[yOffset + x] = bitMatrix.get(x, y) ? blackColor : whiteColor;
            }
        }

        // ARGB_8888 holds the opaque colour values written above unchanged.
        Bitmap returnedBarcodeBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);

        returnedBarcodeBitmap.setPixels(bitMatrixPixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return returnedBarcodeBitmap;
    }



}
