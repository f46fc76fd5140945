/*
 * Builds a printable order form with a signature block from one stored order document, choosing
 * narrower layouts when the configured thermal printer is a COMPART model. create() first loads
 * the document through init(), then reads the printer model and sets the font density. It then
 * adds sections in a fixed order: the page header with company data, issue date, number and the
 * party block; the table header; one block per detail line; a totals section; remarks; signatures;
 * and the company footer. The section builders share mDocument, mIsOrderForRecipient and
 * _isCompart, so they can only run after create() has set these fields.
 */
package pl.zallatia.android.wapromobile.printing.prints;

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
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsOrderDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField;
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

public class OrderDocumentPrint80sign extends PrintBase
{
    /**
     * Captions printed on the form. A "\n" in a table caption splits it over the two header lines,
     * and the table header reads parts 0 and 1 of every split caption.
     */
    private static final String ORDER_NUMBER_TEXT = "Zamówienie nr";
    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
    private static final String ORDERER_TEXT = "Zamawiający:";
    private static final String SUPPLIER_TEXT = "Dostawca:";
    private static final String ADDRESS_TEXT = "Adres:";
    private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
    private static final String NIP_TEXT = "NIP:";
    private static final String PESEL_TEXT = "PESEL:";
    private static final String SOURCE_DOC_TEXT = "Numer zamówienia kontrahenta:";
    private static final String COMPLETION_DATE_TEXT = "Termin realizacji (dostawy):";
    private static final String DETAIL_ROWINDEX_TEXT = "Lp";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
    private static final String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
    private static final String DETAIL_QUANTITY_TEXT = "Ilość";
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_DISCOUNT_TEXT = "Rabat\n%";
    private static final String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu";
    private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto";
    private static final String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto";
    private static final String SUM_WORTH_TEXT = "RAZEM:";
    private static final String STAMP_AND_SIGNATURE_TEXT = "pieczęć i podpisy";

    /**
     * Caption for the optional index column, chosen by the index print mode; other modes leave the
     * column out.
     */
    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";

    /**
     * Set only by the constructor's cast, so options of any other class make construction fail
     * with a ClassCastException.
     */
    private final PrintOptionsOrderDoc mPrintOptions;
    /**
     * Loaded by init(); every section builder reads the header, customer and detail lines from it.
     */
    private DocumentOrderBL mDocument;
    /**
     * True only for ZamowienieOdb documents. It switches the party caption, adds the
     * source-document row and adds the pre-discount price and discount columns.
     */
    private boolean mIsOrderForRecipient;
    /**
     * True when the stored printer model equals COMPART. It selects font density 1 instead of 3
     * and the narrower column widths used throughout.
     */
    private boolean _isCompart;

    public OrderDocumentPrint80sign(PrintOptionsBase printOptions)
    {
        super(printOptions);

        // The options are kept under their order-document type so the order-specific flags (index
        // mode, CN/PKWiU, prices, remarks) can be read.
        mPrintOptions = (PrintOptionsOrderDoc)printOptions;
    }

    @Override
    public void create(Integer documentId) throws Exception
    {
        // init() must come first, because every create* method below dereferences mDocument and
        // reads mIsOrderForRecipient.
        init(documentId);
        PrinterConfigurationPref printerConfigurationPref = new PrinterConfigurationPref(mPrintOptions.getContext(), false);
        // The stored model value falls back to UNKNOWN's value when nothing is configured, which
        // leaves _isCompart false and the wide layout in use.
        _printerThermalModelType = printerConfigurationPref.getValue("PrinterThermalModelType",ThermalPrinterModelType.UNKNOWN.getValue());
        _printerThermalModelType = printerConfigurationPref.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue());
        _isCompart = _printerThermalModelType == ThermalPrinterModelType.COMPART.getValue() ? true : false;
        // Density 3 for the default printer and 1 for COMPART, the same values passed to the
        // company header and footer.
        setFontDensity(!_isCompart ? 3 : 1);

