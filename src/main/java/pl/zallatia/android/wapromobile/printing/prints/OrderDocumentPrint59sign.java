/*
 * Lays out an order document as rows of fixed-width text fields for printing. create first loads
 * the order through init, then adds sections in a fixed order: a page header, the item table
 * titles, one block of rows per item, and then totals, remarks, a signature area and the company
 * footer. The print options decide which table columns appear, so the header, the item rows and
 * the totals each repeat the same choices and widths to keep columns lined up.
 * mIsOrderForRecipient, set in init, switches the party label, the customer order number row and
 * the extra price and discount columns.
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
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;

public class OrderDocumentPrint59sign extends PrintBase
{
	/**
	 * Labels and captions are printed verbatim, so any change here changes the printout text.
	 */
	private static final String SUPPLIER_TEXT = "Dostawca:";
	private static final String ORDERER_TEXT = "Zamawiający:";
	private static final String ADDRESS_TEXT = "Adres:";
	private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
	private static final String NIP_TEXT = "NIP:";
	private static final String PESEL_TEXT = "PESEL:";
	private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
    private static final String COMPLETION_DATE_TEXT = "Termin realizacji (dostawy):";
	private static final String SOURCE_DOC_TEXT = "Numer zamówienia kontrahenta:";
	private static final String SUM_WORTH_TEXT = "RAZEM:";
    private static final String STAMP_AND_SIGNATURE_TEXT = "pieczęć i podpisy";
	private static final String ORDER_NUMBER_TEXT = "Zamówienie nr";

	private static final String DETAIL_ROWINDEX_TEXT = "Lp";
	private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
	private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
	private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
	private static final String DETAIL_QUANTITY_TEXT = "Ilość";
	/**
	 * Captions containing a newline are split by splitRows into the two stacked lines of the
	 * second header band. The header code reads entries 0 and 1 of every result, so splitRows must
	 * return two entries even for captions with no newline.
	 */
	private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
	private static final String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu";
	private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto";
	private static final String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto";
	private static final String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto";
	private static final String DETAIL_DISCOUNT_TEXT = "Rabat\n%";
	private static final String DETAIL_CN_CODE_TEXT = "Kod\nCN";
	private static final String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";

	/**
	 * Set only by init and read by every create method, so init must run before any of them.
	 */
	private DocumentOrderBL mDocument;
	private final PrintOptionsOrderDoc mPrintOptions;
    /**
     * True only when the document type maps to DocumentType.ZamowienieOdb. It selects the orderer
     * label, adds the customer order number row, and adds the net price and discount columns.
     */
    private boolean mIsOrderForRecipient;

	/**
	 * The options are cast to PrintOptionsOrderDoc, so passing any other PrintOptionsBase subtype
	 * fails with a ClassCastException.
	 */
	public OrderDocumentPrint59sign(PrintOptionsBase printOptions)
	{
		super(printOptions);
		mPrintOptions = (PrintOptionsOrderDoc)printOptions;
	}

	@Override
	public void create(Integer documentId) throws Exception
	{
		// Sections are added in call order, so the order of the calls below is the order on paper.
		init(documentId);
		// Default density for the print; the header, body and individual rows override it with
		// their own settings.
		this.setFontDensity(PrintElement.CPI17);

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
		// The lookup uses the OrderDocument context, and its result is cast to DocumentOrderBL for
		// the order-specific getters used later.
		mDocument = (DocumentOrderBL)Document.find(mDocumentId.intValue(), DocumentContextType.OrderDocument);
		Validate.notNull(mDocument);
		// The metadata uses the document number and the customer name, so a document without a
		// customer fails here.
		setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());
		mIsOrderForRecipient = DocumentType.getType(mDocument.getType()) == DocumentType.ZamowienieOdb;
	}

	/**
	 * Kept together, so the company header, issue date, order number and party block stay in one
	 * piece.
	 */
	private void createPageHeader() throws Exception
	{
		PrintSection printSection = new PrintSection(this, PrintSection.PAGE_HEADER);
        printSection.setKeepTogether(true);
		addSection(printSection);
		createCompanyPageHeader(printSection, PrintElement.CPI20, false);
		createIssueDate(printSection);
		createOrderNumber(printSection);
		createOrdererSupplier(printSection);
	}

    /**
     * Holds only the item table titles. The body section below turns on setPrintHeaderOnNewPage,
     * so these titles are tied to the body's page breaks.
     */
    private void createPrintHeader() throws Exception
    {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_HEADER);
        printSection.setKeepTogether(true);
        printSection.setFontDensity(PrintElement.CPI20);
        addSection(printSection);
        createDetailsTableHeader(printSection);
    }

    /**
     * The item rows are not kept together, unlike the header and totals, so the body is the
     * section that can run across pages.
     */
    private void createPrintBody() throws Exception {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_BODY);
        printSection.setPrintHeaderOnNewPage(true);
        printSection.setFontDensity(PrintElement.CPI20);
        addSection(printSection);
        createDetailsTableRows(printSection);
    }

    /**
     * The totals section is the only one of the four PRINT_SUMMARY sections that is kept together.
     */
    private void createPrintFooter() throws Exception
    {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        printSection.setKeepTogether(true);
        addSection(printSection);
        createDetailsTableSummary(printSection);
    }

    private void createPrintFooter1() throws Exception
    {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);
        createDocumentRemarks(printSection);
    }

    private void createPrintFooter2() throws Exception
    {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);
        createSignatures(printSection);
    }

    private void createPrintFooter3()throws Exception
    {
        PrintSection printSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printSection);
        createCompanyPrintFooter(printSection, PrintElement.CPI20, false);
        // Called twice, so the company footer is followed by two rounds of trailing empty lines.
        addTwoEmptyLineToEnd(printSection);
        addTwoEmptyLineToEnd(printSection);
    }

	/**
	 * A null issue date prints the label alone. The line is bold and right aligned, and an empty
	 * row follows.
	 */
	private void createIssueDate(PrintSection printSection)  throws Exception
	{
		PrintRow row = printSection.createRow();
        row.setFontDensity(PrintElement.CPI17);
        row.addFontOption(PrintElement.BOLD);
		TextField.Builder builder = new TextField.Builder(row);
		String value = ISSUE_DATE_TEXT + " ";
		value += mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : "";
        builder.value(value).widthChar(-1).alignText(PrintElement.ALIGN_RIGHT);
		row.add(builder.build());
		printSection.createEmptyRow();
	}

	private void createOrderNumber(PrintSection printSection) throws Exception
	{
		PrintRow row = printSection.createRow();
		TextField.Builder builder = new TextField.Builder(row);
		// The number is centred, bold and double wide, followed by an empty row.
		builder.value(ORDER_NUMBER_TEXT + " " + mDocument.getNumber()).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
		row.add(builder.build());
		printSection.createEmptyRow();
	}

	/**
	 * Each field has a 13-character label column with its value starting at character 13. Long
	 * values wrap into extra rows, and almost every row is marked to print on the first page only.
	 */
	private void createOrdererSupplier(PrintSection printSection) throws Exception
	{
		Customer customer = mDocument.getCustomer();
		String hint = ""; 
		String value = "";
		PrintRow row = printSection.createRow();
		row.setPrintOnlyOnFirstPage(true);

        hint = mIsOrderForRecipient ? ORDERER_TEXT : SUPPLIER_TEXT;
        TextField.Builder builder = new TextField.Builder(row);
        builder.value(hint).widthChar(13).addFontOption(PrintElement.BOLD);
        builder.addFontOption(PrintElement.ITALIC);
        row.add(builder.build());

        // Embedded CRLF pairs become spaces before wrapping. The first wrapped line goes on the
        // label row, and each further line gets a new first-page-only row.
        value = customer.getFullName().replace("\r\n", " ");
        // One builder is reused for every wrapped line, and each pass resets its value, width,
        // position and alignment before building.
        builder = new TextField.Builder(row);
        List<String> fullNameList = new ArrayList<String>();
        // Also used for the customer and delivery address wrapping, so all three wrap at 46
        // characters.
        int fullNameRowWidth = 46;
        textToRows(fullNameList, value, fullNameRowWidth, 0);
        for (int i = 0; i < fullNameList.size(); i++) {
            if (i > 0) {
                row = printSection.createRow();
                row.setPrintOnlyOnFirstPage(true);
            }
            builder.value(fullNameList.get(i)).widthChar(-1).xPosChar(13).alignText(PrintElement.ALIGN_LEFT);
            row.add(builder.build());
        }

		row = printSection.createRow();
		row.setPrintOnlyOnFirstPage(true);
		builder = new TextField.Builder(row);
        builder.value(ADDRESS_TEXT).widthChar(13).addFontOption(PrintElement.BOLD);
        builder.addFontOption(PrintElement.ITALIC);
        row.add(builder.build());

        // Nulls become empty strings so the concatenation below never prints the text "null".
        String customerStreet = customer.getStreet() == null ? "" : customer.getStreet();
        String customerLocumNumber = customer.getLocumNumber() == null ? "" : customer.getLocumNumber();
        String customerPostalCode = customer.getPostalCode() == null ? "" : customer.getPostalCode();
        String customerCity = customer.getCity() == null ? "" : customer.getCity();
        // a street ending with a digit is joined with the locum number by a slash
        boolean isSlash = (customerStreet.trim().matches("^.*\\d$") && !Objects.equals(customerLocumNumber, ""));

        // Example: postal "00-001", city "Town", street "Main 5 " and locum "3" give "00-001 Town,
        // Main 5/3". The same fields with street "Main" give "00-001 Town, Main 3", and an empty
        // locum leaves a trailing space.
        value = customerPostalCode + " " + customerCity +
                ", " +
                        (isSlash ? customerStreet.trim() : customerStreet) +
                        (isSlash ? "/" + customerLocumNumber : " " + customerLocumNumber);

        builder = new TextField.Builder(row);
        List<String> addressList = new ArrayList<String>();
        textToRows(addressList, value, fullNameRowWidth, 0);
        for (int i = 0; i < addressList.size(); i++) {
            if (i > 0) {
                row = printSection.createRow();
                row.setPrintOnlyOnFirstPage(true);
            }
            builder.value(addressList.get(i)).widthChar(-1).xPosChar(13).alignText(PrintElement.ALIGN_LEFT);
            row.add(builder.build());
        }

        row = printSection.createRow();
        row.setPrintOnlyOnFirstPage(true);
        builder = new TextField.Builder(row);
        builder.value(DELIVERY_ADDRESS_TEXT).widthChar(13).addFontOption(PrintElement.BOLD);
        builder.addFontOption(PrintElement.ITALIC);
        row.add(builder.build());

        // The delivery label row is always printed. Its value is filled in only when the document
        // has a delivery address id, so with no id the label stands alone.
        Integer deliveryAddressId = mDocument.getDeliveryAddressId();

        if(deliveryAddressId != null) {
            DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryAddressId);

            // Same slash rule as the customer address. Here a null street, locum number, postal
            // code or city counts as empty and prints nothing.
            String street = deliveryAddress.getStreet() == null ? "" : deliveryAddress.getStreet();
            value = (deliveryAddress.getPostalCode() == null ? "" : deliveryAddress.getPostalCode()) + " "
                    + (deliveryAddress.getCity() == null ? "" : deliveryAddress.getCity()) + ", ";
            isSlash = (street.trim().matches("^.*\\d$")
                    && deliveryAddress.getLocumNumber() != null
                    && !deliveryAddress.getLocumNumber().isEmpty());
            value += (isSlash ? street.trim() : street) +
                    (isSlash ? "/" + deliveryAddress.getLocumNumber()
                            : " " + (deliveryAddress.getLocumNumber() == null ? "" : deliveryAddress.getLocumNumber()));

            // The delivery address wraps at the same 46 characters and position 13 as the customer
            // address.
            builder = new TextField.Builder(row);
            List<String> addressList2 = new ArrayList<String>();
            textToRows(addressList2, value, fullNameRowWidth, 0);
            for (int i = 0; i < addressList2.size(); i++) {
                if (i > 0) {
                    row = printSection.createRow();
                    row.setPrintOnlyOnFirstPage(true);
                }
                builder.value(addressList2.get(i)).widthChar(-1).xPosChar(13).alignText(PrintElement.ALIGN_LEFT);
                row.add(builder.build());
            }
        }

		row = printSection.createRow();
		row.setPrintOnlyOnFirstPage(true);
		// A taxpayer flag of 1 prints the NIP. Any other value prints the PESEL, in a 25-character
		// field.
		if (customer.getTaxPayer().intValue() == 1)
		{
			value = customer.getNip();
			hint = NIP_TEXT;
		}
		else
		{
			value = customer.getPesel();
			hint = PESEL_TEXT;
		}
		builder = new TextField.Builder(row);
        builder.value(hint).widthChar(13).addFontOption(PrintElement.BOLD);
        builder.addFontOption(PrintElement.ITALIC);
        row.add(builder.build());
		builder = new TextField.Builder(row);
        builder.value(value);
        builder.widthChar(25);
		row.add(builder.build());

        // Recipient orders add the customer's own order number. The label takes 30 characters and
        // the number wraps at 29 from position 30. A null number prints as an empty field.
        if(mIsOrderForRecipient) {
            row = printSection.createRow();
            builder = new TextField.Builder(row);
            builder.value(SOURCE_DOC_TEXT).widthChar(30).addFontOption(PrintElement.BOLD);
            builder.addFontOption(PrintElement.ITALIC);
            row.add(builder.build());

            value = mDocument.getSourceDocNumber() == null ? "" : mDocument.getSourceDocNumber();
            builder = new TextField.Builder(row);
            List<String> value2List = new ArrayList<String>();
            int value2RowWidth = 29;
            textToRows(value2List, value, value2RowWidth, 0);
            for (int i = 0; i < value2List.size(); i++) {
                if (i > 0) {
                    row = printSection.createRow();
                }
                builder.value(value2List.get(i)).widthChar(-1).xPosChar(30).alignText(PrintElement.ALIGN_LEFT);
                row.add(builder.build());
            }
        }

        // Separates the party block from the completion date line.
        printSection.createEmptyRow(true);
        row = printSection.createRow();
        row.setPrintOnlyOnFirstPage(true);
        TextField.Builder labelBuilder = new TextField.Builder(row);
        labelBuilder.value(COMPLETION_DATE_TEXT + " ");
        row.add(labelBuilder.build());
        DateTimeField.Builder completionDateBuilder = new DateTimeField.Builder(row);
        // With no completion date, the date field is given an empty string, so only the label
        // shows.
        if(mDocument.getCompletionDate() != null)
            completionDateBuilder.value(mDocument.getCompletionDate());
        else
            completionDateBuilder.value("");
        row.add(completionDateBuilder.build());
	}

	/**
	 * Draws a ruled band of two header layers. The first layer holds the position number, the
	 * optional index and the name. The second layer holds two caption lines for the code,
	 * quantity, unit and price columns. Every width here must match createDetailRow.
	 */
	private void createDetailsTableHeader(PrintSection printSection) throws Exception
	{
		int i, rowColumnsCount = 2;
		String value = "", charSeparator = "|";

		boolean isCatalogIndexHidden = false;

        String[] xNumber;
        String[] xIndex;
        String[] xName;
        String[] xCnCode;
        String[] xPKWIUCode;
        String[] xQuantity;
        String[] xMeasureUnit;
        String[] xNetPrice;
        String[] xPriceDiscount;
        String[] xWorthNet;
        String[] xWorthGross;
        String[] xDiscount;

		PrintRow row = printSection.createRow();
		HorizontalLine.Builder boardBuilderHL = new HorizontalLine.Builder(row);
        boardBuilderHL.value("-").widthChar(-1);
        row.add(boardBuilderHL.build());

		// Catalogue and trade modes print an index column 17 wide. Any other mode hides it and
		// widens the name column from 57 to 75.
		switch (mPrintOptions.getIndexPrintMode())
		{
			case KPrintCatalogueIndex:
				value = CATALOG_INDEX_TEXT;
				break;

			case KPrintTradeIndex:
				value = TRADE_INDEX_TEXT;
				break;

			default:
				isCatalogIndexHidden = true;
				break;
		}

		// A width of 2 gives each caption two lines, for example "Jedn." over "miary", which the
		// loop below prints one line per row.
		xNumber = splitRows(DETAIL_ROWINDEX_TEXT, "\n", rowColumnsCount);
		xIndex = splitRows(value, "\n", rowColumnsCount);
		xName = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", rowColumnsCount);
		xCnCode = splitRows(DETAIL_CN_CODE_TEXT, "\n", rowColumnsCount);
		xPKWIUCode = splitRows(DETAIL_PKWIU_TEXT, "\n", rowColumnsCount);
		xQuantity = splitRows(DETAIL_QUANTITY_TEXT, "\n", rowColumnsCount);
		xMeasureUnit = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", rowColumnsCount);
        xNetPrice = splitRows(DETAIL_NET_PRICE_TEXT, "\n", rowColumnsCount);
        xDiscount = splitRows(DETAIL_DISCOUNT_TEXT, "\n", rowColumnsCount);
        xPriceDiscount = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", rowColumnsCount);
        xWorthNet = splitRows(DETAIL_WORTH_NET_TEXT, "\n", rowColumnsCount);
		xWorthGross = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", rowColumnsCount);

		row = printSection.createRow();
        addTableColum(row, xNumber[0], 3, PrintElement.ALIGN_LEFT);
        if(!isCatalogIndexHidden) addTableColum(row, xIndex[0], 17, PrintElement.ALIGN_CENTER, charSeparator);
        addTableColum(row, xName[0], isCatalogIndexHidden ? 75 : 57, PrintElement.ALIGN_CENTER, charSeparator);

		// Each pass builds one of the two caption lines across the second-layer columns.
		for (i = 0; i < rowColumnsCount; i++)
		{
			row = printSection.createRow();
			// CN wins over PKWiU when both options are set. After the unit column, the same choice
			// is added again, 10 wide with prices and 14 without, matching the detail rows.
			if (mPrintOptions.isPrintCNCode()){
                addTableColum(row, xCnCode[i], 14, PrintElement.ALIGN_CENTER, charSeparator);
            }else {
                if (mPrintOptions.isPrintPKWiU()) {
                    addTableColum(row, xPKWIUCode[i], 14, PrintElement.ALIGN_CENTER, charSeparator);
                }
            }
            addTableColum(row, xQuantity[i], 10, PrintElement.ALIGN_CENTER);
			addTableColum(row, xMeasureUnit[i], 7, PrintElement.ALIGN_CENTER, charSeparator);
            if (mPrintOptions.isPrintCNCode()){
                addTableColum(row, xCnCode[i], mPrintOptions.isPrintPrices() ? 10 : 14, PrintElement.ALIGN_CENTER, charSeparator);
            }else {
                if (mPrintOptions.isPrintPKWiU()) {
                    addTableColum(row, xPKWIUCode[i], mPrintOptions.isPrintPrices() ? 10 : 14, PrintElement.ALIGN_CENTER, charSeparator);
                }
            }

			// Recipient orders add the undiscounted price (10) and discount % (6) columns. Net and
			// gross worth shrink from 14 to 10 when a CN or PKWiU column is present.
			if (mPrintOptions.isPrintPrices())
			{
                if(mIsOrderForRecipient) {
                    addTableColum(row, xNetPrice[i], 10, PrintElement.ALIGN_CENTER, charSeparator);
                    addTableColum(row, xDiscount[i], 6, PrintElement.ALIGN_CENTER, charSeparator);
                }
                addTableColum(row, xPriceDiscount[i], 10, PrintElement.ALIGN_CENTER, charSeparator);
                addTableColum(row, xWorthNet[i], mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() ? 10 : 14, PrintElement.ALIGN_CENTER, charSeparator);
                addTableColum(row, xWorthGross[i], mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() ? 10 : 14, PrintElement.ALIGN_CENTER, charSeparator);
			}
		}
		row = printSection.createRow();
		boardBuilderHL = new HorizontalLine.Builder(row);
        boardBuilderHL.value("-").widthChar(-1);
        row.add(boardBuilderHL.build());
	}

	/**
	 * One block of rows per detail in list order, closed by a horizontal rule. An empty list
	 * prints only the rule.
	 */
	private void createDetailsTableRows(PrintSection printSection) throws Exception
	{
		for (DocumentDetail detail : mDocument.getDocumentDetailsList())
		{
			createDetailRow(printSection, detail);
		}

		PrintRow row = printSection.createRow();
		HorizontalLine.Builder boardBuilderHL = new HorizontalLine.Builder(row);
        boardBuilderHL.value("-").widthChar(-1);
        row.add(boardBuilderHL.build());
	}

	/**
	 * Each item takes a first row with the position, index and the first name line, then further
	 * name and remark lines, then one row with the code, quantity, unit and prices.
	 */
	private void createDetailRow(PrintSection printSection, DocumentDetail detail) throws Exception
	{
		String value = "", separator; 
		boolean isIndexHidden = false;
        PrintRow row;

        // Read once per item; the quantity format below depends on it.
        Integer quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

		Product product = detail.getProductWarehouse().getProduct();

		row = printSection.createRow();
        // The position number is right aligned in 3 characters with no separator, so the row
        // starts flush at the left edge.
        addTableColum(row, detail.getDocumentPos().intValue(), 3, PrintElement.ALIGN_RIGHT, "");
		separator = " ";
		switch (mPrintOptions.getIndexPrintMode())
		{
		case KPrintTradeIndex:
            // Cut to 17 characters to fit the index column set up in the header.
            value = substring(product.getTradeIndex(), 0, 17);
			break;
		case KPrintCatalogueIndex:
            value = substring(product.getCatalogIndex(), 0, 17);
			break;
		default:
			isIndexHidden = true;
			break;
		}

        if(!isIndexHidden) addTableColum(row, value, 17, PrintElement.ALIGN_LEFT, separator);

        int nameSize = isIndexHidden ? 75 : 57;
        // The second name is appended after a space only when the option is on and a second name
        // exists.
        value = (product.getFullNameWithParameterCheck() + ((mPrintOptions.isPrintProductName2() && product.getName2() != null) ? (" " + product.getName2()) :  ""));

        List<String> nameRows = new ArrayList<String>();
        // Remark lines are wrapped into the same list, so they follow the name lines in the name
        // column.
        textToRows(nameRows, value, nameSize, 0);

        if(mPrintOptions.isPrintDetailRemarks()){
            value = detail.getRemarks();
            if (value != null) {
                // Both CRLF and LF become spaces, so remarks are reflowed by the 75- or
                // 57-character wrap, not by their own line breaks.
                value = value.replace("\r\n", " ").replace("\n", " ");
                textToRows(nameRows, value, nameSize, 0);
            }
        }

        // This needs textToRows to have produced at least one line; an empty list would throw
        // here.
        addTableColum(row, nameRows.get(0), nameSize, PrintElement.ALIGN_LEFT, separator);
        if(nameRows.size() > 1)
        {
            for (int i = 1; i < nameRows.size(); i++)
            {
                // Continuation rows leave the position and index columns blank so later lines stay
                // under the name column.
                row = printSection.createRow();
                addTableColum(row, "", 3, PrintElement.ALIGN_RIGHT);
                if(!isIndexHidden) addTableColum(row, "", 17, PrintElement.ALIGN_LEFT, separator);
                addTableColum(row, nameRows.get(i), nameSize, PrintElement.ALIGN_LEFT, separator);
            }
        }

		// On this line the code column holds CN when enabled, otherwise PKWiU when enabled, as in
		// the header.
		row = printSection.createRow();
        if (mPrintOptions.isPrintCNCode())
            addTableColum(row, product.getCN_Code(), 14, PrintElement.ALIGN_RIGHT, separator);
        else if (mPrintOptions.isPrintPKWiU())
            addTableColum(row, product.getPKWIU(), 14, PrintElement.ALIGN_RIGHT, separator);

        // The quantity is converted to the detail's unit by dividing by its conversion rate at
        // DECIMAL128 precision, then rounded and stripped of trailing zeros. For example, 12 over
        // rate 4 gives 3, and 10 over rate 3 at 2 places gives 3.33. A zero rate throws an
        // ArithmeticException.
        value = Conversion.trimTrailingZeros(DocumentMath
            .roundToText(detail.getQuantity()
                .divide(detail.getConversionRate(), MathContext.DECIMAL128), quantityDecPlaces.intValue()));
		addTableColum(row, value, 10, PrintElement.ALIGN_RIGHT);

		// The unit name comes from the detail's own unit id and is printed in 7 characters.
		MeasureUnit measureUnit = MeasureUnit.find(detail.getUnitId());
		value = measureUnit.getName();
		addTableColum(row, value, 7 , PrintElement.ALIGN_LEFT, separator);

        if (mPrintOptions.isPrintCNCode())
            addTableColum(row, product.getCN_Code(), mPrintOptions.isPrintPrices() ? 10 : 14, PrintElement.ALIGN_RIGHT, separator);
        else {
            if(mPrintOptions.isPrintPKWiU()) {
                addTableColum(row, product.getPKWIU(), mPrintOptions.isPrintPrices() ? 10 : 14, PrintElement.ALIGN_RIGHT, separator);
            }
        }

        // All amounts use the "C" format. A null total discount prints as zero, and the worth
        // widths follow the same 10-or-14 rule as the header.
        if (mPrintOptions.isPrintPrices())
        {
            if(mIsOrderForRecipient){
                addTableColum(row, ValueFormatter.getStringValue(detail.getNetPrice(), "C"), 10, PrintElement.ALIGN_RIGHT, separator);
                BigDecimal discount = detail.getDiscountTotal();
                addTableColum(row, ValueFormatter.getStringValue(discount == null ? BigDecimal.ZERO : discount, "C"), 6, PrintElement.ALIGN_RIGHT, separator);
            }
			addTableColum(row, ValueFormatter.getStringValue(detail.getNetPriceAllDiscounts(), "C"), 10, PrintElement.ALIGN_RIGHT, separator);
			addTableColum(row, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() ? 10 : 14, PrintElement.ALIGN_RIGHT, separator);
			addTableColum(row, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU() ? 10 : 14, PrintElement.ALIGN_RIGHT, separator);
		}
	}

	/**
	 * Prints only when prices are printed. The bold label takes 36 characters, then the document
	 * net and gross totals take 10 each, followed by a rule.
	 */
	private void createDetailsTableSummary(PrintSection printSection) throws Exception
	{
        PrintRow row;
        HorizontalLine.Builder boardBuilderHL;

		if (mPrintOptions.isPrintPrices())
		{
			row = printSection.createRow();
            row.addFontOption(PrintElement.BOLD);

			String value = SUM_WORTH_TEXT;
            addTableColum(row, value, 36, PrintElement.ALIGN_RIGHT, "");

			value =  ValueFormatter.getStringValue(mDocument.getWorthNet(), "C");
			addTableColum(row, value, 10, PrintElement.ALIGN_RIGHT, " ");

			value =  ValueFormatter.getStringValue(mDocument.getWorthGross(), "C");
			addTableColum(row, value, 10, PrintElement.ALIGN_RIGHT, " ");

			row = printSection.createRow();
			boardBuilderHL = new HorizontalLine.Builder(row);
            boardBuilderHL.value("-").widthChar(-1);
            row.add(boardBuilderHL.build());
		}
	}

    /**
     * Two empty rows, then a dotted line and an italic caption, both centred in 34 characters from
     * position 25, then one empty row.
     */
    private void createSignatures(PrintSection printSection) throws Exception
    {
        printSection.createEmptyRow();
        printSection.createEmptyRow();

        PrintRow row = printSection.createRow();
        TextField.Builder boardBuilderTF = new TextField.Builder(row);
        boardBuilderTF.value(".........................").widthChar(34).xPosChar(25).alignText(PrintElement.ALIGN_CENTER);
        row.add(boardBuilderTF.build());

        row = printSection.createRow();
        boardBuilderTF = new TextField.Builder(row);
        boardBuilderTF.value(STAMP_AND_SIGNATURE_TEXT).widthChar(34).xPosChar(25).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.ITALIC);
        row.add(boardBuilderTF.build());

        printSection.createEmptyRow();
    }

    /**
     * Prints only when the option is on and remarks exist. CRs are removed, and the text is split
     * on LF into one unwrapped row per line. String.split drops trailing empty lines.
     */
    private void createDocumentRemarks(PrintSection printSection) throws Exception
    {
        if(mPrintOptions.isDocumentRemarks()) {
            if (mDocument.getRemarks() != null) {
                String[] remarks = mDocument.getRemarks().replace("\r", "").split("\n");
                PrintRow row;
                TextField.Builder boardBuilderTF;
                for (String remark : remarks) {
                    row = printSection.createRow();
                    boardBuilderTF = new TextField.Builder(row);
                    boardBuilderTF.value(remark);
                    row.add(boardBuilderTF.build());
                }
            }
        }
    }

	private void createPageFooter()
	{
	}

}
