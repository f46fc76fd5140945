/*
 * Builds the 59 mm printout of an offer by loading the order document once in init and then adding
 * sections to the PrintBase layout in a fixed order: the page header with company data, date,
 * number and customer; a two-line table header; one block of rows per detail; the totals; remarks;
 * the signature block; and the company footer. Every builder method reads the mDocument and
 * mPrintOptions fields, so init must run before any of them, and create guarantees that. The
 * options decide which columns exist. Index mode adds a 17-wide index column and narrows the name
 * from 75 to 57, the CN or PKWiU flag adds one code column, and the price and discount flags add
 * price, discount and worth columns. Their widths are chosen from the same flags in the header and
 * in the rows so both line up. Each item takes a first row with its position, index and wrapped
 * name plus optional remarks, then a second row with quantity, unit, code and prices.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ApplicationContext;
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
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsOfferDoc;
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
 * Klasa renderująca wydruk oferty z wykorzystaniem szablonu dla szerokości papieru 59mm.
 */
public class OfferDocumentPrint59sign extends PrintBase {

    private static final String EMPTY_STRING = "";

    //header
    private static final String FOR_TEXT = "Dla:";
    private static final String ADDRESS_TEXT = "Adres:";
    private static final String NIP_TEXT = "NIP:";
    private static final String PESEL_TEXT = "PESEL:";
    private static final String ISSUE_DATE_TEXT = "Dnia:";
    private static final String OFERTA_TEXT = "Oferta nr: ";

    /**
     * Header labels for the details table; a \n marks where createDetailsTableHeader splits a
     * label over its two header rows, e.g. "Cena netto\nbez rabatu" prints "Cena netto" above "bez
     * rabatu".
     */
    private static final String DETAIL_ROWINDEX_TEXT = "Lp";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
    private static final String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private static final String DETAIL_QUANTITY_TEXT = "Ilość";
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu";
    private static final String DETAIL_DISCOUNT_TEXT = "Rabat\n%";
    private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto";
    private static final String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto";

    //footer
    private static final String SUM_WORTH_TEXT = "RAZEM:";
    private static final String SIGNATURE_TITLE_STRING = "Ofertę sporządził:";

    private final PrintOptionsOfferDoc mPrintOptions;
    /**
     * Offer being printed; set only by init and read by every section builder, so it stays null
     * until create starts.
     */
    private DocumentOrderBL mDocument;

    public OfferDocumentPrint59sign(PrintOptionsBase printOptions) {
        super(printOptions);
        // Cast once so offer-specific flags (index mode, CN/PKWiU, prices, discount, remarks) can
        // be read; options of any other type make the constructor throw ClassCastException.
        mPrintOptions = (PrintOptionsOfferDoc) printOptions;
    }

    @Override
    public void create(Integer documentId) throws Exception {
        // init must come first because it loads mDocument, which all the section builders
        // dereference.
        init(documentId);

        // Document-wide default density; the table header and body sections set CPI20 for
        // themselves.
        setFontDensity(PrintElement.CPI17);

        // Sections print in the order they are added here, so reordering these calls reorders the
        // printout.
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintFooter();
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
        createPageFooter();

    }

