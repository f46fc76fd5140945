/*
 * Builds a printout of a warehouse issue document from a Document loaded by id, laid out as
 * sections of rows and fixed-width text fields. create reads the printer model, loads the document
 * in init and then adds sections in a fixed order: page header (company, issue date, title, buyer,
 * delivery address, invoice number, remarks, warehouse), a table header, a body with one block of
 * rows per detail, a summary with totals and signature lines, and a company footer. Every builder
 * after init reads mDocument, and the body adds each printed quantity to mTotalQuantity, which the
 * summary then prints. When the configured thermal model is COMPART, _isCompart switches most
 * column widths to a narrower layout and moves barcodes onto their own rows.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.ValueFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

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
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsWarehouseDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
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

public class WarehouseDocumentPrint80sign extends PrintBase {
    /**
     * Number of decimal places used when rounding quantities, read from the QuantityDecPlaces
     * parameter in the constructor; if that read throws, the field keeps its default of 0.
     */
    private int poPrzecinku;

    private static final String REMARKS_TEXT = "Uwagi:";

    private static final String WAREHOUSE_TEXT = "Wydanie towaru z magazynu:";

    private static final String DOC_NUMBER_TEXT = "Dokument wydania";
    private static final String DOC_NUMBER_NUMBER_TEXT = "nr";

    /**
     * Table column captions; a "\n" marks where splitRows cuts a caption into the two caption
     * lines built in createDetailsHeader.
     */
    private static final String DETAIL_LP_TEXT = "Lp.";
    private static final String DETAIL_INDEKS_TEXT = "Indeks";
    private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
    private static final String DETAIL_SWWKU_TEXT = "Kod\nSWWKU";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub us\u0142ugi";
    private static final String DETAIL_QUANTITY_TEXT = "Ilo\u015b\u0107";
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_BARCODE_TEXT = "Kod\nkreskowy";
    private static final String DETAIL_NET_PRICE_TEXT = "Cena\nnetto";
    private static final String DETAIL_WORTH_NET_TEXT = "Warto\u015b\u0107\nnetto";
    private static final String DETAIL_VAT_TEXT = "St\n%";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Warto\u015b\u0107\nbrutto";
    private static final String DETAIL_GROSS_PRICE_TEXT = "Cena\nbrutto";
    private static final String INVOICE_NUM_TEXT = "Nr faktury:";
    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";

    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";

    private static final String WYSTAWIL_TEXT = "Wystawi\u0142";
    private static final String ZATW_TEXT = "Zatwierdzi\u0142";
    private static final String WYDAL_TEXT = "Wyda\u0142";
    private static final String ODEBRAL_TEXT = "Odebra\u0142";

    private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
    private static final String ODBIORCA_TEXT = "Odbiorca:";
    private static final String ADDRESS_TEXT = "Adres:";

    /**
     * One-line barcode caption, printed on its own row in the compart layout, which has no barcode
     * column.
     */
    private static final String DETAIL_BARCODE_TEXT_COMPART = "Kod kreskowy";

    /**
     * Set by casting in the constructor, so options of any other PrintOptionsBase subtype throw
     * ClassCastException there.
     */
    private final PrintOptionsWarehouseDoc mPrintOptions;

    private Document mDocument;
    /**
     * Running line number shown in the first column; printOneDetail increments it once per detail,
     * after that detail's rows are built.
     */
    private int mLp = 1;
    /**
     * Sum of quantities as they were printed (rounded text parsed back), so the summary total
     * equals the sum of the printed line quantities.
     */
    private BigDecimal mTotalQuantity;
    /**
     * Set at the start of create from the stored printer model; every later width, position and
     * barcode decision depends on it, so it must be set before any section is built.
     */
    private boolean _isCompart;

    /**
     * Casts the options, starts the quantity total at zero and reads the decimal-place setting; a
     * failure in that read is passed to ExceptionHandler rather than stopping construction.
     */
    public WarehouseDocumentPrint80sign(PrintOptionsBase printOptions) {
        super(printOptions);
        mPrintOptions = (PrintOptionsWarehouseDoc) printOptions;

        mTotalQuantity = new BigDecimal("0.0");

        try {

            poPrzecinku = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

        } catch (Exception exception) {
            ExceptionHandler.handleException(exception);
        }
    }

    @Override
    public void create(Integer documentId) throws Exception {
        // The model type is stored in the inherited field and also read into a local that drives
        // the compart decision below.
        PrinterConfigurationPref printerConfigurations = new PrinterConfigurationPref(mPrintOptions.getContext(), false);
        _printerThermalModelType = printerConfigurations.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue());
        int printerThermalModelType = printerConfigurations.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue());

        _isCompart = printerThermalModelType == ThermalPrinterModelType.COMPART.getValue();
        // The compart model gets density 1 and every other model gets density 3.
        setFontDensity(_isCompart ? 1 : 3);

        // Must run before the section builders, because each of them dereferences mDocument.
        init(documentId);

        Validate.notNull(mDocument);

        // Sections are added in this order; the summary depends on createPrintBody having already
        // filled mTotalQuantity.
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintSummary();
        createPrintSummary1();
    }

    /**
     * Loads the document as a trade document and sets the print metadata to its number and the
     * customer's name, or an empty name when the document has no customer.
     */
    private void init(Integer documentId) throws Exception {
        mDocumentId = documentId;
        // Validate.notNull checks that the lookup found a document before anything reads it.
        mDocument = Document.find(mDocumentId, DocumentContextType.TradeDocument);
        Validate.notNull(mDocument);
        String documentAccountingPosition = mDocument.getCustomer() != null ? mDocument.getCustomer().getName() : "";
        setMetaData(mDocument.getNumber(), documentAccountingPosition);
    }

    /**
     * Page-header section: company block at CPI20, then the issue-date row, then the title and
     * party rows from createTitle.
     */
    private void createPageHeader() throws Exception {
        PrintSection pageHeaderSection = new PrintSection(this, PrintSection.PAGE_HEADER);
        addSection(pageHeaderSection);

        createCompanyPageHeader(pageHeaderSection, PrintElement.CPI20, false);
        createIssueDate(pageHeaderSection);
        createTitle(pageHeaderSection);
    }

    /**
     * Adds the title lines, the buyer and delivery address rows, then optional invoice-number,
     * remarks and warehouse rows, all in the given page-header section.
     */
    private void createTitle(PrintSection printSection) throws Exception {
        {
            PrintRow printRow = printSection.createRow();

            TextField.Builder textBuilder = new TextField.Builder(printRow);
            textBuilder.value(DOC_NUMBER_TEXT)
                    .widthChar(-1)
                    .alignText(PrintElement.ALIGN_CENTER)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.DOUBLE_WIDE);
            TextField textField = textBuilder.build();
            printRow.add(textField);
        }

        printSection.createEmptyRow();

        {
            PrintRow printRow = printSection.createRow();

            TextField.Builder textBuilder = new TextField.Builder(printRow);
            textBuilder.value(DOC_NUMBER_NUMBER_TEXT + " " + mDocument.getNumber())
                    .widthChar(-1)
                    .alignText(PrintElement.ALIGN_CENTER)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.DOUBLE_WIDE);
            TextField textField = textBuilder.build();
            printRow.add(textField);
        }

        printSection.createEmptyRow();

        {
            // This first-page-only row is created before knowing whether a buyer block follows, so
            // the delivery address can reuse it when the buyer block is skipped.
            PrintRow printRow = printSection.createRow();
            printRow.setPrintOnlyOnFirstPage(true);

            Customer customer = Customer.find(mDocument.getCustomerId());
            DocumentType documentType = DocumentType.getType(mDocument.getType());

            // The buyer block is skipped only for an Mw document with no customer; a non-Mw
            // document without a customer still prints the "Odbiorca:" and "Adres:" labels with
            // empty values.
            if (customer != null || !documentType.equals(DocumentType.Mw)) {

                // Line breaks in the full name become spaces so the name stays on one field line.
                String buyerData = customer != null ? customer.getFullName().replace("\r\n", " ") : "";

                // Non-compart puts the bold label in a 13-character column and the name from
                // position 13; compart joins label and name into one bold italic field separated
                // by four spaces.
                if (!_isCompart) {

                    TextField.Builder textBuilder = new TextField.Builder(printRow);
                    textBuilder.value(ODBIORCA_TEXT)
                            .widthChar(_isCompart ? -1 : 13)
                            .alignText(PrintElement.ALIGN_LEFT)
                            .addFontOption(PrintElement.BOLD)
                            .addFontOption(PrintElement.ITALIC);
                    TextField textField = textBuilder.build();
                    printRow.add(textField);

                    textBuilder = new TextField.Builder(printRow);
                    textBuilder.value(buyerData)
                            .xPosChar(13)
                            .widthChar(-1)
                            .alignText(PrintElement.ALIGN_LEFT);

                    textField = textBuilder.build();
                    printRow.add(textField);
                } else {
                    TextField.Builder textBuilder = new TextField.Builder(printRow);
                    textBuilder.value(ODBIORCA_TEXT + "    " + buyerData)
                            .widthChar(_isCompart ? -1 : 13)
                            .alignText(PrintElement.ALIGN_LEFT)
                            .addFontOption(PrintElement.BOLD)
                            .addFontOption(PrintElement.ITALIC);
                    TextField textField = textBuilder.build();
                    printRow.add(textField);
                }

                // The address goes on its own first-page-only row under the buyer name.
                printRow = printSection.createRow();
                printRow.setPrintOnlyOnFirstPage(true);

                // Builds "postal city, street number", e.g. postal "00-001", city "Town", street
                // "Main 12 ", locum "4" gives "00-001 Town, Main 12/4"; with street "Main" it
                // gives "00-001 Town, Main 4".
                String addressData = "";
                if (customer != null) {
                    addressData = customer.getPostalCode() + " ";
                    addressData += customer.getCity();
                    addressData += ", ";

                    // The slash form is used only when the trimmed street ends in a digit and a
                    // non-empty locum number exists; otherwise street and number are joined by a
                    // space.
                    boolean addLocaleSept = customer.getStreet().trim().matches("^.*\\d$") && customer.getLocumNumber() != null && !customer.getLocumNumber().isEmpty();

                    addressData += addLocaleSept ? customer.getStreet().trim() : customer.getStreet();
                    addressData += addLocaleSept ? "/" : " ";
                    // A null locum number leaves the address ending in the street followed by a
                    // space.
                    addressData += customer.getLocumNumber() != null ? customer.getLocumNumber() : "";
                }


                TextField.Builder textBuilder = new TextField.Builder(printRow);
                textBuilder.value(ADDRESS_TEXT)
                        .widthChar(13)
                        .alignText(PrintElement.ALIGN_LEFT)
                        .addFontOption(PrintElement.BOLD)
                        .addFontOption(PrintElement.ITALIC);
                TextField textField = textBuilder.build();
                printRow.add(textField);

                textBuilder = new TextField.Builder(printRow);
                textBuilder.value(addressData)
                        .xPosChar(13)
                        .widthChar(_isCompart ? 67 : -1)
                        .alignText(PrintElement.ALIGN_LEFT);

                textField = textBuilder.build();
                printRow.add(textField);
            }

            // The delivery address is looked up only when the document has a delivery address id,
            // and the result is used without a null check.
            Integer deliveryAddressId = mDocument.getDeliveryAddressId();
            if (deliveryAddressId != null) {
                DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryAddressId);

                // Same "postal city, street number" format and slash rule as the buyer address
                // above.
                String addressData = deliveryAddress.getPostalCode() + " " + deliveryAddress.getCity() + ", ";
                boolean addLocaleSept = deliveryAddress.getStreet().trim().matches("^.*\\d$") && deliveryAddress.getLocumNumber() != null && !deliveryAddress.getLocumNumber().isEmpty();
                addressData += addLocaleSept ? deliveryAddress.getStreet().trim() : deliveryAddress.getStreet();
                addressData += addLocaleSept ? "/" : " ";
                addressData += deliveryAddress.getLocumNumber() != null ? deliveryAddress.getLocumNumber() : "";

                // These fields get a new first-page-only row when the buyer rows were printed.
                // Otherwise they go into the empty first-page-only title row.
                if (customer != null || !documentType.equals(DocumentType.Mw)) {
                    printRow = printSection.createRow();
                    printRow.setPrintOnlyOnFirstPage(true);
                }
                // Label in a 15-character column, address from position 15; the compart layout
                // caps the address at 67 characters.
                TextField.Builder textBuilder = new TextField.Builder(printRow);
                textBuilder.value(DELIVERY_ADDRESS_TEXT)
                        .widthChar(15)
                        .alignText(PrintElement.ALIGN_LEFT)
                        .addFontOption(PrintElement.BOLD)
                        .addFontOption(PrintElement.ITALIC);
                TextField textField = textBuilder.build();
                printRow.add(textField);

                textBuilder = new TextField.Builder(printRow);
                textBuilder.value(addressData)
                        .xPosChar(15)
                        .widthChar(_isCompart ? 67 : -1)
                        .alignText(PrintElement.ALIGN_LEFT);
                textField = textBuilder.build();
                printRow.add(textField);
            }
        }

        // Invoice-number row appears only when the source document number is non-null and
        // non-empty.
        if (mDocument.getSourceDocNumber() != null && mDocument.getSourceDocNumber().length() > 0) {

            PrintRow printRow = printSection.createRow();

            TextField.Builder textBuilder = new TextField.Builder(printRow);
            textBuilder.value(INVOICE_NUM_TEXT)
                    .widthChar(13)
                    .alignText(PrintElement.ALIGN_LEFT)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC);
            TextField textField = textBuilder.build();
            printRow.add(textField);

            textBuilder = new TextField.Builder(printRow);
            textBuilder.value(mDocument.getSourceDocNumber())
                    .xPosChar(13)
                    .widthChar(-1)
                    .alignText(PrintElement.ALIGN_LEFT);

            textField = textBuilder.build();
            printRow.add(textField);
        }

        // Document remarks print only when the option is on and the remarks are non-empty, in a
        // first-page-only CPI20 row.
        if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && mDocument.getRemarks().length() > 0) {

            PrintRow printRow = printSection.createRow();
            printRow.setPrintOnlyOnFirstPage(true);
            printRow.setFontDensity(PrintElement.CPI20);

            TextField.Builder textBuilder = new TextField.Builder(printRow);
            textBuilder.value(REMARKS_TEXT)
                    .widthChar(13)
                    .alignText(PrintElement.ALIGN_LEFT)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC);
            TextField textField = textBuilder.build();
            printRow.add(textField);

            textBuilder = new TextField.Builder(printRow);
            // Remarks start after the 13-character label; compart limits them to 67 characters.
            textBuilder.value(mDocument.getRemarks())
                    .xPosChar(13)
                    .widthChar(_isCompart ? 67 : -1)
                    .alignText(PrintElement.ALIGN_LEFT);

            textField = textBuilder.build();
            printRow.add(textField);
        }

        // The warehouse row is printed only for Wz documents.
        if (mDocument.getType() == DocumentType.Wz.getValue()) {

            Warehouse warehouse = null;
            if (mDocument.getWarehouseId() != null)
                warehouse = Warehouse.find(mDocument.getWarehouseId());

            PrintRow printRow = printSection.createRow();
            printRow.setFontDensity(PrintElement.CPI20);

            // The label is always printed for Wz; the warehouse name is added only when the id is
            // set and the lookup finds a warehouse.
            TextField.Builder textBuilder = new TextField.Builder(printRow);
            textBuilder.value(WAREHOUSE_TEXT)
                    .widthChar(27)
                    .alignText(PrintElement.ALIGN_LEFT)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC);
            TextField textField = textBuilder.build();
            printRow.add(textField);

            if (warehouse != null) {
                textBuilder = new TextField.Builder(printRow);
                textBuilder.value(warehouse.getName())
                        .xPosChar(27)
                        .widthChar(_isCompart ? 67 : -1)
                        .alignText(PrintElement.ALIGN_LEFT);
                textField = textBuilder.build();

                printRow.add(textField);
            }
        }
    }

    /**
     * Prints the bold issue-date label with the formatted date, or the label alone when the date
     * is null, followed by an empty row that separates it from the title.
     */
    private void createIssueDate(PrintSection printSection) throws Exception {
        PrintRow printRow = printSection.createRow();
        printRow.setFontDensity(PrintElement.CPI20);

        printRow.addFontOption(PrintElement.BOLD);

        String value = ISSUE_DATE_TEXT + " ";
        value += mDocument.getIssueDate() == null ? "" : Conversion.DateToStr(mDocument.getIssueDate());

        TextField.Builder textBuilder = new TextField.Builder(printRow);
        // Alignment code and x position differ between compart (2, offset 10) and other models (4,
        // offset 0).
        textBuilder.value(value)
                .widthChar(-1)
                .alignText(_isCompart ? 2 : 4)
                .xPosChar(_isCompart ? 10 : 0);

        TextField textField = textBuilder.build();
        printRow.add(textField);

        printSection.createEmptyRow();
    }

    /**
     * The table-header section is marked keep-together, so its rule lines and captions are laid
     * out as one block.
     */
    private void createPrintHeader() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_HEADER);
        printSection.setKeepTogether(true);
        addSection(printSection);

        createDetailsHeader(printSection);
    }

    /**
     * Adds a rule, a caption row for Lp, index and name, two caption rows for the value columns,
     * an optional compart barcode caption row, and a closing rule. These widths and column choices
     * mirror printOneDetail, so a change to one needs the same change in the other or captions and
     * values misalign.
     */
    private void createDetailsHeader(PrintSection printSection) throws Exception {
        {
            PrintRow printRow = printSection.createRow();

            HorizontalLine.Builder horizontalBuilder = new HorizontalLine.Builder(printRow);
            horizontalBuilder.value("-")
                    .widthChar(_isCompart ? 67 : -1);

            HorizontalLine horizontalLine = horizontalBuilder.build();
            printRow.add(horizontalLine);
        }

        String indeksText = DETAIL_INDEKS_TEXT;
        // The index caption follows the index print mode; any other mode keeps the generic
        // "Indeks" caption.
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                indeksText = CATALOG_INDEX_TEXT;
                break;

            case KPrintTradeIndex:
                indeksText = TRADE_INDEX_TEXT;

                break;

            default:
                break;
        }

        // Each caption is split at "\n" into at most two parts; the loop below reads part i for
        // line i.
        String[] lpRowTexts = splitRows(DETAIL_LP_TEXT, "\n", 2);
        String[] indeksRowTexts = splitRows(indeksText, "\n", 2);
        String[] nameRowTexts = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 2);
        String[] cnRowTexts = splitRows(DETAIL_CN_CODE_TEXT, "\n", 2);
        String[] pkwiuRowTexts = splitRows(DETAIL_SWWKU_TEXT, "\n", 2);
        String[] quantityRowTexts = splitRows(DETAIL_QUANTITY_TEXT, "\n", 2);
        String[] measureUnitRowTexts = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 2);
        String[] barcodeRowTexts = splitRows(DETAIL_BARCODE_TEXT, "\n", 2);
        String[] taxCodeRowTexts = splitRows(DETAIL_VAT_TEXT, "\n", 2);
        String[] netPriceRowTexts = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 2);
        String[] worthNetRowTexts = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 2);
        String[] grossPriceRowTexts = splitRows(DETAIL_GROSS_PRICE_TEXT, "\n", 2);
        String[] worthGrossRowTexts = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 2);

        PrintRow printRow = printSection.createRow();

        // Widths are 3 for Lp, 17 for index and 58 for name, or 48 for name in the compart layout.
        addTableColum(printRow, lpRowTexts[0], 3, PrintElement.ALIGN_LEFT);
        addTableColum(printRow, indeksRowTexts[0], 17, PrintElement.ALIGN_CENTER, "|");
        addTableColum(printRow, nameRowTexts[0], _isCompart ? 48 : 58, PrintElement.ALIGN_CENTER, "|");

        // Two passes build the two caption lines of the value columns, e.g. "Cena" above "netto".
        for (int i = 0; i < 2; i++) {
            printRow = printSection.createRow();

            // The CN code column takes precedence; the SWWKU column appears only when CN printing
            // is off and PKWiU printing is on.
            if (mPrintOptions.isPrintCNCode()) {
                addTableColum(printRow, cnRowTexts[i], _isCompart ? 9 : 14, PrintElement.ALIGN_CENTER);
            } else if (mPrintOptions.isPrintPKWiU()) {
                addTableColum(printRow, pkwiuRowTexts[i], _isCompart ? 9 : 14, PrintElement.ALIGN_CENTER);
            }

            addTableColum(printRow, quantityRowTexts[i], _isCompart ? 6 : 8, PrintElement.ALIGN_CENTER, "|");
            addTableColum(printRow, measureUnitRowTexts[i], _isCompart ? 6 : 7, PrintElement.ALIGN_CENTER, "|");

            // Tax rate, net price, net worth, gross price and gross worth columns appear only when
            // prices are printed.
            if (mPrintOptions.isPrintPrice()) {
                addTableColum(printRow, taxCodeRowTexts[i], 2, PrintElement.ALIGN_CENTER, "|");
                addTableColum(printRow, netPriceRowTexts[i], _isCompart ? 8 : 10, PrintElement.ALIGN_CENTER, "|");
                addTableColum(printRow, worthNetRowTexts[i], _isCompart ? 9 : 11, PrintElement.ALIGN_CENTER, "|");
                addTableColum(printRow, grossPriceRowTexts[i], _isCompart ? 8 : 10, PrintElement.ALIGN_CENTER, "|");
                addTableColum(printRow, worthGrossRowTexts[i], _isCompart ? 9 : 11, PrintElement.ALIGN_CENTER, "|");
            }

            // The barcode column exists only outside the compart layout; compart gets a separate
            // caption row below.
            if (mPrintOptions.isPrintBarcode() && !_isCompart) {
                addTableColum(printRow, barcodeRowTexts[i], 20, PrintElement.ALIGN_CENTER);
            }
        }

        if(_isCompart && mPrintOptions.isPrintBarcode()){
            printRow = printSection.createRow();
            addTableColum(printRow, DETAIL_BARCODE_TEXT_COMPART, 67, PrintElement.ALIGN_LEFT);
        }

        // Closing rule that separates the captions from the detail rows.
        printRow = (printSection.createRow());
        HorizontalLine.Builder horizontalBuilder = new HorizontalLine.Builder(printRow);

        horizontalBuilder.value("-")
                .widthChar(_isCompart ? 67 : -1);
        HorizontalLine horizontalLine = horizontalBuilder.build();
        printRow.add(horizontalLine);
    }

    /**
     * The body section is flagged with setPrintHeaderOnNewPage before its detail rows are added.
     */
    private void createPrintBody() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_BODY);
        printSection.setPrintHeaderOnNewPage(true);
        addSection(printSection);
        createDetailPositions(printSection);
    }

    private void createDetailPositions(PrintSection printSection) throws Exception {
        // Details are printed in list order, each with the product reached through its
        // product-warehouse link.
        for (DocumentDetail documentDetail : mDocument.getDocumentDetailsList()) {
            printOneDetail(printSection, documentDetail, documentDetail.getProductWarehouse().getProduct());
        }
    }

    /**
     * Builds one detail block: a row with Lp, index and the first name line; continuation rows for
     * further name and remark lines; then the value fields for codes, quantity, unit, prices and
     * barcode. Adds the printed quantity to mTotalQuantity and advances mLp.
     */
    private void printOneDetail(PrintSection printSection, DocumentDetail documentDetail, Product product) throws Exception {
        String indexText = null;

        String productName = product.getFullNameWithParameterCheck();
        // The second name is appended after a space only when the option is on and it is
        // non-empty.
        if (mPrintOptions.isPrintProductName2()) {
            if (product.getName2() != null && product.getName2().length() > 0)
                productName += " " + product.getName2();
        }

        List<String> productRowTexts = new ArrayList<>();
        // Wraps the name into lines of the name-column width; detail remarks are later appended to
        // the same list, so they print as continuation lines under the name.
        textToRows(productRowTexts, productName, _isCompart ? 48 : 58, 0);


        switch (mPrintOptions.getIndexPrintMode()) {

            case KPrintCatalogueIndex:
                indexText = product.getCatalogIndex();
                // Index text is passed through substring with 0 and 17, matching the 17-character
                // index column.
                indexText = substring(indexText, 0, 17);
                break;

            case KPrintTradeIndex:
                indexText = product.getTradeIndex();
                indexText = substring(indexText, 0, 17);
                break;

            // Without a catalogue or trade mode the index column is left blank while the row keeps
            // its place.
            default:
                indexText = "";
                break;
        }


        if (mPrintOptions.isPrintDetailRemarks()) {
            if (documentDetail.getRemarks() != null && documentDetail.getRemarks().length() > 0) {
                // Line breaks in remarks become spaces so wrapping depends only on column width.
                String remarks = documentDetail.getRemarks().replace("\r\n", " ").replace("\n", " ");
                textToRows(productRowTexts, remarks, _isCompart ? 48 : 58, 0);
            }
        }

        // Quantity is divided by the conversion rate at 34-digit precision, e.g. quantity 24 with
        // rate 12 gives 2; a zero rate makes BigDecimal.divide throw ArithmeticException.
        final BigDecimal quantity = documentDetail.getQuantity().divide(documentDetail.getConversionRate(), MathContext.DECIMAL128);

        // The total adds this rounded text rather than the exact quotient: with 3 places, two
        // details of 4/3 each print 1.333 and total 2.666, whereas rounding the exact sum would
        // give 2.667.
        String quantityText = Conversion.trimTrailingZeros(DocumentMath.roundToText(quantity, poPrzecinku));
        mTotalQuantity = mTotalQuantity.add(new BigDecimal(quantityText, MathContext.DECIMAL64));

        MeasureUnit measureUnit = MeasureUnit.find(documentDetail.getUnitId());

        // The first row carries the line number, index and first name line; later rows leave Lp
        // blank and omit the index.
        PrintRow printRow = printSection.createRow();
        addTableColum(printRow, String.valueOf(mLp), 3, PrintElement.ALIGN_RIGHT);
        addTableColum(printRow, indexText, 17, PrintElement.ALIGN_LEFT, " ");
        addTableColum(printRow, productRowTexts.get(0), _isCompart ? 48 : 58, PrintElement.ALIGN_LEFT, " ");

        if (productRowTexts.size() > 1) {

            for (int rowIndex = 1; rowIndex < productRowTexts.size(); rowIndex++) {

                printRow = printSection.createRow();

                addTableColum(printRow, "", 3, PrintElement.ALIGN_RIGHT);
                addTableColum(printRow, productRowTexts.get(rowIndex), _isCompart ? 48 : 58, PrintElement.ALIGN_LEFT, " ");
            }
        }

        // Values go on a new row except in the compart layout without barcodes, where they are
        // appended to the last name row.
        if(!_isCompart || mPrintOptions.isPrintBarcode())
            printRow = printSection.createRow();

        // Same precedence as the header: the CN code when enabled, otherwise SWWKU when PKWiU
        // printing is on.
        if (mPrintOptions.isPrintCNCode()) {
            addTableColum(printRow, product.getCN_Code(), _isCompart ? 9 : 14, PrintElement.ALIGN_RIGHT);
        } else if (mPrintOptions.isPrintPKWiU()) {
            addTableColum(printRow, product.getSWWKU(), _isCompart ? 9 : 14, PrintElement.ALIGN_RIGHT);
        }

        addTableColum(printRow, quantityText, _isCompart ? 6 : 8, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(printRow, measureUnit.getName(), _isCompart ? 6 : 7, PrintElement.ALIGN_LEFT, " ");

        if (mPrintOptions.isPrintPrice()) {

            addTableColum(printRow, documentDetail.getTaxCode(), 2, PrintElement.ALIGN_RIGHT, " ");
            // Prices and worths include all discounts and are formatted with the "C" pattern of
            // ValueFormatter.
            addTableColum(printRow, ValueFormatter.getStringValue(documentDetail.getNetPriceAllDiscounts(), "C"), _isCompart ? 8 : 10, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(printRow, ValueFormatter.getStringValue(documentDetail.getWorthNetAllDiscounts(), "C"), _isCompart ? 9 : 11, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(printRow, ValueFormatter.getStringValue(documentDetail.getGrossPriceAllDiscounts(), "C"), _isCompart ? 8 : 10, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(printRow, ValueFormatter.getStringValue(documentDetail.getWorthGrossAllDiscounts(), "C"), _isCompart ? 9 : 11, PrintElement.ALIGN_RIGHT, " ");
        }

        if (mPrintOptions.isPrintBarcode()) {

            String barCode = product.getBarCode();
            // Only the first entry of a ";"-separated barcode list is used, trimmed, e.g.
            // "5901234123457; 123" gives "5901234123457"; a null barcode becomes empty.
            barCode = barCode != null ? barCode.split(";")[0].trim() : "";
            // Compart prints a non-empty barcode on its own row and skips an empty one, while
            // other models always add the 20-character column, blank when empty.
            if(_isCompart){
                if(!barCode.isEmpty()) {
                    printRow = printSection.createRow();

                    // EAN-13 and EAN-8 codes are printed as a graphic barcode
                    if(barCode.matches("\\d{13}") || barCode.matches("\\d{8}")){
                        addTableColumnBarcodeCompart(printRow, barCode);
                    } else
                        addTableColum(printRow, barCode, 67, PrintElement.ALIGN_LEFT);
                }
            } else
                addTableColum(printRow, barCode, 20, PrintElement.ALIGN_LEFT, " ");

        }

        mLp++;
    }

    /**
     * The totals and signature block is a keep-together summary section, added before the footer
     * section.
     */
    private void createPrintSummary() throws Exception {
        PrintSection summarySection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        summarySection.setKeepTogether(true);
        addSection(summarySection);

        createSummary(summarySection);
    }

    /**
     * A second summary section holds the company footer at CPI20 and then getCountEndEmptyLine
     * empty lines; a count of zero or less adds none.
     */
    private void createPrintSummary1() throws Exception {
        PrintSection summarySection1 = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(summarySection1);

        createCompanyPrintFooter(summarySection1, PrintElement.CPI20, false);

        for (int i = 0; i < mPrintOptions.getCountEndEmptyLine(); i++) {
            addEmptyLineToEnd(summarySection1);
        }
    }

    /**
     * Adds a rule, a bold totals row, a second rule, then two pairs of dotted signature lines with
     * their captions. Net and gross totals come from the document itself, not from summing the
     * detail rows.
     */
    private void createSummary(PrintSection printSection) throws Exception {

        PrintRow printRow = (printSection.createRow());
        HorizontalLine.Builder horizontalBuilder = new HorizontalLine.Builder(printRow);
        horizontalBuilder.value("-")
                .widthChar(_isCompart ? 67 : -1);

        HorizontalLine horizontalLine = horizontalBuilder.build();
        printRow.add(horizontalLine);

        // The summed quantity is rounded to the same number of decimal places as the lines.
        String quantityText = Conversion.trimTrailingZeros(DocumentMath.roundToText(mTotalQuantity, poPrzecinku));

        printRow = printSection.createRow();
        printRow.setFontOptions(PrintElement.BOLD);

        // With prices, blank spacer fields push the net and gross totals right of the quantity;
        // without prices only the quantity total is printed.
        if (mPrintOptions.isPrintPrice()) {
            addTableColum(printRow, quantityText, _isCompart ? 8 : 23, PrintElement.ALIGN_RIGHT);
            addTableColum(printRow, "", _isCompart ? 20 : 23, PrintElement.ALIGN_RIGHT);
            addTableColum(printRow, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), _isCompart ? 9 : 11, PrintElement.ALIGN_RIGHT);
            addTableColum(printRow, "", _isCompart ? 10 : 12, PrintElement.ALIGN_RIGHT);
            addTableColum(printRow, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), _isCompart ? 9 : 11, PrintElement.ALIGN_RIGHT);
        } else {
            addTableColum(printRow, quantityText, _isCompart ? 8 : 23, PrintElement.ALIGN_RIGHT);
        }

        printRow = printSection.createRow();
        printRow.setFontDensity(PrintElement.CPI20);
        // Reuses the rule builder for a second rule, this time in a CPI20 row.
        printRow.add(horizontalBuilder.build());

        printSection.createEmptyRow();
        printSection.createEmptyRow();

        // Dotted lines and captions use equal widths (35 compart, 40 otherwise), so each caption
        // centres under its line: issued by and approved by, then released by and received by.
        printRow = printSection.createRow();
        addTableColum(printRow, "..............................", _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);
        addTableColum(printRow, "..............................", _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);

        printRow = printSection.createRow();
        printRow.setFontOptions(PrintElement.ITALIC);
        addTableColum(printRow, WYSTAWIL_TEXT, _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);
        addTableColum(printRow, ZATW_TEXT, _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);

        printSection.createEmptyRow();
        printSection.createEmptyRow();

        printRow = printSection.createRow();
        addTableColum(printRow, "..............................", _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);
        addTableColum(printRow, "..............................", _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);

        printRow = printSection.createRow();
        printRow.setFontOptions(PrintElement.ITALIC);
        addTableColum(printRow, WYDAL_TEXT, _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);
        addTableColum(printRow, ODEBRAL_TEXT, _isCompart ? 35 : 40, PrintElement.ALIGN_CENTER);
    }

}