        // The call order fixes the order in which sections are added and so the order they appear
        // on paper.
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintFooter();
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
        createPageFooter();
    }

    private void init(Integer documentId) throws Exception
    {
        mDocumentId = documentId;

        // Loaded in the order-document context and cast to the order business type; a document of
        // another class fails at this cast.
        mDocument = (DocumentOrderBL)Document.find(mDocumentId, DocumentContextType.OrderDocument);

        // The null check comes before any getter, so a missing id stops here rather than at the
        // first field access below.
        Validate.notNull(mDocument);

        setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());

        // The recipient-order flag is fixed once here and reused by the header, the detail rows
        // and the party block.
        mIsOrderForRecipient = (DocumentType.getType(mDocument.getType()) == DocumentType.ZamowienieOdb);
    }

    private void createPageHeader() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PAGE_HEADER);
        // Keep-together asks the builder not to split the company data, date, number and party
        // block across pages.
        section.setKeepTogether(true);

        addSection(section);

        // Company header density follows the printer model: 3 for the default printer, 1 for
        // COMPART.
        createCompanyPageHeader(section, !_isCompart ? 3 : 1,false);

        createIssueDate(section);

        createOrderNumber(section);

        createOrdererSupplier(section);
    }

    private void createPrintHeader() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_HEADER);
        section.setKeepTogether(true);

        addSection(section);

        createDetailsTableHeader(section);
    }

    private void createPrintBody() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_BODY);
        // Only the body sets the print-header-on-new-page flag; its rows are the detail lines
        // built by createDetailsTableRows.
        section.setPrintHeaderOnNewPage(true);

        addSection(section);

        createDetailsTableRows(section);
    }

    private void createPrintFooter() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        // Only the totals summary is kept together; the remarks, signature and footer summaries
        // below leave this flag unset.
        section.setKeepTogether(true);

        addSection(section);

        createDetailsTableSummary(section);

    }

    private void createPrintFooter1() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        addSection(section);

        createDocumentRemarks(section);
    }


    private void createPrintFooter2() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        addSection(section);

        createSignatures(section);

    }

    private void createPrintFooter3() throws Exception
    {
        PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        addSection(section);

        createCompanyPrintFooter(section, !_isCompart ? 3 : 1,false);

        // Adds the configured number of trailing empty lines after the company footer; a count of
        // zero or less adds none.
        for (int i = 0; i < mPrintOptions.getCountEndEmptyLine(); i++)
            addEmptyLineToEnd(section);
    }

    /**
     * Adds nothing; the call in create() leaves the page footer without rows.
     */
    private void createPageFooter()
    {

    }

    private void createIssueDate(PrintSection section) throws Exception
    {
        PrintRow row = section.createRow();
        // The density here is 1 for COMPART and 3 otherwise. The COMPART layout also starts the
        // date 15 characters in rather than at 0.
        row.setFontDensity(_isCompart ? 1 : 3);
        row.addFontOption(PrintElement.BOLD);
        // With no issue date the caption is printed alone, followed by a trailing space.
        String text = ISSUE_DATE_TEXT + " " + (mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : "");

        TextField.Builder builder = new TextField.Builder(row);
        builder.value(text).widthChar(-1).alignText(_isCompart ? 2 : 4).xPosChar(_isCompart ? 15 : 0);

        row.add(builder.build());

        section.createEmptyRow();
    }

    private void createOrderNumber(PrintSection section) throws Exception
    {
        PrintRow row = section.createRow();
        TextField.Builder builder = new TextField.Builder(row);
        // On COMPART only, a long number moves to its own line. "Zamówienie nr" has 13 characters,
        // so with the space the limit of 34 is passed once the number has 21 or more characters.
        if ((ORDER_NUMBER_TEXT + " " + mDocument.getNumber()).length() > 34 && _isCompart ) {
            builder.value(ORDER_NUMBER_TEXT + " \n" + mDocument.getNumber()).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD);
            builder.addFontOption(PrintElement.DOUBLE_WIDE);
            row.add(builder.build());
        } else {
            builder.value(ORDER_NUMBER_TEXT + " " + mDocument.getNumber()).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD);
            builder.addFontOption(PrintElement.DOUBLE_WIDE);
            row.add(builder.build());
        }

        // COMPART gets one extra blank row after the number.
        section.createEmptyRow();
        if (_isCompart) {
            section.createEmptyRow();
        }
    }

    private void createOrdererSupplier(PrintSection section) throws Exception
    {

        // Caption and value widths in characters: 10 and 50 on COMPART, 13 and 67 otherwise. Both
        // widths are reused for the name, address and NIP/PESEL rows.
        int titleLineWidth = _isCompart ? 10 : 13;
        int fieldLineWidth = _isCompart ? 50 : 67;

        Customer customer = mDocument.getCustomer();

        PrintRow ordererRow = section.createRow();
        ordererRow.setPrintOnlyOnFirstPage(true);

        String caption = mIsOrderForRecipient ? ORDERER_TEXT : SUPPLIER_TEXT;

        TextField.Builder builderCaption = new TextField.Builder(ordererRow);
        builderCaption.value(caption).widthChar(titleLineWidth).addFontOption(PrintElement.BOLD);
        builderCaption.addFontOption(PrintElement.ITALIC);

        ordererRow.add(builderCaption.build());

        // Line breaks in the full name become spaces and the result is cut with substring(…, 0,
        // fieldLineWidth), so the name stays on a single row.
        String value = substring(customer.getFullName().replace("\r\n", " ").replace("\n", " "), 0, fieldLineWidth);

        TextField.Builder builderValue = new TextField.Builder(ordererRow);
        builderValue.value(value).widthChar(fieldLineWidth);

        ordererRow.add(builderValue.build());

        PrintRow ordererAddressRow = section.createRow();
        ordererAddressRow.setPrintOnlyOnFirstPage(true);

        builderCaption = new TextField.Builder(ordererAddressRow);
        builderCaption.value(ADDRESS_TEXT).widthChar(titleLineWidth).addFontOption(PrintElement.BOLD);
        builderCaption.addFontOption(PrintElement.ITALIC);
        ordererAddressRow.add(builderCaption.build());

        String street = customer.getStreet() == null ? "" : customer.getStreet();
        String locumNumber = customer.getLocumNumber() == null ? "" : customer.getLocumNumber();

        // A slash joins street and unit number only when the trimmed street ends in a digit and
        // the unit number is non-empty. For example, "Main 5" with "3" gives "Main 5/3", while
        // "Main" with "3" gives "Main 3".
        boolean needSlash = street.trim().matches("^.*\\d$") && !Objects.equals(locumNumber, "");

        // When no slash is needed the untrimmed street is kept and a space is appended, even when
        // the unit number is empty.
        street = (needSlash ? street.trim() : street) + (needSlash ? "/" : " ") + locumNumber;

        String address;
        // Missing postal code or city become empty text, so the result always keeps the " " and ",
        // " separators, for example "00-001 City, Main 5/3".
        address = (customer.getPostalCode() == null ? "" : customer.getPostalCode()) + " " +
                (customer.getCity() == null ? "" : customer.getCity()) + ", " +
                street;

        builderValue = new TextField.Builder(ordererAddressRow);
        builderValue.value(address).widthChar(fieldLineWidth);

        ordererAddressRow.add(builderValue.build());

        PrintRow ordererDeliveryAddressRow = section.createRow();
        ordererDeliveryAddressRow.setPrintOnlyOnFirstPage(true);

        builderCaption = new TextField.Builder(ordererDeliveryAddressRow);
        // The delivery caption is longer than the other captions, so it gets a fixed width of 15
        // on both printer models.
        builderCaption.value(DELIVERY_ADDRESS_TEXT).widthChar(15).addFontOption(PrintElement.BOLD);
        builderCaption.addFontOption(PrintElement.ITALIC);

        ordererDeliveryAddressRow.add(builderCaption.build());
        Integer deliveryAddressId = mDocument.getDeliveryAddressId();
        // Without a delivery address id the row still prints, but it carries only the caption.
        if(deliveryAddressId != null) {
            DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryAddressId);
            String deliveryAddressStr = "";
            String deliveryStreet = deliveryAddress.getStreet() == null ? "" : deliveryAddress.getStreet();
            String deliveryLocumNumber = deliveryAddress.getLocumNumber() == null ? "" : deliveryAddress.getLocumNumber();
            deliveryAddressStr += (deliveryAddress.getPostalCode() == null ? "" : deliveryAddress.getPostalCode()) + " "
                    + (deliveryAddress.getCity() == null ? "" : deliveryAddress.getCity()) + ", ";
            // The same slash rule applies to the delivery address, with missing values read as
            // empty text.
            needSlash = deliveryStreet.trim().matches("^.*\\d$")
                    && !deliveryLocumNumber.isEmpty();
            // Unlike the customer address, the slash and the unit number are written in one step
            // here; the output has the same form.
            deliveryAddressStr += (needSlash ? (deliveryStreet.trim()) : (deliveryStreet))
                    + (needSlash ? ("/" + deliveryLocumNumber) : (" " + deliveryLocumNumber));

            builderValue = new TextField.Builder(ordererDeliveryAddressRow);
            builderValue.value(deliveryAddressStr).widthChar(fieldLineWidth);

            ordererDeliveryAddressRow.add(builderValue.build());
        }

        PrintRow ordererNIPRow = section.createRow();
        ordererNIPRow.setPrintOnlyOnFirstPage(true);

        String id;
        String text;

        // Taxpayer flag 1 prints the NIP; any other value prints the PESEL instead.
        if (customer.getTaxPayer() == 1)
        {
            id = customer.getNip();
            text = NIP_TEXT;
        }
        else
        {
            id = customer.getPesel();
            text = PESEL_TEXT;
        }

        builderCaption = new TextField.Builder(ordererNIPRow);
        builderCaption.value(text).widthChar(titleLineWidth).addFontOption(PrintElement.BOLD);
        builderCaption.addFontOption(PrintElement.ITALIC);
        ordererNIPRow.add(builderCaption.build());

        builderValue = new TextField.Builder(ordererNIPRow);
        // The identifier field is 25 characters wide on both printer models.
        builderValue.value(id).widthChar(25);
        ordererNIPRow.add(builderValue.build());

        // The customer's own order number is shown only on recipient orders, with an empty value
        // when it is missing.
        if (mIsOrderForRecipient)
        {
            PrintRow sourceDocRow = section.createRow();

            builderCaption = new TextField.Builder(sourceDocRow);
            builderCaption.value(SOURCE_DOC_TEXT).widthChar(30).addFontOption(PrintElement.BOLD);
            builderCaption.addFontOption(PrintElement.ITALIC);
            sourceDocRow.add(builderCaption.build());

            String sourceDocNumber = mDocument.getSourceDocNumber() != null ? mDocument.getSourceDocNumber() : "";

            builderValue = new TextField.Builder(sourceDocRow);
            builderValue.value(sourceDocNumber).widthChar(50).alignText(PrintElement.ALIGN_LEFT);

            sourceDocRow.add(builderValue.build());
        }

        section.createEmptyRow(true);

        PrintRow completionDateRow = section.createRow();
        completionDateRow.setPrintOnlyOnFirstPage(true);

        builderCaption = new TextField.Builder(completionDateRow);
        builderCaption.value(COMPLETION_DATE_TEXT + " ");

        completionDateRow.add(builderCaption.build());

        // A missing completion date is passed as empty text, so the caption prints with a blank
        // date.
        DateTimeField.Builder dateBuilder = new DateTimeField.Builder(completionDateRow);

        if (mDocument.getCompletionDate() != null)
            dateBuilder.value(mDocument.getCompletionDate());
        else
            dateBuilder.value("");

        completionDateRow.add(dateBuilder.build());
    }


    private void createDetailsTableHeader(PrintSection section) throws Exception
    {
        PrintRow row = section.createRow();

        HorizontalLine.Builder line = new HorizontalLine.Builder(row);
        line.value("-").widthChar(-1);
        row.add(line.build());

        String indexColumnName;

        boolean indexRowHidden = false;

        // The same switch appears in createDetailRow; both must map the modes alike, or the header
        // and the rows disagree on whether the index column exists.
        switch (mPrintOptions.getIndexPrintMode())
        {
            case KPrintCatalogueIndex:
            {
                indexColumnName = CATALOG_INDEX_TEXT;
                break;
            }
            case KPrintTradeIndex:
            {
                indexColumnName = TRADE_INDEX_TEXT;
                break;
            }
            default:
            {
                indexColumnName = "";
                indexRowHidden = true;
                break;
            }
        }

        String[] colDID = splitRows(DETAIL_ROWINDEX_TEXT, "\n", 2);
        String[] colID = splitRows(indexColumnName, "\n", 2);
        String[] colNM = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 2);
        String[] colCN = splitRows(DETAIL_CN_CODE_TEXT, "\n", 2);
        String[] colPKWIU = splitRows(DETAIL_PKWIU_TEXT, "\n", 2);
        String[] colQT = splitRows(DETAIL_QUANTITY_TEXT, "\n", 2);
        String[] colMU = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 2);
        String[] colNP = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 2);
        String[] colDT = splitRows(DETAIL_DISCOUNT_TEXT, "\n", 2);
        String[] colNPD = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", 2);
        String[] colWN = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 2);
        String[] colWG = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 2);

        PrintRow colHeader = section.createRow();

        addTableColum(colHeader, colDID[0], 3, PrintElement.ALIGN_LEFT);

        if (!indexRowHidden)
        {
            addTableColum(colHeader, colID[0], 17, PrintElement.ALIGN_CENTER, "|");
        }
        // Name column width: 58 on COMPART and 76 otherwise when the index is hidden, or 45 and 58
        // when the 17-character index column is shown. createDetailRow derives the same values.
        addTableColum(colHeader, colNM[0], (indexRowHidden ? (_isCompart ? 58 : 76) : (_isCompart ? 45 : 58)), PrintElement.ALIGN_CENTER, "|");

        // Writes the two caption lines of the value columns. Each width here must match the width
        // used in createDetailRow, or the captions drift away from the values.
        for (int i = 0; i < 2; i++)
        {
            PrintRow colValue = section.createRow();

            addTableColum(colValue, colQT[i], (_isCompart ? 6 : 10), PrintElement.ALIGN_CENTER);
            addTableColum(colValue, colMU[i], (_isCompart ? 6 : 7), PrintElement.ALIGN_CENTER, "|");

            // CN takes precedence; the PKWiU column is printed only when CN printing is off.
            if (mPrintOptions.isPrintCNCode())
            {
                // The code column is 14 characters without prices, or 6 on COMPART and 10
                // otherwise when prices are printed.
                addTableColum(colValue, colCN[i], (mPrintOptions.isPrintPrices() ? (_isCompart ? 6 : 10) : 14), PrintElement.ALIGN_CENTER, "|");
            }
            else if (mPrintOptions.isPrintPKWiU())
            {
                addTableColum(colValue, colPKWIU[i], (mPrintOptions.isPrintPrices() ? (_isCompart ? 6 : 10) : 14), PrintElement.ALIGN_CENTER, "|");

            }

            if (mPrintOptions.isPrintPrices())
            {
                // Recipient orders add the net price before discount and the discount percentage
                // ahead of the discounted price.
                if (mIsOrderForRecipient)
                {
                    addTableColum(colValue, colNP[i], 10, PrintElement.ALIGN_CENTER, "|");
                    addTableColum(colValue, colDT[i], 6, PrintElement.ALIGN_CENTER, "|");
                }

                addTableColum(colValue, colNPD[i], 10, PrintElement.ALIGN_CENTER, "|");
                // Worth columns shrink from 12 to 10 characters when a CN or PKWiU column is
                // present or on COMPART.
                addTableColum(colValue, colWN[i], (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() || _isCompart ? 10 : 12), PrintElement.ALIGN_CENTER, "|");
                addTableColum(colValue, colWG[i], (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() || _isCompart ? 10 : 12), PrintElement.ALIGN_CENTER, "|");
            }
        }

        row = section.createRow();

        line = new HorizontalLine.Builder(row);
        line.value("-").widthChar(-1);
        row.add(line.build());
    }

    private void createDetailsTableRows(PrintSection section) throws Exception
    {
        // Each detail adds its name rows, any continuation rows and one value row; a single dashed
        // line closes the table.
        for (DocumentDetail detail : mDocument.getDocumentDetailsList())
            createDetailRow(section, detail);

        PrintRow row = section.createRow();

        HorizontalLine.Builder line = new HorizontalLine.Builder(row);
        line.value("-").widthChar(-1);
        row.add(line.build());
    }

    private void createDetailRow(PrintSection section, DocumentDetail detail) throws Exception
    {
        // The quantity decimal-place setting is read again for every detail line.
        Integer infoPrecision = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        String id = " ";

        Product product = detail.getProductWarehouse().getProduct();

        PrintRow row = section.createRow();

        addTableColum(row, detail.getDocumentPos(), 3, PrintElement.ALIGN_RIGHT, "");

        // 0 means the index column is printed, 1 means it is hidden; this mirrors indexRowHidden
        // in the header.
        int idPrintMode = 0;
        switch (mPrintOptions.getIndexPrintMode())
        {
            case KPrintCatalogueIndex:
            {
                // The index is cut to the 17-character column width.
                id = substring(product.getCatalogIndex(), 0, 17);
                break;
            }
            case KPrintTradeIndex:
            {
                id = substring(product.getTradeIndex(), 0, 17);
                break;
            }
            default:
            {
                idPrintMode = 1;
                break;
            }
        }

        if (idPrintMode == 0)
        {
            addTableColum(row, id, 17, PrintElement.ALIGN_LEFT, " ");
        }

        int widthField = 58;
        widthField = (idPrintMode == 1 ? 76 : widthField);
        // Trace: the index shown gives 58, or 45 on COMPART; the index hidden gives 76, or 58 on
        // COMPART. These match the name column widths in the header.
        widthField = _isCompart ? (widthField == 76 ? 58 : 45) : widthField;

        id = product.getFullNameWithParameterCheck();

        // The second product name is appended with a space only when the option is on and a second
        // name exists.
        if (mPrintOptions.isPrintProductName2() && product.getName2() != null)
        {
            id += " " + product.getName2();
        }

        List<String> lines = new ArrayList<>();

        // textToRows wraps the name into lines of widthField characters; wrapped remarks are
        // appended to the same list after the name.
        textToRows(lines, id, widthField, 0);
        if (mPrintOptions.isPrintDetailRemarks()) {
            if (detail.getRemarks() != null) {
                String productRemarks = detail.getRemarks().replace("\r\n", " ");
                productRemarks = productRemarks.replace("\n", " ");

                textToRows(lines, productRemarks, widthField, 0);
            }
        }
        // Only the first wrapped line shares the row with the position and index columns.
        addTableColum(row, lines.get(0), widthField, PrintElement.ALIGN_LEFT, " ");


        if (lines.size()>1) {
            for (int i = 1; i < lines.size(); i++) {
                row = section.createRow();
                // Continuation rows pad the 3-character position column and, when printed, the
                // 17-character index column, so the text stays under the product name.
                addTableColum(row, "", 3, PrintElement.ALIGN_RIGHT);
                if (idPrintMode == 0) addTableColum(row, "", 17, PrintElement.ALIGN_LEFT, " ");
                addTableColum(row, lines.get(i), widthField, PrintElement.ALIGN_LEFT, " ");
            }
        }

        row = section.createRow();

        // Quantity is divided by the conversion rate at DECIMAL128 precision, so 12 with a rate of
        // 4 gives 3. The value is then rounded to the configured places. A zero rate throws
        // ArithmeticException from BigDecimal division.
        addTableColum(row, Conversion.trimTrailingZeros(DocumentMath.roundToText(detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128), infoPrecision)), (_isCompart ? 6 : 10), PrintElement.ALIGN_RIGHT);

        // The unit name is looked up by id for each line.
        addTableColum(row, MeasureUnit.find(detail.getUnitId()).getName(), (_isCompart ? 6 : 7), PrintElement.ALIGN_LEFT, " ");

        if (mPrintOptions.isPrintCNCode())
        {
            addTableColum(row, product.getCN_Code(), (mPrintOptions.isPrintPrices() ? (_isCompart ? 6 : 10) : 14), PrintElement.ALIGN_RIGHT, " ");
        }
        else if (mPrintOptions.isPrintPKWiU())
        {
            addTableColum(row, product.getPKWIU(), (mPrintOptions.isPrintPrices() ? (_isCompart ? 6 : 10) : 14), PrintElement.ALIGN_RIGHT, " ");
        }

        if (mPrintOptions.isPrintPrices())
        {
            if (mIsOrderForRecipient)
            {
                addTableColum(row, ValueFormatter.getStringValue(detail.getNetPrice(), "C"), 10, PrintElement.ALIGN_RIGHT, " ");

                BigDecimal discountTotal = detail.getDiscountTotal();

                // A missing discount is printed as zero, so the column always holds a value.
                if (discountTotal == null)
                    discountTotal = BigDecimal.ZERO;

                addTableColum(row, ValueFormatter.getStringValue(discountTotal, "C"), 6, PrintElement.ALIGN_RIGHT, " ");
            }

            // These three price columns follow the same order and widths as the header's NPD, WN
            // and WG columns.
            addTableColum(row, ValueFormatter.getStringValue(detail.getNetPriceAllDiscounts(), "C"), 10, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() || _isCompart ? 10 : 12), PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() || _isCompart ? 10 : 12), PrintElement.ALIGN_RIGHT, " ");
        }
    }

    private void createDetailsTableSummary(PrintSection section) throws Exception
    {
        // Without prices no totals are shown, and no closing line is added here either.
        if (mPrintOptions.isPrintPrices()){
            PrintRow row = section.createRow();
            int width = 47;
            row.addFontOption(PrintElement.BOLD);
            // The caption spans the columns to the left of the totals: 47 characters, or 40 on
            // COMPART. The net and gross totals follow at 12 characters each.
            addTableColum(row, SUM_WORTH_TEXT, (_isCompart ? 40 : width), PrintElement.ALIGN_RIGHT, "");
            addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 12, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 12, PrintElement.ALIGN_RIGHT, " ");


            row = section.createRow();

            HorizontalLine.Builder line = new HorizontalLine.Builder(row);
            line.value("-").widthChar(-1);

            row.add(line.build());
        }
    }

    private void createSignatures(PrintSection section) throws Exception
    {
        // Two blank rows leave space above the signature line.
        section.createEmptyRow();
        section.createEmptyRow();

        PrintRow row = section.createRow();

        TextField.Builder textField = new TextField.Builder(row);
        // The dotted line and its caption share a width of 45 and a start of 20 on COMPART or 35
        // otherwise, so the caption centres under the line.
        textField.value(".........................................")
                .widthChar(45).xPosChar(_isCompart ? 20 : 35).alignText(PrintElement.ALIGN_CENTER);

        row.add(textField.build());

        row = section.createRow();

        textField = new TextField.Builder(row);
        textField.value(STAMP_AND_SIGNATURE_TEXT)
                .widthChar(45).xPosChar(_isCompart ? 20 : 35).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.ITALIC);

        row.add(textField.build());

        section.createEmptyRow();
    }

    private void createDocumentRemarks(PrintSection section) throws Exception
    {
        // Remarks print only when the option is on and the document has remarks.
        if (!mPrintOptions.isDocumentRemarks() || mDocument.getRemarks() == null)
            return;

        // Dropping "\r" before splitting on "\n" gives one row per line for both CRLF and LF text.
        // String.split drops trailing empty strings, so blank lines at the end are not printed.
        String docRemarks = mDocument.getRemarks().replace("\r", "");

        String[] arr = docRemarks.split("\n");

        for (String line : arr)
        {
            PrintRow row = section.createRow();

            TextField.Builder builder = new TextField.Builder(row);
            // No width is set, so each remarks line uses the TextField builder's default width.
            builder.value(line);

            row.add(builder.build());
        }
    }
}
