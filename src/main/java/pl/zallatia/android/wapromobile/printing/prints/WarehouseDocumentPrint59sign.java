/*
 * Builds a printable warehouse issue document for one trade document, laid out as text rows in
 * fixed character columns. create loads the document and then adds five sections in a fixed order:
 * a page header with company data, issue date, title and recipient block; a print header with the
 * column headings; a body with one group of rows per document line; a summary with totals and
 * signature lines; and a closing section with the company footer. The heading rows and the detail
 * rows use the same width constants so they line up, and print options decide which optional
 * columns appear in both. The running line number and the quantity total are fields that the body
 * fills and the summary reads, so the body must be built before the summary.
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
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;

/**
 * Relies on inherited helpers such as addTableColum, textToRows, splitRows, substring and the
 * company header and footer builders for layout; this class decides only the content, the widths
 * and the order of columns.
 */
public class WarehouseDocumentPrint59sign extends PrintBase {

    private static final String DOC_NUMBER_TEXT           	= "Dokument wydania";
    private static final String DETAIL_LP_TEXT            	= "Lp.";
    private static final String DETAIL_INDEKS_TEXT        	= "Indeks";
    private static final String DETAIL_PRODUCT_NAME_TEXT  	= "Nazwa towaru lub usługi";
    private static final String DETAIL_QUANTITY_TEXT      	= "Ilość";
    private static final String DETAIL_MEASURE_UNIT_TEXT  	= "Jedn.\nmiary";
    private static final String DETAIL_VAT_TEXT    			= "St\n%";
    private static final String DETAIL_NET_PRICE_TEXT     	= "Cena\nnetto";
    private static final String DETAIL_WORTH_NET_TEXT     	= "Wartość\nnetto";
    private static final String DETAIL_GROSS_PRICE_TEXT   	= "Cena\nbrutto";
    private static final String DETAIL_WORTH_GROSS_TEXT   	= "Wartość\nbrutto";
    private static final String DETAIL_SWWKU_TEXT    		= "Kod\nSWWKU";
    private static final String DETAIL_CN_CODE_TEXT 	    = "Kod\nCN";
    private static final String DETAIL_BARCODE_TEXT       	= "Kod\n kreskowy";
    /**
     * Column widths in characters. Heading and detail rows share these constants, so changing one
     * width moves the heading and the values together. The first row of each line spans 3 + 17 +
     * 57 = 77 characters.
     */
    private static final int    COL_LP_WIDTH              	= 3;
    private static final int    COL_INDEX_WIDTH           	= 17;
    private static final int    COL_NAME_WIDTH            	= 57;
    private static final int    COL_ST_WIDTH              	= 2;
    private static final int    COL_QUANTITY_WIDTH        	= 8;
    private static final int    COL_MEAS_UNIT_WIDTH       	= 7;
    private static final int    COL_NET_PRICE_WIDTH       	= 9;
    private static final int    COL_GROSS_PRICE_WIDTH     	= 10;
    private static final int    COL_CATALOG_INDEX_WIDTH   	= 20;
    private static final int    COL_CN_CODE_WIDTH    	    = 14;
    private static final int    COL_WORTH_NET_WIDTH       	= 11;
    private static final int    COL_WORTH_GROSS_WIDTH     	= 11;
    private static final String ISSUE_DATE_TEXT           	= "Data wystawienia:";
    private static final String WYSTAWIL_TEXT             	= "Wystawił";
    private static final String ZATW_TEXT                 	= "Zatwierdził";
    private static final String WYDAL_TEXT                	= "Wydał";
    private static final String ODEBRAL_TEXT              	= "Odebrał";
    private static final String DOC_NUMBER_NUMBER_TEXT    	= "nr";
    private static final String TRADE_INDEX_TEXT   	 	    = "Indeks handlowy";
    private static final String CATALOG_INDEX_TEXT 	 	    = "Indeks katalogowy";
    private static final String WAREHOUSE_TEXT           	= "Wydanie towaru z magazynu:";
    private static final String REMARKS_TEXT          	    = "Uwagi:";
    private static final String ODBIORCA_TEXT       	    = "Odbiorca:";
    private static final String ADDRESS_TEXT       	        = "Adres:";
    private static final String DELIVERY_ADDRESS_TEXT       = "Adres dostawy:";

