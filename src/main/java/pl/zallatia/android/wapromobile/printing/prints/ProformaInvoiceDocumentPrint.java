/*
 * Builds a printable proforma invoice for one order document by adding sections to the PrintBase
 * layout in a fixed order. The sequence is a page header with the company block, issue date,
 * invoice title and the party panels; a details table header, the item rows and a sum row; an
 * optional second table holding only deposit items; then the tax table, the amount due, the
 * signatures and the remarks. create drives this sequence, and init must run first because it
 * loads mDocument and mPriceForm, which every later builder reads. The builders share one
 * StringBuilder and read the trade-document print options to choose columns and widths. For
 * PDF-file or other-application output, long texts are kept whole instead of being wrapped to
 * character widths.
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
import pl.zallatia.android.wapromobile.entity.document.DocumentTax;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.entity.sku.PriceForm;
import pl.zallatia.android.wapromobile.printing.AmountToWords;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsTradeDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
import pl.zallatia.android.wapromobile.printing.printbuilder.NumericField;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;

public class ProformaInvoiceDocumentPrint extends PrintBase
{
	/**
	 * Net or gross form of the document's prices, resolved in init. It picks the net or gross
	 * price labels and values in the detail rows and decides which of the two totals the sum row
	 * fills.
	 */
	private PriceForm mPriceForm;
	/**
	 * Set by init from the order document store; every section builder reads it, so nothing may be
	 * built before init has run.
	 */
	private DocumentOrderBL mDocument;
	/**
	 * Number of decimal places used when printing quantities. It comes from the QuantityDecPlaces
	 * parameter, or is 2 if that lookup throws.
	 */
	private int decimalPlaces;
	/**
	 * Scratch buffer shared by all builders. Each user calls setLength(0) before appending, so its
	 * contents stay valid only until the next builder touches it.
	 */
	private final StringBuilder mStringBuilder = new StringBuilder();
	private final PrintOptionsTradeDoc mPrintOptions;
	/**
	 * True when output goes to a PDF file or another application. Product names and detail remarks
	 * are then added as single entries instead of being wrapped to the column width, and index
	 * texts are not cut.
	 */
	private final boolean mPdfFilePrinter;
	/**
	 * Copied from the options at the start of create. When true, deposit lines are kept out of the
	 * main table, its sum is reduced by the deposit totals, and a separate deposit table may
	 * follow.
	 */
	private boolean isPrintDeposit;

	/**
	 * Title prefix used twice: in the metadata title together with the issue date, and in the
	 * large heading without the date.
	 */
	private final static String INOVICE_NUMBER_TEXT = "Faktura PRO Forma wg zam. nr";
	private final static String ORIGINAL_COPY_TEXT = "ORYGINAŁ / KOPIA";
	private final static String DETAIL_ROWINDEX_TEXT = "Lp";
	private final static String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
	private final static String DETAIL_DEPOSIT_NAME_TEXT = "Nazwa kaucji";
	private final static String DETAIL_CN_CODE_TEXT = "Kod\nCN";
	private final static String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
	private final static String DETAIL_QUANTITY_TEXT = "Ilość";
	private final static String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
	private final static String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu\n(zł)";
	private final static String DETAIL_GROSS_PRICE_TEXT = "Cena brutto\nbez rabatu\n(zł)";
	private final static String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto\n(zł)";
	private final static String DETAIL_DISCOUNT_TEXT = "Narzut\nRabat\n%";
	private final static String DETAIL_TAX_VALUE_TEXT = "St\n%";
	private final static String DETAIL_WORTH_TAX_TEXT = "Kwota\npodatku\n(zł)";
	private final static String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto\n(zł)";
	private final static String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto\n(zł)";
	private final static String DETAIL_GROSS_PRICE_DISCOUNT_TEXT = "Cena jedn.\nbrutto\n(zł)";
	private final static String TAX_TABLE_WORTH_TAX_TEXT = "Kwota podatku\n(zł)";
	private final static String TAX_TABLE_WORTH_NET_TEXT = "Wartość netto\n(zł)";
	private final static String TAX_TABLE_WORTH_GROSS_TEXT = "Wartość brutto\n(zł)";
	private final static String TAX_TABLE_TAX_VALUE_TEXT = "Stawka VAT\n (%)";
	private final static String SELLER_TEXT = "Sprzedawca/podatnik";
	private final static String RECIPIENT_PAYER_TEXT = "Nabywca";
	private final static String RECIPIENT_TEXT = "Odbiorca";
	private final static String NIP_TEXT = "NIP:";
	private final static String PESEL_TEXT = "PESEL:";
	private final static String BANK_TEXT = "Bank:";
	private final static String BANK_ACCOUNT_TEXT = "Nr konta:";
	private final static String IN_WORDS_TEXT = "Słownie:";
	private final static String RECIPIENT_SIGNATURE_TEXT1 = "podpis i pieczęć osoby upoważnionej";
	private final static String RECIPIENT_SIGNATURE_TEXT2 = "do wystawienia faktury";
	private final static String PAID_BY_CASH_TEXT = "ZAPŁACONO GOTÓWKĄ";
	private final static String TO_PAY_TEXT = "DO ZAPŁATY:";
	private final static String LEFT_TO_PAY_TEXT = "POZOSTAŁO DO ZAPŁATY:";
	private final static String ISSUE_DATE_TEXT = "Data wystawienia:";
	private final static String SUM_WORTH_TEXT = "RAZEM:";
	private final static String TOTAL_TEXT = "OGÓŁEM:";
	private final static String CATALOG_INDEX_TEXT = "Indeks katalogowy";
	private final static String TRADE_INDEX_TEXT = "Indeks handlowy";
	/**
	 * Dotted line printed above the authorised-person caption in the right signature column.
	 */
	private final static String SIGNATURE_DOTS_STRING = "..................................................................................";
	private final static String SPACE_STRING = " ";
	private final static String EMPTY_STRING = "";
	private final static String LF_STRING = "\n";
	private final static String CR_STRING = "\r";

	/**
	 * The options are cast to PrintOptionsTradeDoc, so any other PrintOptionsBase subclass fails
	 * here with a ClassCastException before anything is built.
	 */
	public ProformaInvoiceDocumentPrint(PrintOptionsBase printOptions)
	{
		super(printOptions);
		mPrintOptions = (PrintOptionsTradeDoc)printOptions;
		// Both printer types count as file-style output; every other printer type gets text
		// wrapped and cut to character widths.
		mPdfFilePrinter = mPrintOptions.getPrinterType() == PrinterType.KPdfFilePrintout || mPrintOptions.getPrinterType() == PrinterType.KOtherApplication;
		try
		{
			decimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
		}
		catch (Exception e)
		{
			decimalPlaces = 2;
		}
	}

	/**
	 * Entry point; the order of calls is the order in which sections are added and therefore
	 * printed. The deposit header, rows and sum are inserted between the main sum and the tax
	 * table only when both conditions below hold.
	 */
	@Override
	public void create(Integer documentId) throws Exception
	{
		init(documentId);
		isPrintDeposit = mPrintOptions.isPrintDeposit();
		setFontDensity(PrintElement.CPI17);
		createPageHeader();
		createPrintHeader(false);
		createPrintBody();
		createPrintFooter(false);
		// A copy of the detail list is passed, so hasDeposit works on its own list rather than the
		// document's.
		boolean isDepositVisible = hasDeposit(new ArrayList<DocumentDetail>(mDocument.getDocumentDetailsList()));
		if (isPrintDeposit && isDepositVisible)
		{
			createPrintHeader(true);
			createPrintDeposit();
			createPrintFooter(true);
		}
		// The tax table, amount due, signatures, remarks and page footer are added once, whether
		// or not a deposit table was printed.
		createPrintFooter1();
		createPrintFooter2();
		createPrintFooter3();
		createPrintFooter4();
		createPageFooter();
	}

	/**
	 * Loads the order document, sets the print metadata and resolves the price form. It must run
	 * before any section builder.
	 */
	private void init(Integer documentId) throws Exception
	{
		mDocumentId = documentId;
		// The lookup uses the order-document context and casts the result to DocumentOrderBL, and
		// mDocumentId is stored for use by the base class.
		Validate.notNull(mDocument = (DocumentOrderBL)Document.find(mDocumentId.intValue(), DocumentContextType.OrderDocument));
		mStringBuilder.setLength(0);
		mStringBuilder.append(INOVICE_NUMBER_TEXT);
		mStringBuilder.append(SPACE_STRING);
		mStringBuilder.append(mDocument.getNumber());
		// The title reads as the prefix, a space, the document number, " z dnia " and the
		// formatted issue date, or nothing after " z dnia " when the date is null. The document's
		// customer gives the second metadata value, so it must be present.
		mStringBuilder.append(" z dnia ");
		mStringBuilder.append(mDocument.getIssueDate() != null ? DateTimeField.formatDateTime(mDocument.getIssueDate()) : EMPTY_STRING);
		setMetaData(mStringBuilder.toString(), mDocument.getCustomer().getName());
		mPriceForm = PriceForm.getPriceForm(mDocument.getPriceForm());
	}

	/**
	 * The company block comes first, then the issue date, the invoice title and the party panels,
	 * all in one PAGE_HEADER section.
	 */
	private void createPageHeader() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PAGE_HEADER);
		addSection(section);
		createCompanyPageHeader(section, PrintElement.CPI17, false);
		createIssuePlaceDate(section);
		createInvoiceNumber(section);
		createSellerRecipient(section);
	}

	/**
	 * The same method is used for both tables, and header sections are marked to repeat on a new
	 * page. The deposit version gets three blank rows first to separate it from the main table's
	 * sum row, and its name column uses the deposit label.
	 */
	private void createPrintHeader(boolean isDepositTable) throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_HEADER);
		section.setPrintHeaderOnNewPage(true);
		addSection(section);
		if (isDepositTable)
		{
			section.createEmptyRow();
			section.createEmptyRow();
			section.createEmptyRow();
		}
		// The row builders call createDetailsTableHeader again with setFixedRow true; this call
		// passes false, so the header is defined both here and in the body table.
		createDetailsTableHeader(section, false, isDepositTable);
	}

	/**
	 * The item rows go in their own PRINT_BODY section, marked to repeat the print header on each
	 * new page.
	 */
	private void createPrintBody() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_BODY);
		section.setPrintHeaderOnNewPage(true);
		addSection(section);
		createDetailsTableRows(section);
	}

	/**
	 * Same structure as createPrintBody, but the rows come from createDepositTableRows, so only
	 * deposit items appear.
	 */
	private void createPrintDeposit() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_BODY);
		section.setPrintHeaderOnNewPage(true);
		addSection(section);
		createDepositTableRows(section);
	}

	/**
	 * Sum row under whichever table was just built; isDepositTable selects deposit totals or the
	 * main totals.
	 */
	private void createPrintFooter(boolean isDepositTable) throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		addSection(section);
		createDetailsTableSummary(section, isDepositTable);
	}

	private void createPrintFooter1() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		addSection(section);
		createTaxTable(section);
	}

	/**
	 * Kept together so the amount due, its words and the paid or remaining line are not split
	 * across pages.
	 */
	private void createPrintFooter2() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		section.setKeepTogether(true);
		addSection(section);
		createToPay(section);
	}

	private void createPrintFooter3() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		addSection(section);
		createSignatures(section);
	}

	private void createPrintFooter4() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		addSection(section);
		createDocumentRemarks(section);
		createCompanyPrintFooter(section, PrintElement.CPI17, false);
	}

	/**
	 * No page footer is produced; the method stays so create keeps a complete header-to-footer
	 * sequence.
	 */
	private void createPageFooter()
	{
		// EMPTY SECTION
	}

	/**
	 * Right-aligned issue date line. The percentage widths match the character widths of the two
	 * fields out of 136: 124/136 is about 91.176% and 12/136 about 8.824%.
	 */
	private void createIssuePlaceDate(PrintSection section) throws Exception
	{
		PrintRow printRow = section.createRow();
		PrintTable.Builder printTableB = new PrintTable.Builder(printRow);
		printTableB.columnsCount(2).columsWidths(new float[]
		{ 91.17647f, 8.823529f }).keepTogether(true);
		PrintTable printTableIssuePlaceDate = printTableB.build();
		printRow.add(printTableIssuePlaceDate);

		PrintRow printRowIssuePlaceDate = printTableIssuePlaceDate.createRow(section);
		printRowIssuePlaceDate.setFontDensity(PrintElement.CPI17);

		TextField.Builder textFieldB = new TextField.Builder(printRowIssuePlaceDate);
		textFieldB.value(ISSUE_DATE_TEXT).widthChar(124).alignText(PrintElement.ALIGN_RIGHT).elementType(PrintElement.TYPE_CELL);
		printRowIssuePlaceDate.add(textFieldB.build());

		DateTimeField.Builder dateTimeFieldB = new DateTimeField.Builder(printRowIssuePlaceDate);
		// A null issue date gives an empty value, so the label still prints with a blank date.
		dateTimeFieldB = mDocument.getIssueDate() != null ? dateTimeFieldB.value(mDocument.getIssueDate()) : dateTimeFieldB.value(EMPTY_STRING);
		dateTimeFieldB.format("yyyy<date_sep>MM<date_sep>dd").widthChar(12).alignText(PrintElement.ALIGN_RIGHT).elementType(PrintElement.TYPE_CELL);
		printRowIssuePlaceDate.add(dateTimeFieldB.build());

		section.createEmptyRow();
	}

	/**
	 * Centered, bold, double-wide title made of the prefix and the document number, without the
	 * date used in the metadata. It is optionally followed by a blank row and the original/copy
	 * caption.
	 */
	private void createInvoiceNumber(PrintSection section) throws Exception
	{
		PrintRow printRow = section.createRow();
		PrintTable.Builder printTableB = new PrintTable.Builder(printRow);
		printTableB.columnsCount(1).columsWidths(new float[]
		{ 100f }).keepTogether(true);
		PrintTable printTableInvoiceNumber = printTableB.build();
		printRow.add(printTableInvoiceNumber);

		PrintRow printRowDocumentNumber = printTableInvoiceNumber.createRow(section);
		printRowDocumentNumber.setFontDensity(PrintElement.CPI12);

		TextField.Builder textFieldB = new TextField.Builder(printRowDocumentNumber);
		mStringBuilder.setLength(0);
		mStringBuilder.append(INOVICE_NUMBER_TEXT);
		mStringBuilder.append(SPACE_STRING);
		mStringBuilder.append(mDocument.getNumber());
		textFieldB.value(mStringBuilder.toString()).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE)
				.elementType(PrintElement.TYPE_CELL);
		printRowDocumentNumber.add(textFieldB.build());

		// The caption is added only when the original-or-copy title option is on; otherwise the
		// title is followed directly by the closing empty row.
		if (mPrintOptions.isPrintTitleOrginalOrCopyt() == true)
		{
			// blank row before the original/copy caption
			printTableInvoiceNumber.createRow(section);
			PrintRow printRowOriginalCopy = printTableInvoiceNumber.createRow(section);
			printRowOriginalCopy.setFontDensity(PrintElement.CPI12);

			TextField.Builder textFieldOriginalCopy = new TextField.Builder(printRowOriginalCopy);
			textFieldOriginalCopy.value(ORIGINAL_COPY_TEXT).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).elementType(PrintElement.TYPE_CELL);
			printRowOriginalCopy.add(textFieldOriginalCopy.build());
		}
		section.createEmptyRow(true);
	}

	/**
	 * Builds two first-page-only tables. The first puts seller and customer names and addresses
	 * side by side in 67-character columns. The second puts the company bank name and account
	 * number on the left, and on the right the payer's lines when the payer differs from the
	 * ordering customer. orderRowIndex walks those payer lines across the bank rows, the account
	 * row and any extra rows, so each payer line is printed once.
	 */
	private void createSellerRecipient(PrintSection section) throws Exception
	{
		// The seller is a transient Customer filled from company data, so the same address
		// formatter serves both parties. setTaxPayer(1) makes its third line show the NIP.
		Customer seller = new Customer();
		seller.prepareNew();
		seller.setFullName(mCompany.getCompanyFullName());
		seller.setNip(mCompany.getNip());
		seller.setTaxPayer(1);
		seller.setPostalCode(mCompany.getPostalCode());
		seller.setCity(mCompany.getCity());
		seller.setStreet(mCompany.getStreet());
		seller.setLocumNumber(mCompany.getLocumNumber());

		Customer customerOrder = mDocument.getCustomer();
		// The payer is looked up separately by payer id and may be null.
		Customer payer = Customer.find(mDocument.getPayerId());
		// False whenever either customer is missing; otherwise the two customer ids are compared
		// by value.
		boolean isSamePayersAndCustomers = customerOrder != null && payer != null && customerOrder.getCustomerId().compareTo(payer.getCustomerId()) == 0;

		List<String> listSellerAdressRows = new ArrayList<String>();
		List<String> listPayerAdressRows = new ArrayList<String>();
		List<String> listOrderAdressRows = new ArrayList<String>();
		String textOrderAdressField = RECIPIENT_PAYER_TEXT;
		// If payer and ordering customer match, the right column is titled RECIPIENT_PAYER_TEXT
		// and shows that customer. Otherwise, if a payer exists, it is titled RECIPIENT_TEXT and
		// shows the ordering customer. The payer's name and address then go into
		// listOrderAdressRows, printed later under RECIPIENT_PAYER_TEXT beside the bank data.
		Customer payerF = customerOrder;
		if (isSamePayersAndCustomers == true)
		{
			payerF = payer;
		}
		else if (payer != null)
		{
			// Only a distinct payer fills listOrderAdressRows: its name wrapped to 67 characters,
			// then its three address lines. An empty list later hides the right-hand payer heading
			// and lines.
			textToRows(listOrderAdressRows, payer.getFullName(), 67, 0);
			createCustomerAdressColumn(listOrderAdressRows, payer);
			textOrderAdressField = RECIPIENT_TEXT;
		}

		// Names are wrapped to 67 characters, the width of each text column, before the header row
		// is built.
		textToRows(listSellerAdressRows, seller.getFullName(), 67, 0);
		textToRows(listPayerAdressRows, payerF.getFullName(), 67, 0);

		PrintRow printRow = section.createRow();
		printRow.setPrintOnlyOnFirstPage(true);
		PrintTable.Builder printTableB = new PrintTable.Builder(printRow);
		// The 48/2/48 split matches the character layout: a 67-wide left text, a 2-wide gap, and a
		// right text starting at x 69, which is 67 + 2.
		printTableB.headerRows(1).columnsCount(3).columsWidths(new float[]
		{ 48f, 2f, 48f }).keepTogether(true);
		PrintTable printTableSellerOrder = printTableB.build();
		printRow.add(printTableSellerOrder);

		PrintRow printRowSellerOrder = printTableSellerOrder.createRow(section);

		TextField.Builder textFieldB = new TextField.Builder(printRowSellerOrder);
		textFieldB.value(SELLER_TEXT).widthChar(67).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC)
				.elementType(PrintElement.TYPE_COLUMN_HEADER);
		printRowSellerOrder.add(textFieldB.build());

		addTableColum(printRowSellerOrder, EMPTY_STRING, 2, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

		textFieldB = new TextField.Builder(printRowSellerOrder);
		textFieldB.value(textOrderAdressField).widthChar(67).xPosChar(69).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC)
				.elementType(PrintElement.TYPE_COLUMN_HEADER);
		printRowSellerOrder.add(textFieldB.build());

		// Names and addresses go through createPrintColumns in separate passes so they can carry
		// different font options. The lists are cleared and reused between the passes.
		int fontOptions = 1;
		createPrintColumns(section, printTableSellerOrder, listSellerAdressRows, listPayerAdressRows, 67, fontOptions);

		listSellerAdressRows.clear();
		listPayerAdressRows.clear();

		// Each address call appends exactly three lines, so both columns get the same number of
		// address rows even when fields are missing.
		createCustomerAdressColumn(listSellerAdressRows, seller);
		createCustomerAdressColumn(listPayerAdressRows, payerF);

		fontOptions = 0;
		createPrintColumns(section, printTableSellerOrder, listSellerAdressRows, listPayerAdressRows, 67, fontOptions);

		section.createEmptyRow();

		// Second panel: 12/36/2/48 percent columns. The first two hold the bank label and value,
		// and the last holds the payer lines.
		printRow = section.createRow();
		printRow.setPrintOnlyOnFirstPage(true);
		PrintTable.Builder ptOrd = new PrintTable.Builder(printRow);
		ptOrd.headerRows(1).columnsCount(4).columsWidths(new float[]
		{ 12f, 36f, 2f, 48f }).keepTogether(true);
		PrintTable printTableOrder = ptOrd.build();
		printRow.add(printTableOrder);

		PrintRow printRowOrder = printTableOrder.createRow(section);

		// First row: colored blank cells on the left, and on the right the payer heading or an
		// empty cell when there is no separate payer.
		addTableColum(printRowOrder, EMPTY_STRING, 18, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
		addTableColum(printRowOrder, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
		addTableColum(printRowOrder, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

		if (listOrderAdressRows.size() > 0)
		{
			TextField.Builder atArds = new TextField.Builder(printRowOrder);
			atArds.value(RECIPIENT_PAYER_TEXT).widthChar(67).xPosChar(69).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC)
					.elementType(PrintElement.TYPE_COLUMN_HEADER);
			printRowOrder.add(atArds.build());
		}
		else
		{
			TextField.Builder atArds = new TextField.Builder(printRowOrder);
			atArds.value(EMPTY_STRING).elementType(PrintElement.TYPE_CELL);
			printRowOrder.add(atArds.build());
		}

		printRowOrder = printTableOrder.createRow(section);

		addTableColum(printRowOrder, EMPTY_STRING, 18, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
		addTableColum(printRowOrder, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
		addTableColum(printRowOrder, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

		int orderRowIndex = 0;
		if (listOrderAdressRows.size() > 0)
		{
			TextField.Builder tf = new TextField.Builder(printRowOrder);

			tf.value(listOrderAdressRows.get(orderRowIndex)).widthChar(67).xPosChar(69).elementType(PrintElement.TYPE_CELL_COLOR);
			printRowOrder.add(tf.build());

			orderRowIndex++;
		}
		else
		{
			TextField.Builder tf = new TextField.Builder(printRowOrder);
			tf.value(EMPTY_STRING).elementType(PrintElement.TYPE_CELL);
			printRowOrder.add(tf.build());
		}

		printRowOrder = printTableOrder.createRow(section);

		// payerWidth is the length of the label plus a space; with BANK_TEXT that is 6, so the
		// bank name wraps to 67 - 6 = 61 characters.
		mStringBuilder.setLength(0);
		mStringBuilder.append(BANK_TEXT);
		mStringBuilder.append(SPACE_STRING);
		int payerWidth = mStringBuilder.length();

		TextField.Builder tfBank = new TextField.Builder(printRowOrder);
		tfBank.value(mStringBuilder.toString()).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC).elementType(PrintElement.TYPE_CELL_COLOR);
		printRowOrder.add(tfBank.build());

		List<String> bankParams = new ArrayList<String>();
		// The first wrapped piece sits on the label row. Later pieces get their own rows, placed
		// at x payerWidth so they align under it.
		textToRows(bankParams, mCompany.getBankName(), 67 - payerWidth, 0);
		if (bankParams.size() > 0)
		{
			tfBank = new TextField.Builder(printRowOrder);
			tfBank.value(bankParams.get(0)).widthChar(67 - payerWidth).elementType(PrintElement.TYPE_CELL_COLOR);
			printRowOrder.add(tfBank.build());
		}
		else
			addTableColum(printRowOrder, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);

		addTableColum(printRowOrder, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

		// The bank label row carries the next payer line, if any remains.
		if (listOrderAdressRows.size() > orderRowIndex)
		{
			TextField.Builder tf = new TextField.Builder(printRowOrder);
			tf.value(listOrderAdressRows.get(orderRowIndex)).widthChar(67).xPosChar(69).elementType(PrintElement.TYPE_CELL_COLOR);
			printRowOrder.add(tf.build());
			orderRowIndex++;
		}
		else
		{
			TextField.Builder tf = new TextField.Builder(printRowOrder);
			tf.value(EMPTY_STRING).elementType(PrintElement.TYPE_CELL);
			printRowOrder.add(tf.build());
		}

		// Starts at 1 because piece 0 was printed on the label row. Each extra bank line also
		// consumes one payer line while any remain.
		for (int i = 1; i < bankParams.size(); i++)
		{
			printRowOrder = printTableOrder.createRow(section);

			addTableColum(printRowOrder, EMPTY_STRING, 12, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);

			tfBank = new TextField.Builder(printRowOrder);
			tfBank.value(bankParams.get(i)).widthChar(67 - payerWidth).xPosChar(payerWidth).elementType(PrintElement.TYPE_CELL_COLOR);
			printRowOrder.add(tfBank.build());

			addTableColum(printRowOrder, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

			if (listOrderAdressRows.size() > orderRowIndex)
			{
				TextField.Builder tf = new TextField.Builder(printRowOrder);
				tf.value(listOrderAdressRows.get(orderRowIndex)).widthChar(67).xPosChar(69);
				// Only payer lines with an index below 3 get the colored cell type; later lines in
				// this loop are added without an element type.
				if (orderRowIndex < 3)
					tf.elementType(PrintElement.TYPE_CELL_COLOR);
				printRowOrder.add(tf.build());
				orderRowIndex++;
			}
			else
			{
				// When payer lines run out, the filler cell is colored if at least one payer line
				// was printed, and plain if none was.
				if (orderRowIndex > 0)
					addTableColum(printRowOrder, EMPTY_STRING, 48, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
				else
					addTableColum(printRowOrder, EMPTY_STRING, 48, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
			}
		}

		printRowOrder = printTableOrder.createRow(section);

		// The account label plus a space is 10 characters, so the account number field gets 67 -
		// 10 = 57 characters.
		mStringBuilder.setLength(0);
		mStringBuilder.append(BANK_ACCOUNT_TEXT);
		mStringBuilder.append(SPACE_STRING);
		int addressWidth = mStringBuilder.length();

		TextField.Builder tfAccount = new TextField.Builder(printRowOrder);
		tfAccount.value(mStringBuilder.toString()).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC).elementType(PrintElement.TYPE_CELL_COLOR);
		printRowOrder.add(tfAccount.build());

		tfAccount = new TextField.Builder(printRowOrder);
		tfAccount.value(mCompany.getAccountNumber()).widthChar(67 - addressWidth).elementType(PrintElement.TYPE_CELL_COLOR);
		printRowOrder.add(tfAccount.build());

		addTableColum(printRowOrder, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

		// The account row also takes the next remaining payer line.
		if (listOrderAdressRows.size() > orderRowIndex)
		{
			TextField.Builder tf = new TextField.Builder(printRowOrder);
			tf.value(listOrderAdressRows.get(orderRowIndex)).widthChar(67).xPosChar(69).elementType(PrintElement.TYPE_CELL_COLOR);
			printRowOrder.add(tf.build());
			orderRowIndex++;
		}
		else
		{
			TextField.Builder tf = new TextField.Builder(printRowOrder);
			tf.value(EMPTY_STRING).elementType(PrintElement.TYPE_CELL);
			printRowOrder.add(tf.build());
		}

		while (orderRowIndex < listOrderAdressRows.size())
		{
			printRowOrder = printTableOrder.createRow(section);

			addTableColum(printRowOrder, EMPTY_STRING, 12, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);

			addTableColum(printRowOrder, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);

			addTableColum(printRowOrder, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

			TextField.Builder tf = new TextField.Builder(printRowOrder);
			tf.value(listOrderAdressRows.get(orderRowIndex)).widthChar(67).xPosChar(69).elementType(PrintElement.TYPE_CELL_COLOR);
			printRowOrder.add(tf.build());

			orderRowIndex++;
		}

		section.createEmptyRow(true);
	}

	/**
	 * Adds a fresh table holding a dashed rule, three header lines and a closing rule, and returns
	 * it so callers can append rows to the same table. The character widths here must match
	 * createDetailRow: 30 for the name with discount columns and 49 without, plus 14 for a code
	 * column.
	 */
	private PrintTable createDetailsTableHeader(PrintSection section, boolean setFixedRow, boolean isDepositTable) throws Exception
	{
		final int headerRowsTxtCount = 5;
		final int headerRowsCount = 3;
		int noOfColumns = 11;
		// The discount option adds the undiscounted price and discount columns and shrinks the
		// name column from 49 to 30 characters.
		boolean addDiscountColumns = mPrintOptions.isPrintDiscount();
		final int productNameWidthDef = 49;
		String detailProductNameFiltered;
		int productNameWidth = addDiscountColumns ? 30 : productNameWidthDef;
		String[] detailRowindex = splitRows(DETAIL_ROWINDEX_TEXT, LF_STRING, headerRowsCount);

		String detailProductName = DETAIL_PRODUCT_NAME_TEXT;
		if (isPrintDeposit && isDepositTable)
			detailProductName = DETAIL_DEPOSIT_NAME_TEXT;
		String[] detailProductNameStrings = splitRows(detailProductName, LF_STRING, headerRowsCount);
		String[] detailCNCodeStrings = splitRows(DETAIL_CN_CODE_TEXT, LF_STRING, headerRowsCount);
		String[] detailPKWIUStrings = splitRows(DETAIL_PKWIU_TEXT, LF_STRING, headerRowsCount);
		String[] detailQuantityStrings = splitRows(DETAIL_QUANTITY_TEXT, LF_STRING, headerRowsCount);
		String[] detailMeasureUnitStrings = splitRows(DETAIL_MEASURE_UNIT_TEXT, LF_STRING, headerRowsCount);
		String[] detailNetPriceStrings = splitRows(DETAIL_NET_PRICE_TEXT, LF_STRING, headerRowsCount);
		String[] detailNetDiscountPriceStrings = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, LF_STRING, headerRowsCount);
		String[] detailGrossPriceStrings = splitRows(DETAIL_GROSS_PRICE_TEXT, LF_STRING, headerRowsCount);
		String[] detailGrossPriceDiscountStrings = splitRows(DETAIL_GROSS_PRICE_DISCOUNT_TEXT, LF_STRING, headerRowsCount);
		String[] detailDiscountStrings = splitRows(DETAIL_DISCOUNT_TEXT, LF_STRING, headerRowsCount);
		String[] detailWorthNetStrings = splitRows(DETAIL_WORTH_NET_TEXT, LF_STRING, headerRowsCount);
		String[] detailTaxValueStrings = splitRows(DETAIL_TAX_VALUE_TEXT, LF_STRING, headerRowsCount);
		String[] detailWorthTaxStrings = splitRows(DETAIL_WORTH_TAX_TEXT, LF_STRING, headerRowsCount);
		String[] detailWorthGrossStrings = splitRows(DETAIL_WORTH_GROSS_TEXT, LF_STRING, headerRowsCount);
		float[] detailsTableColsWidth;
		// Four layouts, each summing to 100 percent. In every layout the columns before net worth
		// add up to 74, so the summary table's 74/8/2.5/7.5/8 columns line up under net worth,
		// rate, tax and gross worth. CN and PKWiU share one column; CN wins when both are enabled.
		if (addDiscountColumns && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()))
		{
			detailsTableColsWidth = new float[]
			{ 3f, 25f, 11.5f, 6.5f, 5.5f, 8.5f, 5.5f, 8.5f, 8f, 2.5f, 7.5f, 8f };
			noOfColumns = 12;
		}
		else if (addDiscountColumns && !mPrintOptions.isPrintCNCode() && !mPrintOptions.isPrintPKWiU())
		{
			// This layout leaves noOfColumns at its initial 11: number, name, quantity, unit,
			// price, discount, unit price, net, rate, tax, gross.
			detailsTableColsWidth = new float[]
			{ 3f, 36.5f, 6.5f, 5.5f, 8.5f, 5.5f, 8.5f, 8f, 2.5f, 7.5f, 8f };
		}
		else if (!addDiscountColumns && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()))
		{
			detailsTableColsWidth = new float[]
			{ 3f, 39f, 11.5f, 6.5f, 5.5f, 8.5f, 8f, 2.5f, 7.5f, 8f };
			noOfColumns = 10;
		}
		else
		{
			detailsTableColsWidth = new float[]
			{ 3f, 50.5f, 6.5f, 5.5f, 8.5f, 8f, 2.5f, 7.5f, 8f };
			noOfColumns = 9;
		}

		PrintRow printRow = section.createRow();
		PrintTable.Builder printTableB = new PrintTable.Builder(printRow);
		// headerRowsTxt is 5 because the text block is three label lines plus the two dashed rules
		// added below.
		printTableB.headerRows(headerRowsCount).headerRowsTxt(headerRowsTxtCount).columnsCount(noOfColumns).columsWidths(detailsTableColsWidth).skipFirstHeader(setFixedRow);
		PrintTable printTableDocumentDetailsHeader = printTableB.build();
		printRow.add(printTableDocumentDetailsHeader);

		PrintRow printRowDocumentDetailsHeader = printTableDocumentDetailsHeader.createRow(section);
		HorizontalLine.Builder hlB = new HorizontalLine.Builder(printRowDocumentDetailsHeader);
		hlB.value("-").widthChar(-1);
		printRowDocumentDetailsHeader.add(hlB.build());

		// Each label was split on line feeds into header lines indexed 0 to 2 in this loop. For
		// example, DETAIL_NET_PRICE_TEXT spreads over all three lines, while DETAIL_QUANTITY_TEXT
		// fills only the first.
		for (int i = 0; i < headerRowsCount; i++)
		{
			printRowDocumentDetailsHeader = printTableDocumentDetailsHeader.createRow(section);

			addTableColum(printRowDocumentDetailsHeader, detailRowindex[i], 3, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_COLUMN_HEADER);

			detailProductNameFiltered = detailProductNameStrings[i];
			// In the name column the second header line is replaced by the index label when an
			// index mode is chosen. Detail rows likewise put the index as the second name line.
			if (i == 1)
				switch (mPrintOptions.getIndexPrintMode())
				{
					case KPrintCatalogueIndex:
						detailProductNameFiltered = CATALOG_INDEX_TEXT;
						break;
					case KPrintTradeIndex:
						detailProductNameFiltered = TRADE_INDEX_TEXT;
						break;
					default:
						break;
				}

			addTableColum(printRowDocumentDetailsHeader, detailProductNameFiltered, productNameWidth, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			if (mPrintOptions.isPrintCNCode())
				addTableColum(printRowDocumentDetailsHeader, detailCNCodeStrings[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			else if (mPrintOptions.isPrintPKWiU())
				addTableColum(printRowDocumentDetailsHeader, detailPKWIUStrings[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			addTableColum(printRowDocumentDetailsHeader, detailQuantityStrings[i], 9, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			addTableColum(printRowDocumentDetailsHeader, detailMeasureUnitStrings[i], 7, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			if (addDiscountColumns)
			{
				// The undiscounted price label follows the price form: net labels for KNetto,
				// gross labels otherwise. The same choice picks the discounted unit price label
				// below.
				addTableColum(printRowDocumentDetailsHeader, mPriceForm == PriceForm.KNetto ? detailNetPriceStrings[i] : detailGrossPriceStrings[i], 11, PrintElement.ALIGN_CENTER,
						"|", PrintElement.TYPE_COLUMN_HEADER);

				addTableColum(printRowDocumentDetailsHeader, detailDiscountStrings[i], 6, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			}

			addTableColum(printRowDocumentDetailsHeader, mPriceForm == PriceForm.KNetto ? detailNetDiscountPriceStrings[i] : detailGrossPriceDiscountStrings[i], 10,
					PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			addTableColum(printRowDocumentDetailsHeader, detailWorthNetStrings[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			addTableColum(printRowDocumentDetailsHeader, detailTaxValueStrings[i], 2, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			addTableColum(printRowDocumentDetailsHeader, detailWorthTaxStrings[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			addTableColum(printRowDocumentDetailsHeader, detailWorthGrossStrings[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
		}

		printRowDocumentDetailsHeader = printTableDocumentDetailsHeader.createRow(section);
		hlB = new HorizontalLine.Builder(printRowDocumentDetailsHeader);
		hlB.value("-").widthChar(-1);
		printRowDocumentDetailsHeader.add(hlB.build());

		return printTableDocumentDetailsHeader;
	}

	/**
	 * The header is built inside the body section, and rows are appended to that same table. The
	 * list is copied first, so excludeDeposit changes only the copy when deposit printing is on.
	 */
	private void createDetailsTableRows(PrintSection section) throws Exception
	{
		List<DocumentDetail> documentDetailsList = new ArrayList<DocumentDetail>(mDocument.getDocumentDetailsList());
		PrintTable printTableDocumentDetailsHeader = createDetailsTableHeader(section, true, false);
		if (isPrintDeposit)
			excludeDeposit(documentDetailsList);
		for (DocumentDetail documentDetail : documentDetailsList)
			createDetailRow(section, printTableDocumentDetailsHeader, documentDetail);

		PrintRow printRowDocumentDetailsHeader = printTableDocumentDetailsHeader.createRow(section);
		HorizontalLine.Builder hlB = new HorizontalLine.Builder(printRowDocumentDetailsHeader);
		hlB.value("-").widthChar(-1);
		printRowDocumentDetailsHeader.add(hlB.build());
	}

	/**
	 * Same as createDetailsTableRows, but the copy is narrowed by getOnlyDeposit and the header
	 * uses the deposit name label.
	 */
	private void createDepositTableRows(PrintSection section) throws Exception
	{
		List<DocumentDetail> documentDetailsList = new ArrayList<DocumentDetail>(mDocument.getDocumentDetailsList());
		PrintTable printTableDocumentDetailsHeader = createDetailsTableHeader(section, true, true);
		getOnlyDeposit(documentDetailsList);

		for (DocumentDetail documentDetail : documentDetailsList)
			createDetailRow(section, printTableDocumentDetailsHeader, documentDetail);

		PrintRow printRowDocumentDetailsHeader = printTableDocumentDetailsHeader.createRow(section);
		HorizontalLine.Builder hlB = new HorizontalLine.Builder(printRowDocumentDetailsHeader);
		hlB.value("-").widthChar(-1);
		printRowDocumentDetailsHeader.add(hlB.build());
	}

	private void createDetailRow(PrintSection section, PrintTable printTableDocumentDetailsHeader, DocumentDetail documentDetail) throws Exception
	{
		final int productNameWidthDef = 49;
		// Must match the width chosen in createDetailsTableHeader for the same discount option, or
		// wrapped text would not fit its column.
		int productNameWidth = mPrintOptions.isPrintDiscount() ? 30 : productNameWidthDef;
		Product product = documentDetail.getProductWarehouse().getProduct();
		PrintRow printRowDocumentDetails = printTableDocumentDetailsHeader.createRow(section);

		addTableColum(printRowDocumentDetails, documentDetail.getDocumentPos().intValue(), 3, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL_CHECKED);

		mStringBuilder.setLength(0);
		mStringBuilder.append(product.getFullNameWithParameterCheck());
		if (mPrintOptions.isPrintProductName2() && product.getName2() != null)
		{
			mStringBuilder.append(SPACE_STRING);
			mStringBuilder.append(product.getName2());
		}
		String detailProductNameString = mStringBuilder.toString();

		List<String> detailProductNameParams = new ArrayList<String>();
		// File-style output keeps the name as one entry; otherwise it is wrapped into
		// productNameWidth-character lines, each becoming its own row.
		if (mPdfFilePrinter)
			detailProductNameParams.add(detailProductNameString);
		else
			textToRows(detailProductNameParams, detailProductNameString, productNameWidth, 0);

		String indexString = null;
		switch (mPrintOptions.getIndexPrintMode())
		{
			case KPrintCatalogueIndex:
				indexString = product.getCatalogIndex();
				break;
			case KPrintTradeIndex:
				indexString = product.getTradeIndex();
				break;
			default:
				break;
		}

		// For character printers a long index is cut to the column width. A 40-character index
		// with discount columns on keeps its first 30 characters; file output keeps it whole.
		if (indexString != null && indexString.length() > 0)
			if (indexString.length() > productNameWidth && !mPdfFilePrinter)
				detailProductNameParams.add(substring(indexString, 0, productNameWidth));
			else
				detailProductNameParams.add(indexString);

		if (mPrintOptions.isPrintDetailRemarks())
		{
			String uwagi = documentDetail.getRemarks();
			if (uwagi != null && uwagi.length() > 0)
				if (mPdfFilePrinter)
					detailProductNameParams.add(uwagi);
				else
					textToRows(detailProductNameParams, uwagi, productNameWidth, 0);
		}

		addTableColum(printRowDocumentDetails, detailProductNameParams.get(0), productNameWidth, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		if (mPrintOptions.isPrintCNCode())
			addTableColum(printRowDocumentDetails, product.getCN_Code(), 14, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
		else if (mPrintOptions.isPrintPKWiU())
			addTableColum(printRowDocumentDetails, product.getPKWIU(), 14, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		// The quantity is divided by the conversion rate with DECIMAL128 precision, rounded to
		// decimalPlaces, given a comma decimal separator and stripped of trailing zeros. For
		// example, quantity 12 with rate 4 prints as 3.
		addTableColum(printRowDocumentDetails, Conversion.trimTrailingZeros(DocumentMath.roundToText(documentDetail.getQuantity().divide(documentDetail.getConversionRate(), MathContext.DECIMAL128), decimalPlaces).replace('.', ',')), 9, PrintElement.ALIGN_RIGHT, SPACE_STRING,
				PrintElement.TYPE_CELL_CHECKED);

		// The unit name comes from the detail's unit id, not from the product.
		MeasureUnit measureUnit = MeasureUnit.find(documentDetail.getUnitId());

		addTableColum(printRowDocumentDetails, measureUnit.getName(), 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		if (mPrintOptions.isPrintDiscount())
		{
			addTableColum(printRowDocumentDetails, ValueFormatter.getStringValue(mPriceForm == PriceForm.KNetto ? documentDetail.getNetPrice() : documentDetail.getGrossPrice(), "C"), 11, PrintElement.ALIGN_RIGHT,
					SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

			// A missing total discount prints as zero rather than an empty cell.
			BigDecimal discount = documentDetail.getDiscountTotal();
			if (discount == null)
				discount = BigDecimal.ZERO;
			addTableColum(printRowDocumentDetails, ValueFormatter.getStringValue(discount, "C"), 6, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
		}

		addTableColum(printRowDocumentDetails, ValueFormatter.getStringValue(mPriceForm == PriceForm.KNetto ? documentDetail.getNetPriceAllDiscounts() : documentDetail.getGrossPriceAllDiscounts(), "C"), 10,
				PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		addTableColum(printRowDocumentDetails, ValueFormatter.getStringValue(documentDetail.getWorthNetAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		addTableColum(printRowDocumentDetails, documentDetail.getTaxCode(), 2, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		// The tax amount is derived as gross minus net worth after all discounts, rounded to 2
		// places. For example, 123.00 gross and 100.00 net give 23.00.
		addTableColum(printRowDocumentDetails, ValueFormatter.getStringValue(DocumentMath.roundToBigDecimal(documentDetail.getWorthGrossAllDiscounts().subtract(documentDetail.getWorthNetAllDiscounts(), MathContext.DECIMAL128), 2), "C"), 10,
				PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		addTableColum(printRowDocumentDetails, ValueFormatter.getStringValue(documentDetail.getWorthGrossAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);

		// Continuation rows start at index 1. Each is marked as an extra row and padded with empty
		// cells in the same widths as the header's columns.
		if (detailProductNameParams.size() > 1)
		{
			PrintRow printRowDocumentDetailsExtDesc;
			for (int i = 1; i < detailProductNameParams.size(); i++)
			{
				printRowDocumentDetailsExtDesc = printTableDocumentDetailsHeader.createRow(section);
				printRowDocumentDetailsExtDesc.setExtraRow(true);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, detailProductNameParams.get(i), productNameWidth, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				// The code column is padded only when CN or PKWiU printing is on, matching the
				// header's column count.
				if (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())
					addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 14, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 9, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 7, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				if (mPrintOptions.isPrintDiscount())
				{
					addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
					addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 6, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				}
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(printRowDocumentDetailsExtDesc, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
			}
		}
	}

	/**
	 * One sum row whose widths line up with the last four detail columns. Only the total for the
	 * current price form is filled; the other stays null. In the deposit table it shows the
	 * deposit totals, and in the main table with deposit printing on it shows document totals
	 * minus deposit totals. For example, gross 150 with deposits 30 gives 120 here and 30 under
	 * the deposit table.
	 */
	private void createDetailsTableSummary(PrintSection section, boolean isDepositTable) throws Exception
	{
		final int noOfColumns = 5;
		float[] detailsTableColsWidth = new float[]
		{ 74f, 8f, 2.5f, 7.5f, 8f };

		final int headerRowsCount = 1;

		PrintRow printRow = section.createRow();
		PrintTable.Builder printTableB = new PrintTable.Builder(printRow);
		printTableB.summaryRows(headerRowsCount).columnsCount(noOfColumns).columsWidths(detailsTableColsWidth);
		PrintTable printTableOrderDetailSummary = printTableB.build();
		printRow.add(printTableOrderDetailSummary);

		BigDecimal worthNet = null;
		BigDecimal worthGross = null;

		if (mPriceForm == PriceForm.KNetto)
			worthNet = mDocument.getWorthNet();
		if (mPriceForm == PriceForm.KBrutto)
			worthGross = mDocument.getWorthGross();
		if (isPrintDeposit && isDepositTable)
		{
			if (mPriceForm == PriceForm.KNetto)
				worthNet = mDocument.getWorthNetDeposit();
			if (mPriceForm == PriceForm.KBrutto)
				worthGross = mDocument.getWorthGrossDeposit();
		}
		else if (isPrintDeposit)
		{
			if (mPriceForm == PriceForm.KNetto)
				worthNet = worthNet.subtract(mDocument.getWorthNetDeposit());
			if (mPriceForm == PriceForm.KBrutto)
				worthGross = worthGross.subtract(mDocument.getWorthGrossDeposit());
		}

		PrintRow printRowDocumentDetailsSummary = printTableOrderDetailSummary.createRow(section);

		// The label spans the 97 characters before the net worth column and is right-aligned so it
		// sits next to the first amount.
		addTableColum(printRowDocumentDetailsSummary, SUM_WORTH_TEXT, 97, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);
		addTableColum(printRowDocumentDetailsSummary, ValueFormatter.getStringValue(worthNet, "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
		// Rate and tax cells stay empty; the sum row carries only net and gross.
		addTableColum(printRowDocumentDetailsSummary, null, 2, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
		addTableColum(printRowDocumentDetailsSummary, null, 10, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
		addTableColum(printRowDocumentDetailsSummary, ValueFormatter.getStringValue(worthGross, "C"), 11, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);

		printRowDocumentDetailsSummary = printTableOrderDetailSummary.createRow(section);
		HorizontalLine.Builder hlB = new HorizontalLine.Builder(printRowDocumentDetailsSummary);
		hlB.value("-").widthChar(-1);
		printRowDocumentDetailsSummary.add(hlB.build());
	}

	/**
	 * Tax breakdown on the right side: a blank 57 percent column, then rate, net, tax and gross.
	 * Dashed rules 61 characters wide start at x 75, just past the blank column. There is one row
	 * per DocumentTax in the document's order, then the overall total.
	 */
	private void createTaxTable(PrintSection section) throws Exception
	{
		List<DocumentTax> documentTaxList = mDocument.getDocumentTaxList();

		String[] taxValueStrings = splitRows(TAX_TABLE_TAX_VALUE_TEXT, LF_STRING, 2);
		String[] worthNetStrings = splitRows(TAX_TABLE_WORTH_NET_TEXT, LF_STRING, 2);
		String[] worthTaxStrings = splitRows(TAX_TABLE_WORTH_TAX_TEXT, LF_STRING, 2);
		String[] worthGrossStrings = splitRows(TAX_TABLE_WORTH_GROSS_TEXT, LF_STRING, 2);

		section.createEmptyRow();
		PrintRow printRow = section.createRow();
		PrintTable.Builder printTableB = new PrintTable.Builder(printRow);
		printTableB.headerRows(2).headerRowsTxt(4).columnsCount(5).columsWidths(new float[]
		{ 57f, 10f, 12f, 11f, 12f }).keepTogether(true).summaryRows(1);
		PrintTable printTableTaxTable = printTableB.build();
		printRow.add(printTableTaxTable);

		PrintRow printRowTaxTable = printTableTaxTable.createRow(section);

		HorizontalLine.Builder hlB = new HorizontalLine.Builder(printRowTaxTable);
		hlB.value("-").widthChar(61).xPosChar(75);
		printRowTaxTable.add(hlB.build());

		// Two header lines, matching the two-line split of each label above.
		for (int i = 0; i < 2; i++)
		{
			printRowTaxTable = printTableTaxTable.createRow(section);

			addTableColum(printRowTaxTable, null, 75, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
			addTableColum(printRowTaxTable, taxValueStrings[i], 12, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_COLUMN_HEADER);
			addTableColum(printRowTaxTable, worthNetStrings[i], 15, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			addTableColum(printRowTaxTable, worthTaxStrings[i], 15, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			addTableColum(printRowTaxTable, worthGrossStrings[i], 16, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

		}

		printRowTaxTable = printTableTaxTable.createRow(section);

		hlB = new HorizontalLine.Builder(printRowTaxTable);
		hlB.value("-").widthChar(61).xPosChar(75);
		printRowTaxTable.add(hlB.build());

		for (DocumentTax documentTax : documentTaxList)
			createTaxRow(section, printTableTaxTable, documentTax);

		createTaxTableSummary(section, printTableTaxTable);

		printRowTaxTable = printTableTaxTable.createRow(section);

		hlB = new HorizontalLine.Builder(printRowTaxTable);
		hlB.value("-").widthChar(61).xPosChar(75);
		printRowTaxTable.add(hlB.build());
	}

	/**
	 * One line per tax rate, using the document's stored per-rate net, tax and gross amounts.
	 */
	private void createTaxRow(PrintSection section, PrintTable printTableTaxTable, DocumentTax documentTax) throws Exception
	{
		PrintRow printRowTaxTable = printTableTaxTable.createRow(section);

		addTableColum(printRowTaxTable, null, 75, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL);
		addTableColum(printRowTaxTable, documentTax.getTaxCode(), 12, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL_CHECKED);
		addTableColum(printRowTaxTable, ValueFormatter.getStringValue(documentTax.getWorthNet(), "C"), 15, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
		addTableColum(printRowTaxTable, ValueFormatter.getStringValue(documentTax.getWorthTax(), "C"), 15, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
		addTableColum(printRowTaxTable, ValueFormatter.getStringValue(documentTax.getWorthGross(), "C"), 16, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_CELL_CHECKED);
	}

	/**
	 * The total tax is the document's gross minus net, rounded to 2 places, not the sum of the
	 * rate rows. For example, gross 246.00 and net 200.00 give 46.00.
	 */
	private void createTaxTableSummary(PrintSection section, PrintTable printTableTaxTable) throws Exception
	{
		BigDecimal worthTaxDocumet = mDocument.getWorthGross();
		worthTaxDocumet = worthTaxDocumet.subtract(mDocument.getWorthNet(), MathContext.DECIMAL128);
		worthTaxDocumet = DocumentMath.roundToBigDecimal(worthTaxDocumet, 2);

		PrintRow printRowTaxTable = printTableTaxTable.createRow(section);

		addTableColum(printRowTaxTable, null, 75, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL);
		addTableColum(printRowTaxTable, TOTAL_TEXT, 12, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);
		addTableColum(printRowTaxTable, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 15, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
		addTableColum(printRowTaxTable, ValueFormatter.getStringValue(worthTaxDocumet, "C"), 15, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
		addTableColum(printRowTaxTable, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 16, PrintElement.ALIGN_RIGHT, SPACE_STRING, PrintElement.TYPE_COLUMN_SUMMARY);
	}

	/**
	 * Prints the gross total as the amount due, the same total in words, and then either a
	 * paid-by-cash note or the remaining amount, or nothing.
	 */
	private void createToPay(PrintSection section) throws Exception
	{
		PrintRow printRowToPay = section.createRow();
		printRowToPay.addFontOption(PrintElement.BOLD);
		printRowToPay.addFontOption(PrintElement.UNDERLINE);
		printRowToPay.addFontOption(PrintElement.DOUBLE_WIDE);

		TextField.Builder tf = new TextField.Builder(printRowToPay);
		mStringBuilder.setLength(0);
		mStringBuilder.append(TO_PAY_TEXT);
		mStringBuilder.append(SPACE_STRING);
		tf.value(mStringBuilder.toString()).elementType(PrintElement.TYPE_COLUMN_HEADER);
		printRowToPay.add(tf.build());

		tf = new TextField.Builder(printRowToPay);
		tf.value(ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"));
		printRowToPay.add(tf.build());

		tf = new TextField.Builder(printRowToPay);
		mStringBuilder.setLength(0);
		mStringBuilder.append(SPACE_STRING);
		mStringBuilder.append("zł");
		tf.value(mStringBuilder.toString()).elementType(PrintElement.TYPE_COLUMN_HEADER);
		printRowToPay.add(tf.build());

		printRowToPay = section.createRow();
		printRowToPay.addFontOption(PrintElement.ITALIC);

		AmountToWords amtwrds = new AmountToWords();
		// The gross total is passed as a double, so the words come from a binary floating value,
		// not the exact BigDecimal.
		String amountToWords = amtwrds.ToWords(mDocument.getWorthGross().doubleValue(), false);

		tf = new TextField.Builder(printRowToPay);
		mStringBuilder.setLength(0);
		mStringBuilder.append(IN_WORDS_TEXT);
		mStringBuilder.append(SPACE_STRING);
		tf.value(mStringBuilder.toString()).elementType(PrintElement.TYPE_COLUMN_HEADER);
		printRowToPay.add(tf.build());

		tf = new TextField.Builder(printRowToPay);
		tf.value(amountToWords).elementType(PrintElement.TYPE_COLUMN_HEADER);
		printRowToPay.add(tf.build());

		// && binds tighter than ||, so no remaining line is printed when the paid flag is
		// non-zero, when payments are zero or less, or when payments equal the gross total. The
		// cash note then appears only for paid flag 1, cash payment and a zero payment term.
		// Otherwise the remainder is gross minus payments, rounded to 2 places: gross 500 with
		// payments 200 leaves 300.00.
		String valueString = null;
		BigDecimal value = null;
		if (mDocument.getPaid() != null && mDocument.getPaid().intValue() != 0 || mDocument.getWorthPayments().compareTo(BigDecimal.ZERO) <= 0
				|| mDocument.getWorthGross().compareTo(mDocument.getWorthPayments()) == 0)
		{
			if (mDocument.getPaid() != null && mDocument.getPaid() == 1 && mDocument.isPaidByCash() && mDocument.getPaymentTerm().intValue() == 0)
				valueString = PAID_BY_CASH_TEXT;
		}
		else
		{
			mStringBuilder.setLength(0);
			mStringBuilder.append(LEFT_TO_PAY_TEXT);
			mStringBuilder.append(SPACE_STRING);

			valueString = mStringBuilder.toString();

			value = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthPayments(), MathContext.DECIMAL128), 2);
		}

		if (valueString != null)
		{
			printRowToPay = section.createRow();
			TextField.Builder tfPay = new TextField.Builder(printRowToPay);
			// The font option is 1 only when an amount follows the label; the cash note alone uses
			// 0.
			tfPay.value(valueString).addFontOption(value == null ? 0 : 1);
			printRowToPay.add(tfPay.build());
			if (value != null)
			{
				NumericField.Builder nf = new NumericField.Builder(printRowToPay);
				nf.value(value, 2);
				printRowToPay.add(nf.build());
			}
		}
	}

	/**
	 * Three-column signature block where only the right column holds content. Two blank rows leave
	 * room for a signature. Then come the user's name, the dotted line and the two-line caption.
	 * The last argument steps 1, 46, 91, which is 45 characters apart.
	 */
	private void createSignatures(PrintSection section) throws Exception
	{
		PrintRow printRowSignatures = section.createRow();
		PrintTable.Builder printTableB = new PrintTable.Builder(printRowSignatures);
		printTableB.columnsCount(3).columsWidths(new float[]
		{ 33f, 34f, 33f }).keepTogether(true);
		PrintTable printTableSignatures = printTableB.build();
		printRowSignatures.add(printTableSignatures);

		// two blank rows above the signature line
		printTableSignatures.createRow(section);
		printTableSignatures.createRow(section);

		PrintRow printRowSignaturesDots = printTableSignatures.createRow(section);
		addTableColum(printRowSignaturesDots, EMPTY_STRING, 43, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 1);
		addTableColum(printRowSignaturesDots, EMPTY_STRING, 43, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 46);
		addTableColum(printRowSignaturesDots, ApplicationContext.getInstance().getApplicationInfo().getUserNameText(), 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL,
				91);

		PrintRow printRowSignaturesDescriptions = printTableSignatures.createRow(section);
		addTableColum(printRowSignaturesDescriptions, EMPTY_STRING, 43, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 1);
		addTableColum(printRowSignaturesDescriptions, EMPTY_STRING, 43, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 46);
		addTableColum(printRowSignaturesDescriptions, SIGNATURE_DOTS_STRING, 43, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91);

		printRowSignaturesDescriptions = printTableSignatures.createRow(section);
		printRowSignaturesDescriptions.addFontOption(PrintElement.ITALIC);
		addTableColum(printRowSignaturesDescriptions, SPACE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
		addTableColum(printRowSignaturesDescriptions, SPACE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
		addTableColum(printRowSignaturesDescriptions, RECIPIENT_SIGNATURE_TEXT1, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

		printRowSignaturesDescriptions = printTableSignatures.createRow(section);
		printRowSignaturesDescriptions.addFontOption(PrintElement.ITALIC);
		addTableColum(printRowSignaturesDescriptions, SPACE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
		addTableColum(printRowSignaturesDescriptions, SPACE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
		addTableColum(printRowSignaturesDescriptions, RECIPIENT_SIGNATURE_TEXT2, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
	}

	/**
	 * Printed only when the option is on and the remarks are non-empty. Carriage returns are
	 * removed and the text is split on line feeds, one row per line, so "a\r\nb" prints as rows
	 * "a" and "b".
	 */
	private void createDocumentRemarks(PrintSection section) throws Exception
	{
		if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && mDocument.getRemarks().length() > 0)
		{
			String[] remarks = mDocument.getRemarks().replace(CR_STRING, EMPTY_STRING).split(LF_STRING);
			PrintRow printRow;
			for (String remark : remarks)
			{
				printRow = section.createRow();
				TextField.Builder tf = new TextField.Builder(printRow);
				tf.value(remark);
				printRow.add(tf.build());
			}
		}
	}

	/**
	 * Pairs two lists line by line into two-column rows shown only on the first page. The shorter
	 * list is padded with null values, so both columns end on the same row. The right text starts
	 * at textWidthFirstCol + 2, which is 69 for the 67 used here.
	 */
	private void createPrintColumns(PrintSection printSection, PrintTable printTable, List<String> firstRowData, List<String> secondRowData, int textWidthFirstCol, int fontOptions)
			throws Exception
	{
		String columnTextFirst;
		String columnTextSecond;
		PrintRow printRow;
		int rowNumber = Math.max(firstRowData.size(), secondRowData.size());
		for (int i = 0; i < rowNumber; i++)
		{
			columnTextFirst = firstRowData.size() > i ? firstRowData.get(i) : null;
			columnTextSecond = secondRowData.size() > i ? secondRowData.get(i) : null;

			printRow = printTable.createRow(printSection);
			printRow.setPrintOnlyOnFirstPage(true);

			TextField.Builder tfLeft = new TextField.Builder(printRow);
			tfLeft.value(columnTextFirst).widthChar(textWidthFirstCol).fontOptions(fontOptions).elementType(PrintElement.TYPE_CELL_COLOR);
			printRow.add(tfLeft.build());

			addTableColum(printRow, EMPTY_STRING, 2, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

			TextField.Builder tfRight = new TextField.Builder(printRow);
			tfRight.value(columnTextSecond).widthChar(textWidthFirstCol).xPosChar(textWidthFirstCol + 2).fontOptions(fontOptions).elementType(PrintElement.TYPE_CELL_COLOR);
			printRow.add(tfRight.build());
		}
	}

	/**
	 * Appends exactly three lines: street and locum number, postal code and city, then the tax id
	 * line. Missing parts are skipped without stray spaces. Street "Long" with locum "5" gives
	 * "Long 5", a city alone gives just the city, and nothing at all gives an empty line.
	 */
	private void createCustomerAdressColumn(List<String> params, Customer customer)
	{
		String street = customer.getStreet();
		String locumNumber = customer.getLocumNumber();
		String postalCode = customer.getPostalCode();
		String city = customer.getCity();

		mStringBuilder.setLength(0);

		if (street != null)
		{
			mStringBuilder.append(street);
			mStringBuilder.append(locumNumber != null ? SPACE_STRING : EMPTY_STRING);
		}

		if (locumNumber != null)
			mStringBuilder.append(locumNumber);

		if (mStringBuilder.length() > 0)
			params.add(mStringBuilder.toString());
		else
			params.add(EMPTY_STRING);

		mStringBuilder.setLength(0);
		if (postalCode != null)
		{
			mStringBuilder.append(postalCode);
			mStringBuilder.append(city == null ? EMPTY_STRING : SPACE_STRING);
		}

		if (city != null)
			mStringBuilder.append(city);

		if (mStringBuilder.length() > 0)
			params.add(mStringBuilder.toString());

		else
			params.add(EMPTY_STRING);

		String taxId;
		String txt;
		// Tax payer 1 shows the NIP and any other value the PESEL. The label is printed even when
		// the chosen id is null.
		if (customer.getTaxPayer() == 1)
		{
			txt = NIP_TEXT + SPACE_STRING;
			taxId = customer.getNip();
		}
		else
		{
			txt = PESEL_TEXT + SPACE_STRING;
			taxId = customer.getPesel();
		}

		mStringBuilder.setLength(0);
		mStringBuilder.append(txt);
		mStringBuilder.append(EMPTY_STRING);
		if (taxId != null)
			mStringBuilder.append(taxId);
		params.add(mStringBuilder.toString());
	}
}