    private void init(Integer id) throws Exception {
        mDocumentId = id;
        // The id is looked up in the order-document context and the result is cast to
        // DocumentOrderBL; a document of another class fails the cast with ClassCastException.
        mDocument = (DocumentOrderBL)Document.find(mDocumentId, DocumentContextType.OrderDocument);
        Validate.notNull(mDocument);
        // Metadata is the document number plus the customer name, so a document whose getCustomer
        // returns null fails here with a NullPointerException.
        setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());
    }

    /**
     * Nagłówek strony (dane firmy, data, numer oferty i dane klienta)
     */
    private void createPageHeader() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PAGE_HEADER);
        printSection.setKeepTogether(true);
        addSection(printSection);

        // Company block first, then issue date, offer number and customer, which is their order on
        // the page.
        createCompanyPageHeader(printSection, PrintElement.CPI20, false);
        this.createIssueDate(printSection);
        this.createOrderNumber(printSection);
        this.createOrdererSupplier(printSection);
    }

    /**
     * Górna część "głowy" wydruku (nagłówki tabeli)
     */
    private void createPrintHeader() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_HEADER);
        printSection.setKeepTogether(true);
        printSection.setFontDensity(PrintElement.CPI20);
        addSection(printSection);

        createDetailsTableHeader(printSection);
    }

    /**
     * Właściwy trzon dokumentu (linie tabeli)
     */
    private void createPrintBody() throws Exception {
        PrintSection printSection= new PrintSection(this, PrintSection.PRINT_BODY);
        printSection.setPrintHeaderOnNewPage(true);
        printSection.setFontDensity(PrintElement.CPI20);
        addSection(printSection);

        createDetailsTableRows(printSection);
    }

    /**
     * Dolna część wydruku zawierająca podsumowanie wartości
     */
    private void createPrintFooter() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        printSection.setKeepTogether(true);
        addSection(printSection);

        createDetailsTableSummary(printSection);
    }

    /**
     * Dolna część wydruku zawierająca uwagi do dokumentu
     */
    private void createPrintFooter1() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);

        createDocumentRemarks(printSection);
    }

    /**
     * Dolna część wydruku zawierająca podpisy
     */
    private void createPrintFooter2() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);

        createSignatures(printSection);
    }

    /**
     * Dolna część wydruku zawierająca stopkę firmy
     */
    private void createPrintFooter3() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);

        // Company footer uses the denser CPI20 font, matching the company block in the page
        // header.
        createCompanyPrintFooter(printSection, PrintElement.CPI20, false);
        addTwoEmptyLineToEnd(printSection);
        addTwoEmptyLineToEnd(printSection);

    }

    private void createPageFooter() {
    }

    private void createIssueDate(PrintSection printSection) throws Exception {
        PrintRow row = printSection.createRow();
        row.setFontDensity(PrintElement.CPI17);
        row.addFontOption(PrintElement.BOLD);
        // With no issue date the label prints alone as "Dnia: ", since the empty string takes the
        // place of the formatted date.
        String issueDateText = ISSUE_DATE_TEXT + " " + (mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()):EMPTY_STRING);
        TextField.Builder issueDate = new TextField.Builder(row);
        issueDate
                .value(issueDateText)
                .widthChar(-1)
                .alignText(PrintElement.ALIGN_RIGHT);
        row.add(issueDate.build());

        printSection.createEmptyRow();
    }

    private void createOrderNumber(PrintSection printSection) throws Exception {
        PrintRow row = printSection.createRow();
        TextField.Builder orderNrField = new TextField.Builder(row);
        orderNrField
                .value(OFERTA_TEXT + mDocument.getNumber())
                .widthChar(-1)
                .alignText(PrintElement.ALIGN_CENTER)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.DOUBLE_WIDE);
        row.add(orderNrField.build());

        printSection.createEmptyRow();
    }

    private void createOrdererSupplier(PrintSection printSection) throws Exception {
        Customer customer = mDocument.getCustomer();
        PrintRow row;
        row = printSection.createRow();
        // Every customer row is marked first-page-only, including each extra wrapped line created
        // below, so the customer block is not repeated on later pages.
        row.setPrintOnlyOnFirstPage(true);
        TextField.Builder forText = new TextField.Builder(row);
        forText
                .value(FOR_TEXT)
                .widthChar(13)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.ITALIC);
        row.add(forText.build());

        // CRLF pairs in the full name become spaces so the wrapping below works on one line of
        // text; a lone LF is left as it is.
        String iedentifierName = customer.getFullName().replace("\r\n", " ");

        TextField.Builder identifierNameText = new TextField.Builder(row);
        List<String> rows = new ArrayList<>();
        // The name is wrapped to 46 characters. The first chunk shares the row with the 13-wide
        // label, and each further chunk gets its own row. The value always starts at character 13,
        // so the chunks line up under each other.
        textToRows(rows, iedentifierName, 46, 0);
        for(int i = 0; i < rows.size(); i++)
        {
            if(i > 0)
            {
                row = printSection.createRow();
                row.setPrintOnlyOnFirstPage(true);
            }
            // The same builder is reused for each chunk and only its value changes before each
            // build, so every built field carries the same width, position and alignment.
            identifierNameText
                    .value(rows.get(i))
                    .widthChar(-1)
                    .xPosChar(13)
                    .alignText(PrintElement.ALIGN_LEFT);
            row.add(identifierNameText.build());
        }

        row = printSection.createRow();
        row.setPrintOnlyOnFirstPage(true);
        TextField.Builder addressText = new TextField.Builder(row);
        addressText
                .value(ADDRESS_TEXT)
                .widthChar(13)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.ITALIC);
        row.add(addressText.build());

        // Null address parts become empty strings while the separators stay; with only a city set
        // the text is " City,  ", keeping the leading space and the comma.
        String street = customer.getStreet() == null ? "" : customer.getStreet();
        String locumNumber = customer.getLocumNumber() == null ? "" : customer.getLocumNumber();
        String addressData = (customer.getPostalCode() == null ? "" : customer.getPostalCode()) + " " + (customer.getCity() != null ? customer.getCity() : "") + ", " + street + " " + locumNumber;

        TextField.Builder addressDataText = new TextField.Builder(row);
        List<String> rows2 = new ArrayList<>();
        // The address is wrapped at 46 characters exactly like the name above, each extra line on
        // its own first-page-only row.
        textToRows(rows2, addressData, 46, 0);
        for(int i = 0; i < rows2.size(); i++)
        {
            if(i > 0) {
                row = printSection.createRow();
                row.setPrintOnlyOnFirstPage(true);
            }
            addressDataText
                    .value(rows2.get(i))
                    .widthChar(-1)
                    .xPosChar(13)
                    .alignText(PrintElement.ALIGN_LEFT);
            row.add(addressDataText.build());
        }

        String identifierNameValue;
        String identifierValue;
        row = printSection.createRow();
        row.setPrintOnlyOnFirstPage(true);
        // Tax payers (flag value 1) are identified by NIP; any other value prints the PESEL label
        // and number instead.
        if (customer.getTaxPayer() == 1) {
            identifierNameValue = NIP_TEXT;
            identifierValue = customer.getNip();
        } else {
            identifierNameValue = PESEL_TEXT;
            identifierValue = customer.getPesel();
        }

        TextField.Builder identifierNameBlock = new TextField.Builder(row);
        identifierNameBlock
                .value(identifierNameValue)
                .widthChar(13)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.ITALIC);
        row.add(identifierNameBlock.build());

        TextField.Builder identifierBlock = new TextField.Builder(row);
        // The identifier value gets a fixed 25-character field after the 13-wide label.
        identifierBlock
                .value(identifierValue)
                .widthChar(25);
        row.add(identifierBlock.build());

        printSection.createEmptyRow(true);
    }

    private void createDetailsTableHeader(PrintSection printSection) throws Exception {
        PrintRow row = printSection.createRow();
        HorizontalLine.Builder line = new HorizontalLine.Builder(row);
        line
                .value("-")
                .widthChar(-1);
        row.add(line.build());

        String indexName;
        boolean indexVisible = true;

        // Index mode decides both the column title and whether a 17-wide index column exists;
        // createDetailRow repeats the same switch so data rows match this header.
        switch(mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                indexName = CATALOG_INDEX_TEXT;
                break;
            case KPrintTradeIndex:
                indexName = TRADE_INDEX_TEXT;
                break;
            default:
                indexName = EMPTY_STRING;
                indexVisible=false;
                break;
        }

        // Each label is split on \n. The first header row reads only entry 0 of the position,
        // index and name labels. The loop below reads entries 0 and 1 of the rest, including
        // single-line labels such as the quantity one.
        String[] rowIdTxt = splitRows(DETAIL_ROWINDEX_TEXT, "\n", 2);
        String[] indexTxt = splitRows(indexName, "\n", 2);
        String[] productNameTxt = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 2);
        String[] cNTxt = splitRows(DETAIL_CN_CODE_TEXT, "\n", 2);
        String[] pKWiUTxt = splitRows(DETAIL_PKWIU_TEXT, "\n", 2);
        String[] quantityTxt = splitRows(DETAIL_QUANTITY_TEXT, "\n", 2);
        String[] measureUnitTxt = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 2);
        String[] netPriceTxt = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 2);
        String[] discountTxt = splitRows(DETAIL_DISCOUNT_TEXT, "\n", 2);
        String[] netPriceDiscountTxt = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", 2);
        String[] worthNetTxt = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 2);
        String[] worthGrossTxt = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 2);

        row = printSection.createRow();
        // The first header row mirrors an item's first data row: 3 characters for the position, an
        // optional 17 for the index, then the name with 57 beside the index or 75 without it.
        addTableColum(row, rowIdTxt[0], 3, PrintElement.ALIGN_LEFT);
        if (indexVisible) {
            addTableColum(row, indexTxt[0], 17, PrintElement.ALIGN_CENTER, "|");
        }
        addTableColum(row, productNameTxt[0], (indexVisible ? 57 : 75), PrintElement.ALIGN_CENTER, "|");
        // Two rows, one per half of the split labels, describing the second data row of each item.
        for(int i = 0; i<2; i++) {
            row = printSection.createRow();
            addTableColum(row, quantityTxt[i], 10, PrintElement.ALIGN_CENTER);
            addTableColum(row, measureUnitTxt[i], 7, PrintElement.ALIGN_CENTER, "|");
            // CN code wins when both CN and PKWiU are enabled because of the else-if. The code
            // column shrinks from 14 to 10 when prices and discount are both shown.
            if (mPrintOptions.isPrintCNCode()) {
                addTableColum(row, cNTxt[i], ((mPrintOptions.isPrintPrices()) && mPrintOptions.isPrintDiscount()) ? 10 : 14, PrintElement.ALIGN_CENTER);
            } else if (mPrintOptions.isPrintPKWiU()) {
                addTableColum(row, pKWiUTxt[i], ((mPrintOptions.isPrintPrices()) && mPrintOptions.isPrintDiscount()) ? 10 : 14, PrintElement.ALIGN_CENTER);
            }
                if (mPrintOptions.isPrintPrices()) {
                    addTableColum(row, netPriceTxt[i], 10, PrintElement.ALIGN_CENTER, "|");
                    if (mPrintOptions.isPrintDiscount())
                        addTableColum(row, discountTxt[i], 6, PrintElement.ALIGN_CENTER, "|");
                    addTableColum(row, netPriceDiscountTxt[i], 10, PrintElement.ALIGN_CENTER, "|");
                    // Worth columns use 10 when a code column is present and 14 otherwise.
                    // Example: prices and discount with CN give 10+7+10+10+6+10+10+10 = 73
                    // characters; prices without discount or code give 10+7+10+10+14+14 = 65.
                    addTableColum(row, worthNetTxt[i], (mPrintOptions.isPrintPKWiU() || mPrintOptions.isPrintCNCode()) ? 10 : 14, PrintElement.ALIGN_CENTER, "|");
                    addTableColum(row, worthGrossTxt[i], (mPrintOptions.isPrintPKWiU() || mPrintOptions.isPrintCNCode()) ? 10 : 14, PrintElement.ALIGN_CENTER, "|");
                }
        }

        row = printSection.createRow();
        line = new HorizontalLine.Builder(row);
        line
                .value("-")
                .widthChar(-1);
        row.add(line.build());
    }

    private void createDetailsTableRows(PrintSection printSection) throws Exception {
        // One block of rows per detail in list order, then a closing rule; an empty list prints
        // only the rule.
        List<DocumentDetail>details = mDocument.getDocumentDetailsList();

        for(DocumentDetail actDetail : details) {
            createDetailRow(printSection, actDetail);
        }

        PrintRow row = printSection.createRow();
        HorizontalLine.Builder line = new HorizontalLine.Builder(row);
        line
                .value("-")
                .widthChar(-1);
        row.add(line.build());
    }

    private void createDetailRow(PrintSection printSection, DocumentDetail actDetail) throws Exception {
        // Number of decimal places used when rounding the quantity shown on the item's second row.
        Integer quantityCount = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        Product prod = (actDetail.getProductWarehouse().getProduct());

        PrintRow row = printSection.createRow();
        String index = "";
        boolean indexVisible;

        // Position number, right-aligned in the same 3 characters as the header's Lp column.
        addTableColum(row, actDetail.getDocumentPos(), 3, PrintElement.ALIGN_RIGHT,"");

        switch(mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                // Index is cut to the column's 17 characters; in any other mode index stays empty
                // and the column is left out.
                index = substring(prod.getCatalogIndex(), 0, 17);
                indexVisible = true;
                break;
            case KPrintTradeIndex:
                index = substring(prod.getTradeIndex(), 0, 17);
                indexVisible = true;
                break;
            default:
                indexVisible = false;
                break;
        }

        if (indexVisible) {
            addTableColum(row, index, 17, PrintElement.ALIGN_LEFT," ");
        }
        int productNameWidth = indexVisible ? 57 : 75;

        String productName = prod.getFullNameWithParameterCheck();
        // The second product name is appended after a space only when the option is on and that
        // name exists.
        if (mPrintOptions.isPrintProductName2() && prod.getName2() != null) {
            productName += " " + prod.getName2();
        }

        List<String> detailRows = new ArrayList<>();
        int productNameWidthIndent = 0;

        // The name and, when enabled, the detail remarks are wrapped into one list at the name
        // column width, so the remarks continue directly under the name text.
        textToRows(detailRows, productName, productNameWidth, productNameWidthIndent);
        if (mPrintOptions.isPrintDetailRemarks()) {
            String remarks = actDetail.getRemarks();
            if (remarks != null) {
                // Both CRLF and LF become spaces so multi-line remarks wrap as a single paragraph;
                // CRLF is replaced first so it yields one space, not two.
                remarks = remarks.replace("\r\n", " ");
                remarks = remarks.replace("\n", " ");
                textToRows(detailRows, remarks, productNameWidth, productNameWidthIndent);
            }

        }
        // The first wrapped line shares the row with position and index; the remaining lines get
        // rows of their own.
        addTableColum(row, detailRows.get(0), productNameWidth, PrintElement.ALIGN_LEFT," ");
        if(detailRows.size() > 1) {
            for(int i = 1; i < detailRows.size(); i++) {
                row = printSection.createRow();
                // Continuation lines leave the 3-wide position column, and the index column when
                // shown, blank so their text stays under the product name.
                addTableColum(row, EMPTY_STRING, 3, PrintElement.ALIGN_RIGHT);
                if (indexVisible) addTableColum(row, EMPTY_STRING, 17, PrintElement.ALIGN_LEFT, " ");
                addTableColum(row, detailRows.get(i), productNameWidth, PrintElement.ALIGN_LEFT," ");
            }
        }

        row = printSection.createRow();

        // Quantity is shown in the detail's unit: the stored quantity divided by the conversion
        // rate with 34-digit precision, e.g. 24 / 12 = 2, then rounded to quantityCount decimals.
        // A zero rate makes divide throw ArithmeticException.
        BigDecimal actDetailQuantityPack = actDetail.getQuantity().divide(actDetail.getConversionRate(), MathContext.DECIMAL128);
        String quantityText = DocumentMath.roundToText(actDetailQuantityPack, quantityCount);
        quantityText = Conversion.trimTrailingZeros(quantityText);

        addTableColum(row, quantityText, 10, PrintElement.ALIGN_RIGHT);
        // Unit name is looked up by the detail's unit id for each row.
        addTableColum(row, MeasureUnit.find(actDetail.getUnitId()).getName(), 7, PrintElement.ALIGN_LEFT," ");

        // Code column follows the same rules as the header: CN before PKWiU, width 10 when prices
        // and discount are both printed, otherwise 14.
        if (mPrintOptions.isPrintCNCode()) {
            addTableColum(row, prod.getCN_Code(), ((mPrintOptions.isPrintPrices()) && mPrintOptions.isPrintDiscount()) ? 10 : 14, PrintElement.ALIGN_RIGHT);
        } else if (mPrintOptions.isPrintPKWiU()) {
            addTableColum(row, prod.getPKWIU(), ((mPrintOptions.isPrintPrices()) && mPrintOptions.isPrintDiscount()) ? 10 : 14, PrintElement.ALIGN_RIGHT);
        }

        if (mPrintOptions.isPrintPrices()) {
            addTableColum(row, ValueFormatter.getStringValue(actDetail.getNetPrice(), "C"), 10, PrintElement.ALIGN_RIGHT," ");
            if (mPrintOptions.isPrintDiscount()) {
                // A missing total discount prints as zero rather than leaving the 6-wide column
                // empty.
                BigDecimal discount = actDetail.getDiscountTotal();
                if (discount == null) discount = BigDecimal.ZERO;
                addTableColum(row, ValueFormatter.getStringValue(discount, "C"), 6, PrintElement.ALIGN_RIGHT," ");
            }

            // Net price after all discounts, then net and gross worth after discounts; the worth
            // widths follow the header rule of 10 with a code column and 14 without.
            addTableColum(row, ValueFormatter.getStringValue(actDetail.getNetPriceAllDiscounts(), "C"), 10, PrintElement.ALIGN_RIGHT," ");
            addTableColum(row, ValueFormatter.getStringValue(actDetail.getWorthNetAllDiscounts(), "C"), (mPrintOptions.isPrintPKWiU() || mPrintOptions.isPrintCNCode()) ? 10 : 14, PrintElement.ALIGN_RIGHT," ");
            addTableColum(row, ValueFormatter.getStringValue(actDetail.getWorthGrossAllDiscounts(), "C"), (mPrintOptions.isPrintPKWiU() || mPrintOptions.isPrintCNCode()) ? 10 : 14, PrintElement.ALIGN_RIGHT," ");
        }
    }

    private void createDetailsTableSummary(PrintSection printSection) throws Exception {
        // Totals exist only when prices are printed; without them this section gets no rows.
        if (mPrintOptions.isPrintPrices()) {
            PrintRow row = printSection.createRow();

            row.addFontOption(PrintElement.BOLD);
            // Label width is 36 with the discount column and 29 without. It is followed by the
            // document's own net and gross totals in 10-wide cells, so the totals come from the
            // document rather than from summing the rows.
            addTableColum(row, SUM_WORTH_TEXT, mPrintOptions.isPrintDiscount() ? 36 : 29, PrintElement.ALIGN_RIGHT,"");
            addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 10, PrintElement.ALIGN_RIGHT," ");
            addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 10, PrintElement.ALIGN_RIGHT," ");

            row = printSection.createRow();
            HorizontalLine.Builder line = new HorizontalLine.Builder(row);
            line
                    .value("-")
                    .widthChar(-1);
            row.add(line.build());
        }
    }

    private void createDocumentRemarks(PrintSection printSection) throws Exception {
        // Remarks print only when the option is on and the document has remarks.
        if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null) {
            String remarks = mDocument.getRemarks();
            // Carriage returns are dropped so CRLF and LF both act as line breaks. Each line
            // becomes its own row and blank lines in the middle give empty rows. Trailing blank
            // lines vanish because String.split discards trailing empty strings.
            remarks = remarks.replace("\r", "");
            String[] paragraphs = remarks.split("\n");
            for (String paragraph : paragraphs) {
                PrintRow row = printSection.createRow();
                TextField.Builder textField = new TextField.Builder(row);
                textField.value(paragraph);
                row.add(textField.build());
            }
        }
    }

    private void createSignatures(PrintSection printSection) throws Exception {
        PrintRow row2 = printSection.createRow();

        // Two-column table sized 66/34, placed in a section row; its own rows are then created
        // through table.createRow with the section.
        PrintTable.Builder signaturesTable = new  PrintTable.Builder(row2);
        signaturesTable
                .columnsCount(2)
                .columsWidths(new float[] { 66, 34 } );

        signaturesTable.keepTogether(true);
        PrintTable table = signaturesTable.build();
        row2.add(table);

        PrintRow printRow = table.createRow(printSection);

        printRow = table.createRow(printSection);


        printRow = table.createRow(printSection);
        // Each signature row starts with a 14-wide empty cell, so the title and the user name
        // below sit in the second, 45-wide centred cell.
        addTableColum(printRow,EMPTY_STRING,14, PrintElement.ALIGN_LEFT,null,PrintElement.TYPE_CELL);
        addTableColum(printRow,SIGNATURE_TITLE_STRING,45, PrintElement.ALIGN_CENTER,null,PrintElement.TYPE_CELL,14);

        printRow = table.createRow(printSection);
        addTableColum(printRow,EMPTY_STRING,14, PrintElement.ALIGN_LEFT,null,PrintElement.TYPE_CELL);
        // The signer is the name of the application's current user, not a value stored on the
        // offer.
        addTableColum(printRow,ApplicationContext.getInstance().getApplicationInfo().getUserNameText(),45, PrintElement.ALIGN_CENTER,null,PrintElement.TYPE_CELL,14);
    }
}