    private static final String INVOICE_NUM_TEXT       	    = "Nr faktury:";

    /**
     * Labels take 13 characters, and wrapped values start at character 13 and wrap at 46. A
     * labelled block therefore spans 59 characters, the same total used by the summary columns and
     * the signature rows.
     */
    private static final int COL_ODBIORCA_WIDTH =  13;
    private static final int ROW_ODBIORCA_WIDTH =  46;

    private final PrintOptionsWarehouseDoc mPrintOptions;
    private Document mDocument;
    /**
     * Running number printed in the first column. It starts at 1 and printOneDetail increases it
     * once for each document line.
     */
    private int mLp    = 1;
    /**
     * Sum of the line quantities as printed. printOneDetail adds to it, and createSummary formats
     * it.
     */
    private BigDecimal mTotalQuantity;

    /**
     * Decimal places read from the QuantityDecPlaces parameter and passed to roundToText for both
     * the line quantities and the total. If the lookup throws, the exception goes to the handler
     * and the field keeps its default of 0.
     */
    private int poPrzecinku;

    public WarehouseDocumentPrint59sign(PrintOptionsBase printOptions) {
        super(printOptions);
        // The cast throws ClassCastException for any other options type. The warehouse-specific
        // options then control the index mode, remarks, prices, CN or SWWKU codes and barcode
        // columns.
        mPrintOptions = (PrintOptionsWarehouseDoc)printOptions;
        // The total starts at zero so that printOneDetail can add each line to it.
        mTotalQuantity = new BigDecimal("0.0");

        try {
            poPrzecinku = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    @Override
    public void create(Integer documentId) throws Exception {

        // init must run first, because every later step reads mDocument.
        init(documentId);

        Validate.notNull(mDocument);

        // Sets the base density to CPI17. The header, body and footer sections set CPI20
        // themselves.
        setFontDensity(PrintElement.CPI17);

        // The calls run in the order the sections should appear. createPrintSummary must follow
        // createPrintBody, because the total quantity is only complete after all lines are
        // processed.
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintSummary();
        createPrintSummary1();
    }

    private void init(Integer documentId) throws Exception {
        mDocumentId = documentId;
        // Loads the document in the trade document context. Validate rejects a document that was
        // not found before any of its fields are read.
        mDocument   = Document.find(mDocumentId, DocumentContextType.TradeDocument);
        Validate.notNull(mDocument);

        // Uses an empty customer name when the document has no customer, so setMetaData always
        // receives a string.
        String customer = "";
        
        if (mDocument.getCustomer() != null )
        	customer = mDocument.getCustomer().getName();
		
        setMetaData(mDocument.getNumber(), customer);
    }

    private void createPageHeader() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PAGE_HEADER);
        addSection(printSection);

        // Places the company header at CPI20 first, then the right-aligned issue date, then the
        // centred title and recipient rows.
        createCompanyPageHeader(printSection, PrintElement.CPI20, false);
        createIssueDate(printSection);
        createTitle(printSection);

    }

    private void createTitle(PrintSection printSection) throws Exception {
        PrintRow row;
        row = printSection.createRow();
        TextField.Builder titleRow = new TextField.Builder(row);
        // The title and the number line below it are centred across the line in bold, double-wide
        // text.
        titleRow.value(DOC_NUMBER_TEXT).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
        row.add(titleRow.build());

        row = printSection.createRow();
        TextField.Builder number = new TextField.Builder(row);
        number.value(DOC_NUMBER_NUMBER_TEXT + " " + mDocument.getNumber()).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
        row.add(number.build());

        printSection.createEmptyRow();
        TextField.Builder odbiorcarow;
        TextField.Builder nazwaOdbiorcyrow;
        TextField.Builder adresrow;
        TextField.Builder adresdostawyrow;

        row = printSection.createRow();
        // Recipient rows are flagged to print only on the first page. Every continuation row
        // created for wrapped text sets the same flag.
        row.setPrintOnlyOnFirstPage(true);
        Customer odbiorca = Customer.find(mDocument.getCustomerId());

        DocumentType typeDoc = DocumentType.getType(mDocument.getType());

        // The recipient block is skipped only when no customer is found and the type is Mw. For
        // any other type without a customer, the labels still print, with an empty name and an
        // empty address.
        if (odbiorca != null || !typeDoc.equals(DocumentType.Mw)) {

            // Replaces CRLF in the full name with a space, so that wrapping works on a single run
            // of text.
            String nazwaOdbiorcy = odbiorca != null ? odbiorca.getFullName().replace("\r\n", " "): "";
            odbiorcarow = new TextField.Builder(row);
            odbiorcarow.value(ODBIORCA_TEXT).widthChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row.add(odbiorcarow.build());

            nazwaOdbiorcyrow = new TextField.Builder(row);
            List<String> odbiorca_text = new ArrayList<>();

            // Wraps the name at 46 characters. The first piece shares the row with the label. Each
            // later piece gets a new first-page-only row and is placed at character 13, under the
            // value.
            textToRows(odbiorca_text, nazwaOdbiorcy, ROW_ODBIORCA_WIDTH, 0);
            for (int i = 0; i < odbiorca_text.size(); i++) {
                if (i > 0) {
                    row = printSection.createRow();
                    row.setPrintOnlyOnFirstPage(true);
                }
                nazwaOdbiorcyrow.value(odbiorca_text.get(i)).widthChar(-1).xPosChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT);
                row.add(nazwaOdbiorcyrow.build());
            }
            row = printSection.createRow();
            row.setPrintOnlyOnFirstPage(true);

            // The address stays empty when there is no customer, so only the label prints.
            String adres = "";
            if(odbiorca != null) {
                adres = odbiorca.getPostalCode() + " ";
                adres += odbiorca.getCity();
                adres += ", ";
                // Builds "postal code city, street" plus the locum number. If the trimmed street
                // ends with a digit and a locum number is present, the trimmed street and the
                // number are joined with a slash, so a street ending in "12" with locum "3" gives
                // "...12/3". Otherwise the untrimmed street is followed by a space and then the
                // number, or by nothing when the number is null.
                adres += (!(odbiorca.getStreet().trim().matches("^.*\\d$") && odbiorca.getLocumNumber()!=null && !odbiorca.getLocumNumber().isEmpty()) ? odbiorca.getStreet() : odbiorca.getStreet().trim())
                        + (!(odbiorca.getStreet().trim().matches("^.*\\d$") && odbiorca.getLocumNumber()!=null && !odbiorca.getLocumNumber().isEmpty()) ? " " : "/") + (odbiorca.getLocumNumber() != null ? odbiorca.getLocumNumber() : "");
            }

            adresrow = new TextField.Builder(row);
            adresrow.value(ADDRESS_TEXT).widthChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row.add(adresrow.build());

            adresrow = new TextField.Builder(row);
            List<String> adress_text = new ArrayList<>();

            textToRows(adress_text, adres, ROW_ODBIORCA_WIDTH, 0);
            for (int i = 0; i < adress_text.size(); i++) {
                if (i > 0) {
                    row = printSection.createRow();
                    row.setPrintOnlyOnFirstPage(true);
                }
                adresrow.value(adress_text.get(i)).widthChar(-1).xPosChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT);
                row.add(adresrow.build());
            }
        }

        row = printSection.createRow();
        row.setPrintOnlyOnFirstPage(true);
        // Prints the delivery address block only when the document refers to one. It uses the same
        // street and locum joining rule and the same 13/46 wrapping as the customer address.
        Integer adresDostawyId = mDocument.getDeliveryAddressId();
        if(adresDostawyId != null) {
            DeliveryAddress adresDostawy = DeliveryAddress.find(adresDostawyId);
            String adres = adresDostawy.getPostalCode() + " " + adresDostawy.getCity() + ", " + (!(adresDostawy.getStreet().trim().matches("^.*\\d$") && adresDostawy.getLocumNumber()!=null && !adresDostawy.getLocumNumber().isEmpty()) ? adresDostawy.getStreet() : adresDostawy.getStreet().trim())
                    + (!(adresDostawy.getStreet().trim().matches("^.*\\d$") && adresDostawy.getLocumNumber()!=null && !adresDostawy.getLocumNumber().isEmpty()) ? " " : "/") + (adresDostawy.getLocumNumber() != null ? adresDostawy.getLocumNumber() : "");

            adresdostawyrow = new TextField.Builder(row);
            adresdostawyrow.value(DELIVERY_ADDRESS_TEXT).widthChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row.add(adresdostawyrow.build());

            adresdostawyrow = new TextField.Builder(row);
            List<String> adresdostawy_text = new ArrayList<>();

            textToRows(adresdostawy_text, adres, ROW_ODBIORCA_WIDTH, 0);
            for (int i = 0; i < adresdostawy_text.size(); i++) {
                if (i > 0) {
                    row = printSection.createRow();
                    row.setPrintOnlyOnFirstPage(true);
                }
                adresdostawyrow.value(adresdostawy_text.get(i)).widthChar(-1).xPosChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT);
                row.add(adresdostawyrow.build());
            }
        }

        // Prints the source document number under the invoice-number label when it is non-empty.
        // Unlike the recipient rows, these rows are not flagged first-page-only.
        if(mDocument.getSourceDocNumber() != null && mDocument.getSourceDocNumber().length() > 0){
            row = printSection.createRow();
            odbiorcarow = new TextField.Builder(row);
            odbiorcarow.value(INVOICE_NUM_TEXT).widthChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row.add(odbiorcarow.build());

            String nazwaOdbiorcy = mDocument.getSourceDocNumber() != null ? mDocument.getSourceDocNumber(): "";
            nazwaOdbiorcyrow = new TextField.Builder(row);
            List<String> odbiorca_text = new ArrayList<>();
            textToRows(odbiorca_text, nazwaOdbiorcy, ROW_ODBIORCA_WIDTH, 0);
            for (int i = 0; i < odbiorca_text.size(); i++) {
                if (i > 0)
                    row = printSection.createRow();
                nazwaOdbiorcyrow.value(odbiorca_text.get(i)).widthChar(-1).xPosChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT);
                row.add(nazwaOdbiorcyrow.build());
            }
        }

        // Prints document remarks only when the option is on and the text is non-empty. The
        // remarks are wrapped at 46 characters at CPI17, like the recipient fields.
        if ( mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && mDocument.getRemarks().length() > 0) {
            row = printSection.createRow();
            row.setPrintOnlyOnFirstPage(true);
            row.setFontDensity(PrintElement.CPI17);
            odbiorcarow = new TextField.Builder(row);
            odbiorcarow.value(REMARKS_TEXT).widthChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row.add(odbiorcarow.build());

            nazwaOdbiorcyrow = new TextField.Builder(row);
            List<String> remarks_text = new ArrayList<>();
            textToRows(remarks_text, mDocument.getRemarks(), ROW_ODBIORCA_WIDTH, 0);
            for (int i = 0; i < remarks_text.size(); i++) {
                if (i > 0){
                    row = printSection.createRow();
                    row.setPrintOnlyOnFirstPage(true);
                }
                nazwaOdbiorcyrow.value(remarks_text.get(i)).widthChar(-1).xPosChar(COL_ODBIORCA_WIDTH).alignText(PrintElement.ALIGN_LEFT);
                row.add(nazwaOdbiorcyrow.build());
            }
        }

        // Prints the warehouse line only for Wz documents. The label is 13 + 46 − 32 = 27
        // characters wide, and the name wraps at 32 starting at character 27, so it ends at
        // character 59 like the other values. If the warehouse id is null, or no warehouse is
        // found, only the label prints.
        if (mDocument.getType().intValue() == DocumentType.Wz.getValue()) {
            Warehouse warehouse = null;
            if (mDocument.getWarehouseId() != null) {
                warehouse = Warehouse.find(mDocument.getWarehouseId());
            }

            row = printSection.createRow();
            row.setFontDensity(PrintElement.CPI17);
            TextField.Builder warehouseRow = new TextField.Builder(row);
            warehouseRow.value(WAREHOUSE_TEXT).widthChar(COL_ODBIORCA_WIDTH + ROW_ODBIORCA_WIDTH - 32).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row.add(warehouseRow.build());

            if (warehouse != null) {
                warehouseRow = new TextField.Builder(row);
                List<String> warehouse_text = new ArrayList<>();
                textToRows(warehouse_text, warehouse.getName(), 32, 0);
                for (int i = 0; i < warehouse_text.size(); i++) {
                    if (i > 0)
                        row = printSection.createRow();
                    warehouseRow.value(warehouse_text.get(i)).widthChar(-1).xPosChar(COL_ODBIORCA_WIDTH + ROW_ODBIORCA_WIDTH - 32).alignText(PrintElement.ALIGN_LEFT);
                    row.add(warehouseRow.build());
                }
            }
        }
    }

    private void createIssueDate(PrintSection printSection) throws Exception {

        // Prints the issue date bold and right-aligned at CPI17. Without a date, only the label
        // and a trailing space are printed.
        PrintRow row = printSection.createRow();
        TextField.Builder dateIssueBuilder;
        row.setFontDensity(PrintElement.CPI17);
        row.addFontOption(PrintElement.BOLD);

        String issueDate;
        issueDate = new StringBuilder()
                .append(ISSUE_DATE_TEXT)
                .append(" ")
                .append(mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : "")
                .toString();

        dateIssueBuilder = new TextField.Builder(row);
        dateIssueBuilder.value(issueDate).widthChar(-1);
        dateIssueBuilder.alignText(PrintElement.ALIGN_RIGHT);
        row.add(dateIssueBuilder.build());

        // Adds an empty row to separate the date from the title rows below.
        printSection.createEmptyRow();
    }


    private void createPrintHeader() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_HEADER);
        // Keeps the two-level column headings together so they are not split across a page break.
        printSection.setKeepTogether(true);
        printSection.setFontDensity(PrintElement.CPI20);
        addSection(printSection);

        createDetailsHeader(printSection);
    }

    private void createDetailsHeader(PrintSection printSection) throws Exception {
    	
        PrintRow row;
        HorizontalLine.Builder horizontalLine;
        String indexText;

        row = printSection.createRow();
        horizontalLine = new HorizontalLine.Builder(row);
        horizontalLine.value("-").widthChar(-1);
        row.add(horizontalLine.build());

        // Chooses the index column heading with the same mode switch that printOneDetail uses for
        // values. In the default mode the generic label is shown and the index cells stay empty.
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintTradeIndex:
                indexText = TRADE_INDEX_TEXT;
                break;
            case KPrintCatalogueIndex:
                indexText = CATALOG_INDEX_TEXT;
                break;
            default:
                indexText = DETAIL_INDEKS_TEXT;
                break;
        }
        
        // Splits each label on its newline into two heading lines. The loop below reads entries 0
        // and 1 of every array, including labels without a newline, so it relies on splitRows
        // returning two entries for each.
        String[] Lp = splitRows(DETAIL_LP_TEXT, "\n", 2);
        String[] indeks = splitRows(indexText, "\n", 2);
        String[] nazwa = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 2);
        String[] knCd = splitRows(DETAIL_CN_CODE_TEXT, "\n", 2);
        String[] kswku = splitRows(DETAIL_SWWKU_TEXT, "\n", 2);
        String[] ilosc = splitRows(DETAIL_QUANTITY_TEXT, "\n", 2);
        String[] jmiary = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 2);
        String[] st = splitRows(DETAIL_VAT_TEXT, "\n", 2);
        String[] cNetto = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 2);
        String[] wNetto = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 2);
        String[] cBrutto = splitRows(DETAIL_GROSS_PRICE_TEXT, "\n", 2);
        String[] vBrutto = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 2);
        String[] eancode = splitRows(DETAIL_BARCODE_TEXT, "\n", 2);

        // The first heading row holds the number, index and name headings, matching the first row
        // printed for each document line.
        row = printSection.createRow();

        addTableColum(row, Lp[0], COL_LP_WIDTH, PrintElement.ALIGN_LEFT);
        addTableColum(row, indeks[0], COL_INDEX_WIDTH, PrintElement.ALIGN_CENTER, "|");
        addTableColum(row, nazwa[0], COL_NAME_WIDTH, PrintElement.ALIGN_CENTER, "|");
        // Builds two rows for the upper and lower halves of the remaining headings, in the same
        // order and widths as row3 in printOneDetail. The CN code takes precedence over SWWKU when
        // both options are set, and both use COL_CN_CODE_WIDTH.
        for(int j = 0; j < 2; j++) {
            row = printSection.createRow();
            if(mPrintOptions.isPrintCNCode()) {
                addTableColum(row, knCd[j], COL_CN_CODE_WIDTH, PrintElement.ALIGN_CENTER);
            }
            else if(mPrintOptions.isPrintPKWiU()) {
                addTableColum(row, kswku[j], COL_CN_CODE_WIDTH, PrintElement.ALIGN_CENTER);
            }
            addTableColum(row, ilosc[j], COL_QUANTITY_WIDTH, PrintElement.ALIGN_CENTER, "|");
            addTableColum(row, jmiary[j], COL_MEAS_UNIT_WIDTH, PrintElement.ALIGN_CENTER, "|");
            // The VAT rate, both prices and both worths all depend on the single print-price
            // option, as they do in the body.
            if(mPrintOptions.isPrintPrice()) {
                addTableColum(row, st[j],  COL_ST_WIDTH, PrintElement.ALIGN_CENTER, "|");
                addTableColum(row, cNetto[j], COL_NET_PRICE_WIDTH, PrintElement.ALIGN_CENTER, "|");
                addTableColum(row, wNetto[j], COL_WORTH_NET_WIDTH, PrintElement.ALIGN_CENTER, "|");
                addTableColum(row, cBrutto[j], COL_GROSS_PRICE_WIDTH, PrintElement.ALIGN_CENTER, "|");
                addTableColum(row, vBrutto[j], COL_WORTH_GROSS_WIDTH, PrintElement.ALIGN_CENTER, "|");
            }
            if (mPrintOptions.isPrintBarcode()) {
                addTableColum(row, eancode[j], COL_CATALOG_INDEX_WIDTH, PrintElement.ALIGN_CENTER, "|");
            }
        }

        row = printSection.createRow();
        horizontalLine = new HorizontalLine.Builder(row);
        horizontalLine.value("-").widthChar(-1);
        row.add(horizontalLine.build());
    }

    private void createPrintBody() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_BODY);
        // Sets the body so the print header is printed again on each new page, and uses the same
        // CPI20 density as the headings so the columns match.
        printSection.setPrintHeaderOnNewPage(true);
        printSection.setFontDensity(PrintElement.CPI20);
        addSection(printSection);

        createDetailPositions(printSection);
    }

    private void createDetailPositions(PrintSection printSection) throws Exception {
        Product detailProduct;

        // Prints one row group per detail, in list order. The product is reached through each
        // detail's product warehouse.
        for (DocumentDetail detail : mDocument.getDocumentDetailsList()) {

            detailProduct = detail.getProductWarehouse().getProduct();
            printOneDetail(printSection, detail, detailProduct);
        }
    }

    private void printOneDetail(PrintSection printSection, DocumentDetail detail, Product detailProduct) throws Exception {
        MeasureUnit measureUnit;
        PrintRow row;
        PrintRow row2;
        PrintRow row3;

        BigDecimal quantity;
        String quantityStr;
        String productIndex = "";
        String productName;
        String productName2;
        StringBuilder productNameString;
        
        // The base name comes from getFullNameWithParameterCheck. When the option is on and name2
        // is non-empty, name2 is appended after a space.
        productName2 = detailProduct.getFullNameWithParameterCheck();
        productName = productName2;

        if(mPrintOptions.isPrintProductName2()) {
            if (detailProduct.getName2() != null && detailProduct.getName2().length() > 0) {
                productNameString = new StringBuilder()
                        .append(productName2)
                        .append(" ")
                        .append(detailProduct.getName2());
                productName = productNameString.toString();
            }
        }

        List<String> name_text = new ArrayList<>();
        // Wraps the name at 57 characters into name_text. Detail remarks are later appended to the
        // same list, so they continue in the name column under the name.
        textToRows(name_text, productName, COL_NAME_WIDTH, 0);

        // Clips the index to COL_INDEX_WIDTH so it fits its cell. In the default mode it stays an
        // empty string.
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintTradeIndex:
                productIndex = detailProduct.getTradeIndex();
                productIndex  = substring(productIndex, 0, COL_INDEX_WIDTH);
                break;

            case KPrintCatalogueIndex:
                productIndex = detailProduct.getCatalogIndex();
                productIndex  = substring(productIndex, 0, COL_INDEX_WIDTH);
                break;

            default:
                break;
        }

        // Flattens line breaks to spaces, CRLF first and then bare LF, so textToRows wraps the
        // remarks as one paragraph.
        if(mPrintOptions.isPrintDetailRemarks() && detail.getRemarks() != null && detail.getRemarks().length() > 0){
            String remarks = detail.getRemarks().replace("\r\n", " ");
            remarks = remarks.replace("\n", " ");
            textToRows(name_text, remarks, COL_NAME_WIDTH, 0);
        }

        // Divides by the conversion rate at DECIMAL128 precision to get the quantity in the line's
        // unit; a zero rate makes divide throw ArithmeticException. The result is then turned into
        // text with poPrzecinku places, and trailing zeros are trimmed.
        quantity = detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128);
        quantityStr = DocumentMath.roundToText(quantity, poPrzecinku);
        quantityStr = Conversion.trimTrailingZeros(quantityStr);
        
        // Adds the printed text rather than the exact quotient, so the total agrees with the
        // figures on the page. If three lines each print 0.33, the total is 0.99.
        mTotalQuantity = mTotalQuantity.add(new BigDecimal(quantityStr, MathContext.DECIMAL64));
        
        measureUnit = MeasureUnit.find(detail.getUnitId());

        row = printSection.createRow();
        // The first row holds the right-aligned line number, the index and the first piece of the
        // name.
        addTableColum(row, String.valueOf(mLp), COL_LP_WIDTH, PrintElement.ALIGN_RIGHT);
        addTableColum(row, productIndex, COL_INDEX_WIDTH, PrintElement.ALIGN_LEFT, " ");
        addTableColum(row, name_text.get(0), COL_NAME_WIDTH, PrintElement.ALIGN_LEFT, " ");
        if(name_text.size() > 1){
            // Continuation rows leave the number and index cells blank, so extra name and remark
            // pieces line up under the name.
            for (int i = 1; i < name_text.size(); i++) {
                row2 = printSection.createRow();
                addTableColum(row2, "", COL_LP_WIDTH, PrintElement.ALIGN_RIGHT);
                addTableColum(row2, "", COL_INDEX_WIDTH, PrintElement.ALIGN_LEFT, " ");
                addTableColum(row2, name_text.get(i), COL_NAME_WIDTH, PrintElement.ALIGN_LEFT, " ");
            }
        }

        // The third row holds the code, quantity, unit, price and barcode cells, in the same order
        // as the lower heading rows.
        row3 = printSection.createRow();

        if(mPrintOptions.isPrintCNCode())
        addTableColum(row3, detailProduct.getCN_Code(), COL_CN_CODE_WIDTH, PrintElement.ALIGN_RIGHT);
        else if(mPrintOptions.isPrintPKWiU()) {
            addTableColum(row3, detailProduct.getSWWKU(), COL_CN_CODE_WIDTH, PrintElement.ALIGN_RIGHT);
        }

        addTableColum(row3, quantityStr, COL_QUANTITY_WIDTH, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row3, measureUnit.getName(), COL_MEAS_UNIT_WIDTH, PrintElement.ALIGN_LEFT, " ");
        if(mPrintOptions.isPrintPrice()) {
            addTableColum(row3, detail.getTaxCode(), COL_ST_WIDTH, PrintElement.ALIGN_RIGHT, " ");
            // Prices and worths are taken after all discounts and formatted with ValueFormatter
            // using the "C" format.
            addTableColum(row3, ValueFormatter.getStringValue(detail.getNetPriceAllDiscounts(), "C"), COL_NET_PRICE_WIDTH, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row3, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), COL_WORTH_NET_WIDTH, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row3, ValueFormatter.getStringValue(detail.getGrossPriceAllDiscounts(), "C"), COL_GROSS_PRICE_WIDTH, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row3, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), COL_WORTH_GROSS_WIDTH, PrintElement.ALIGN_RIGHT, " ");
        }

        if(mPrintOptions.isPrintBarcode()) {
            // Prints only the first ";"-separated barcode, trimmed. A null barcode becomes an
            // empty string, whose split yields one empty element, so index 0 always exists.
            String [] barcode = (detailProduct.getBarCode() != null ? detailProduct.getBarCode() : "").split(";");
            addTableColum(row3, barcode[0].trim(), COL_CATALOG_INDEX_WIDTH, PrintElement.ALIGN_RIGHT, " ");    //BARCODE
        }

        // Increments after the rows are added, so the next detail gets the next number.
        mLp++;
    }

    private void createPrintSummary() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        // Keeps the totals and signature block together on one page.
        printSection.setKeepTogether(true);
        addSection(printSection);

        createSummary(printSection);
    }

    private void createPrintSummary1() throws Exception {
        // A second summary section, not kept together, holding the company footer at CPI20
        // followed by trailing empty lines.
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);

        createCompanyPrintFooter(printSection, PrintElement.CPI20, false);
        addTwoEmptyLineToEnd(printSection);
        addTwoEmptyLineToEnd(printSection);
    }

    private void createSummary(PrintSection printSection) throws Exception {
        PrintRow row;
        PrintRow row2;
        PrintRow row3;

        row = printSection.createRow();
        HorizontalLine.Builder horizontalLine = new HorizontalLine.Builder(row);
        horizontalLine.value("-").widthChar(-1);
        row.add(horizontalLine.build());

        // Rounds the total to the same number of places as the lines and trims trailing zeros the
        // same way.
        String totalQuantityString = DocumentMath.roundToText(mTotalQuantity, poPrzecinku);
        totalQuantityString = Conversion.trimTrailingZeros(totalQuantityString);

        row = printSection.createRow();
        row.setFontOptions(PrintElement.BOLD);

        // With prices shown, the cells are 17 + 11 + 14 + 3 + 14 = 59 characters: the quantity
        // total, then the document's net and gross worth. Without prices, the quantity total alone
        // is right-aligned in 23 characters.
        if(mPrintOptions.isPrintPrice()) {
            addTableColum(row, totalQuantityString, 17, PrintElement.ALIGN_RIGHT);
            addTableColum(row, "", 11, PrintElement.ALIGN_RIGHT);
            addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 14, PrintElement.ALIGN_RIGHT);
            addTableColum(row, "", 3, PrintElement.ALIGN_RIGHT);
            addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 14, PrintElement.ALIGN_RIGHT);
        }
        else {
            addTableColum(row, totalQuantityString, 23, PrintElement.ALIGN_RIGHT);
        }

        row2 = printSection.createRow();
        // Builds the same builder a second time to draw the closing rule under the totals row.
        row2.add(horizontalLine.build());

        printSection.createEmptyRow();
        printSection.createEmptyRow();

        row3 = printSection.createRow();
        // The signature area has two pairs of dotted lines, 30 and 29 characters wide (59 in
        // total), each pair followed by italic labels, with two empty rows between the pairs.
        addTableColum(row3, ".........................", 30, PrintElement.ALIGN_CENTER);
        addTableColum(row3, ".........................", 29, PrintElement.ALIGN_CENTER);

        row3 = printSection.createRow();
        row3.setFontOptions(PrintElement.ITALIC);
        addTableColum(row3, WYSTAWIL_TEXT, 30, PrintElement.ALIGN_CENTER);
        addTableColum(row3, ZATW_TEXT, 29, PrintElement.ALIGN_CENTER);

        printSection.createEmptyRow();
        printSection.createEmptyRow();
        
        row3 = printSection.createRow();
        addTableColum(row3, ".........................", 30, PrintElement.ALIGN_CENTER);
        addTableColum(row3, ".........................", 29, PrintElement.ALIGN_CENTER);

        row3 = printSection.createRow();
        row3.setFontOptions(PrintElement.ITALIC);
        addTableColum(row3, WYDAL_TEXT, 30, PrintElement.ALIGN_CENTER);
        addTableColum(row3, ODEBRAL_TEXT, 29, PrintElement.ALIGN_CENTER);

    }
}
