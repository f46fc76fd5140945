/*
 * Builds a text print of one trade document, an invoice or, when built as a receipt, a receipt, on
 * a layout about 59 characters wide. create loads the document into mDocument and mPriceForm, then
 * adds the sections one after another: a page header with company, dates, number, parties, payment
 * and bank data; a table header; one three-row block per line item; and summary sections with
 * totals, the tax breakdown, the amount due, remarks, signatures and the company footer. The price
 * form decides in several places whether the net or the gross price and total are shown. The
 * column widths used in the table header, the item rows and the summary rows must stay in step.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ValueFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager;
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress;
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit;
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.document.DocumentTax;
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeBL;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.entity.sku.PriceForm;
import pl.zallatia.android.wapromobile.printing.AmountToWords;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsTradeDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
import pl.zallatia.android.wapromobile.printing.printbuilder.NumericField;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;

/**
 * Holds the loaded document and its price form between init and the create* helpers, so each
 * helper reads shared state instead of taking the document as a parameter.
 */
public class TradeDocumentPrint59sign extends PrintBase {

	/**
	 * Set only in init. Every section builder reads it, so create must call init before any of
	 * them.
	 */
	private DocumentTradeBL mDocument;
	/**
	 * Resolved from the document's price form code in init. Being KNetto or not chooses the net or
	 * gross price column in the header, the item rows and the summary.
	 */
	private PriceForm mPriceForm;
	private final PrintOptionsTradeDoc mPrintOptions;

	/**
	 * Not final, unlike its neighbours, so the constructor can swap in the receipt wording. The
	 * same holds for the two signature texts below.
	 */
	private String INOVICE_NUMBER_TEXT = "Faktura nr";
	private final String CONFIRMATION_TITLE = "Potwierdzenie transakcji nr";
	private String RECIPIENT_SIGNATURE_TEXT2 = "do odbioru faktury";
	private String SELLER_SIGNATURE_TEXT = "faktur\u0119 wystawi\u0142";

	private static final String ISSUE_PLACE_TEXT = "Miejsce wystawienia:";
	private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
	private static final String SELL_DATE_TEXT = "Data dostawy/wykonania us\u0142ugi:";
	private static final String RECIPIENT_SIGNATURE_TEXT1 = "podpis osoby upowa\u017cnionej";
	private static final String RECEIPT_DATE_TEXT = "data odbioru";
	private static final String ORIGINAL_COPY_TEXT = "ORYGINA\u0141 / KOPIA";

	private static final String DETAIL_ROWINDEX_TEXT = "Lp";
	private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub us\u0142ugi";
	private static final String DETAIL_MEASURE_UNIT_TEXT = "J.m.";
	private static final String DETAIL_NET_PRICE_TEXT = "C.netto b.R\\N)";
	private static final String DETAIL_DISCOUNT_TEXT = "R\\N";
	private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "C.netto";
	private static final String DETAIL_GROSS_PRICE_DISCOUNT_TEXT = "Cena jedn.\nbrutto\n(z\u0142)";
	private static final String DETAIL_GROSS_PRICE_TEXT = "Cena brutto\nbez rabatu\n(z\u0142)";
	private static final String DETAIL_QUANTITY_TEXT = "Ilo\u015b\u0107";

	private static final String DETAIL_WORTH_NET_TEXT = "W.netto";
	private static final String DETAIL_WORTH_GROSS_TEXT = "W.brutto";

	private static final String DETAIL_CN_TEXT = "CN";
	private static final String DETAIL_PKWIU_TEXT = "PKWiU";

	private static final String DETAIL_TAX_VALUE_TEXT = "PTU";
	private static final String DETAIL_WORTH_TAX_TEXT = "Podatek";

	private static final String SELLER_TEXT = "Sprzedawca";
	private static final String RECIPIENT_PAYER_TEXT = "Nabywca/p\u0142atnik";
	private static final String RECIPIENT_TEXT = "Odbiorca";
	private static final String PAYMENT_FORM_TEXT = "Spos\u00f3b zap\u0142aty:";
	private static final String PAYMENT_TERM_TEXT = "Termin: %d dni up\u0142ywa";
	private static final String BANK_TEXT = "Bank";
	private static final String BANK_ACCOUNT_TEXT = "Nr konta:";
	private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
	private static final String WAREHOUSE_DOCUMENTS_TEXT = "Wydano wg dokument\u00f3w";

	private static final String NIP_TEXT = "NIP:";
	private static final String PESEL_TEXT = "PESEL:";
	private static final String BDO_NUMBER_TEXT = "NUMBER BDO: ";

	private static final String TOTAL_TEXT = "OG\u00d3\u0141EM:";
	private static final String SUM_WORTH_TEXT = "RAZEM:";
	private static final String IN_WORDS_TEXT = "S\u0142ownie:";
	private static final String TO_PAY_TEXT = "DO ZAP\u0141ATY:";
	private static final String LEFT_TO_PAY_TEXT = "POZOSTA\u0141O DO ZAP\u0141ATY:";
	private static final String PAID_BY_CASH_TEXT = "ZAP\u0141ACONO GOT\u00d3WK\u0104";
	private static final String NULL_TAX_TEXT = "XX";

	private static final String CATALOG_INDEX_TEXT = "\\Indeks kat.";
	private static final String TRADE_INDEX_TEXT = "\\Indeks han.";

	/**
	 * init must come first because every create* step reads mDocument and mPriceForm. The seven
	 * section steps then add their sections in this order, and the summary parts rely on following
	 * the body.
	 */
	@Override
	public void create(Integer documentId) throws Exception {
		init(documentId);
		setFontDensity(PrintElement.CPI17);
		createPageHeader();
		createPrintHeader();
		createPrintBody();
		createPrintFooter();
		createPrintFooter1();
		createPrintFooter2();
		createPrintFooter3();
	}

	/**
	 * Casts the options to PrintOptionsTradeDoc, so passing any other PrintOptionsBase subtype
	 * throws ClassCastException. With isReceipt true, the title and both signature captions use
	 * the receipt wording. This works because create reads those fields later.
	 */
	public TradeDocumentPrint59sign(PrintOptionsBase aPrintOptions, boolean isReceipt) {
		super(aPrintOptions);

		if (isReceipt) {
			INOVICE_NUMBER_TEXT = "Paragon nr";
			SELLER_SIGNATURE_TEXT = "paragon wystawi\u0142";
			RECIPIENT_SIGNATURE_TEXT2 = "do odbioru paragonu";
		}

		mPrintOptions = (PrintOptionsTradeDoc) aPrintOptions;
	}

	/**
	 * Stores the id in the inherited mDocumentId, loads the document in the trade-document context
	 * and checks that it is non-null. It then sets print metadata from the document number and
	 * customer name, so the document's customer must be present.
	 */
	private void init(Integer documentId) throws Exception {
		mDocumentId = documentId;
		mDocument = (DocumentTradeBL) Document.find(mDocumentId.intValue(), DocumentContextType.TradeDocument);
		Validate.notNull(mDocument);
		setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());
		mPriceForm = PriceForm.getPriceForm(mDocument.getPriceForm());
	}

	private void createPageHeader() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PAGE_HEADER);
		addSection(ps);

		// Company header first, then issue place and dates, then the title, then seller, recipient
		// and payer. Each helper appends rows to the same page-header section.
		createCompanyPageHeader(ps, PrintElement.CPI20, false);
		createIssuePlaceDate(ps);
		createInvoiceNumber(ps);
		createSellerRecipient(ps);
	}

	private void createPrintHeader() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PRINT_HEADER);
		// The table header is kept together and set to CPI17 like the body and the totals, so the
		// column character widths line up.
		ps.setKeepTogether(true);
		ps.setFontDensity(PrintElement.CPI17);
		addSection(ps);
		createDetailsTableHeader(ps);
	}

	private void createPrintBody() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PRINT_BODY);
		// The item rows get their own section, and this flag is set on it. The table header lives
		// in the separate PRINT_HEADER section created just before.
		ps.setPrintHeaderOnNewPage(true);
		ps.setFontDensity(PrintElement.CPI17);
		addSection(ps);
		createDetailsTableRows(ps);
	}

	private void createPrintFooter() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		ps.setKeepTogether(true);
		ps.setFontDensity(PrintElement.CPI17);
		addSection(ps);
		createDetailsTableSummary(ps);
	}

	/**
	 * The tax table is a separate summary section, not kept together, unlike the totals row above
	 * it.
	 */
	private void createPrintFooter1() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		ps.setFontDensity(PrintElement.CPI17);
		addSection(ps);
		createTaxTable(ps);
	}

	private void createPrintFooter2() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		addSection(ps);
		createToPay(ps);
		createDocumentRemarks(ps);
		createSignatures(ps);
	}

	/**
	 * Company footer followed by two calls that each add empty lines, giving trailing blank space
	 * at the end of the print.
	 */
	private void createPrintFooter3() throws Exception {
		PrintSection ps = new PrintSection(this, PrintSection.PRINT_SUMMARY);
		addSection(ps);
		createCompanyPrintFooter(ps, PrintElement.CPI20, false);
		addTwoEmptyLineToEnd(ps);
		addTwoEmptyLineToEnd(ps);

	}

	/**
	 * Right-aligns three label/value rows (issue place, issue date, sell date) so the labels take
	 * col2 characters and the values col1. The two always add up to 59.
	 */
	private void createIssuePlaceDate(PrintSection ps) throws Exception {
		PrintRow row;

		String issuePlace = mDocument.getIssuePlace() == null ? "" : mDocument.getIssuePlace();
		List<String> issuePlacesRow = new ArrayList<String>();

		// value column fits the issue place, between 12 and 28 characters wide
		int col1 = issuePlace.length() + 2;
		if (col1 > 28) {
			textToRows(issuePlacesRow, issuePlace, 28, 0);
			col1 = 28;
		} else {
			issuePlacesRow.add(issuePlace);
			if (col1 < 12)
				col1 = 12;
		}
		// Shared by all three rows below, so the issue place decides the label width of the date
		// rows too.
		int col2 = 59 - col1;

		// A missing or empty issue place skips its row entirely, but the date rows still use the
		// minimum width of 12.
		if (issuePlace.length() > 0) {
			row = ps.createRow();
			row.addFontOption(PrintElement.BOLD);

			TextField.Builder tfBuilder = new TextField.Builder(row);
			tfBuilder
					.value(ISSUE_PLACE_TEXT)
					.widthChar(col2)
					.alignText(PrintElement.ALIGN_RIGHT);
			row.add(tfBuilder.build());

			TextField.Builder text = new TextField.Builder(row);

			// The first wrapped piece sits beside the label in col1 width. Any further pieces get
			// their own rows, right-aligned over the full 59 characters.
			int wys = col1;
			for (int i = 0; i < issuePlacesRow.size(); i++) {
				if (i > 0) {
					row = ps.createRow();
					wys = 59;
				}
				text.value(issuePlacesRow.get(i))
						.widthChar(wys)
						.alignText(PrintElement.ALIGN_RIGHT);
				row.add(text.build());
			}
		}

		row = ps.createRow();
		row.addFontOption(PrintElement.BOLD);

		TextField.Builder tfBuilder = new TextField.Builder(row);
		tfBuilder
				.value(ISSUE_DATE_TEXT)
				.widthChar(col2)
				.alignText(PrintElement.ALIGN_RIGHT);
		row.add(tfBuilder.build());

		DateTimeField.Builder dtBuilder = new DateTimeField.Builder(row);
		// A missing date still adds a field, with an empty value, so the row keeps its label and
		// layout.
		if (mDocument.getIssueDate() != null)
			dtBuilder.value(mDocument.getIssueDate());
		else
			dtBuilder.value("");
		dtBuilder.format("yyyy<date_sep>MM<date_sep>dd")
				.widthChar(col1)
				.alignText(PrintElement.ALIGN_RIGHT);
		row.add(dtBuilder.build());

		row = ps.createRow();
		row.addFontOption(PrintElement.BOLD);

		tfBuilder = new TextField.Builder(row);
		tfBuilder
				.value(SELL_DATE_TEXT)
				.widthChar(col2)
				.alignText(PrintElement.ALIGN_RIGHT);
		row.add(tfBuilder.build());

		dtBuilder = new DateTimeField.Builder(row);
		if (mDocument.getSellDate() != null)
			dtBuilder.value(mDocument.getSellDate());
		else
			dtBuilder.value("");
		dtBuilder.format("yyyy<date_sep>MM<date_sep>dd")
				.widthChar(col1)
				.alignText(PrintElement.ALIGN_RIGHT);
		row.add(dtBuilder.build());

		ps.createEmptyRow();
	}

	/**
	 * Centered bold double-wide title line, with an optional original/copy line below it, and an
	 * empty row after.
	 */
	private void createInvoiceNumber(PrintSection ps) throws Exception {
		PrintRow row = ps.createRow();
		TextField.Builder tfBuilder = new TextField.Builder(row);
		// When the KSeF print option is on and the document has not been sent to KSeF, the
		// confirmation title is printed instead of the invoice or receipt number text. The
		// document number follows in both cases.
		tfBuilder
				.value((mPrintOptions.isPrintKSeF() && !mDocument.sentToKsef() ? CONFIRMATION_TITLE : INOVICE_NUMBER_TEXT) + " " + mDocument.getNumber())
				.widthChar(-1)
				.alignText(PrintElement.ALIGN_CENTER)
				.addFontOption(PrintElement.BOLD)
				.addFontOption(PrintElement.DOUBLE_WIDE);
		row.add(tfBuilder.build());
		if (mPrintOptions.isPrintTitleOrginalOrCopyt()) {
			ps.createEmptyRow(true);
			row = ps.createRow();
			row.setFontDensity(PrintElement.CPI12);
			tfBuilder = new TextField.Builder(row);
			tfBuilder
					.value(ORIGINAL_COPY_TEXT)
					.widthChar(-1)
					.alignText(PrintElement.ALIGN_CENTER)
			;
			row.add(tfBuilder.build());
		}
		ps.createEmptyRow(true);
	}

	/**
	 * Prints the seller, the recipient and, if different, the payer. Each is a name plus an
	 * address block. Payment form, payment term, bank, account, optional delivery address and
	 * optional warehouse documents follow. Every row is marked to print only on the first page.
	 */
	private void createSellerRecipient(PrintSection ps) throws Exception {
		ps.setFontDensity(PrintElement.CPI17);

		// The seller is an in-memory Customer filled from the inherited company data so it can go
		// through createCustomerAdressColumn. setTaxPayer(1) makes that helper print the NIP
		// label, not PESEL.
		Customer fromCustomer = new Customer();
		fromCustomer.prepareNew();

		fromCustomer.setFullName(mCompany.getCompanyFullName());
		fromCustomer.setNip(mCompany.getNip());
		fromCustomer.setTaxPayer(1);
		fromCustomer.setPostalCode(mCompany.getPostalCode());
		fromCustomer.setCity(mCompany.getCity());
		fromCustomer.setStreet(mCompany.getStreet());
		fromCustomer.setLocumNumber(mCompany.getLocumNumber());
		fromCustomer.setBdoNumber(mCompany.getBdoNumber());

		Customer toCustomer = mDocument.getCustomer();
		Customer payerCustomer = Customer.find(mDocument.getPayerId());
		// Same only when both customers exist and their ids compare equal. Any other case,
		// including a missing payer, takes the else branch below.
		boolean isToCustoAndPayerCustoSame = toCustomer != null && payerCustomer != null && toCustomer.getCustomerId().compareTo(payerCustomer.getCustomerId()) == 0;

		List<String> fromCustomerRows = new ArrayList<String>();
		List<String> toCustomerRows = new ArrayList<String>();
		List<String> payerCustomerRows = new ArrayList<String>();
		String recipient_text = "";

		// When recipient and payer match, one block labelled as recipient/payer covers both.
		// Otherwise the payer's name and address are prepared now and printed after the recipient
		// block, which is then labelled only as recipient.
		if (isToCustoAndPayerCustoSame) {
			toCustomer = payerCustomer;
			recipient_text = RECIPIENT_PAYER_TEXT;
		} else {
			textToRows(payerCustomerRows, payerCustomer.getFullName(), 59, 0);
			createCustomerAdressColumn(payerCustomerRows, payerCustomer, 59);
			recipient_text = RECIPIENT_TEXT;
		}

		textToRows(fromCustomerRows, fromCustomer.getFullName(), 59, 0);
		textToRows(toCustomerRows, toCustomer.getFullName(), 59, 0);

		PrintRow row = ps.createRow();
		row.setPrintOnlyOnFirstPage(true);
		TextField.Builder tfBuilder = new TextField.Builder(row);
		tfBuilder.value(SELLER_TEXT)
				.widthChar(59)
				.addFontOption(PrintElement.BOLD)
				.addFontOption(PrintElement.UNDERLINE)
				.addFontOption(PrintElement.ITALIC);
		row.add(tfBuilder.build());

		// Name rows are printed with 1 passed as the font option argument, and address rows with
		// 0. The list is cleared in between so it can be reused for the address.
		createPrintColumns(ps, fromCustomerRows, 59, 1);
		fromCustomerRows.clear();
		createCustomerAdressColumn(fromCustomerRows, fromCustomer, 59);
		createPrintColumns(ps, fromCustomerRows, 59, 0);

		ps.createEmptyRow();

		row = ps.createRow();
		row.setPrintOnlyOnFirstPage(true);
		tfBuilder = new TextField.Builder(row);
		tfBuilder.value(recipient_text)
				.widthChar(59)
				.addFontOption(PrintElement.BOLD)
				.addFontOption(PrintElement.UNDERLINE)
				.addFontOption(PrintElement.ITALIC);

		row.add(tfBuilder.build());

		createPrintColumns(ps, toCustomerRows, 59, 1);
		toCustomerRows.clear();
		createCustomerAdressColumn(toCustomerRows, toCustomer, 59);
		createPrintColumns(ps, toCustomerRows, 59, 0);

		ps.createEmptyRow();

		//jezeli klient i platnik rozni to wyświetlenie adresu platnika
		if (payerCustomerRows.size() > 0) {
			row = ps.createRow();
			row.setPrintOnlyOnFirstPage(true);
			tfBuilder = new TextField.Builder(row);
			tfBuilder.value(RECIPIENT_PAYER_TEXT)
					.widthChar(59)
					.addFontOption(PrintElement.BOLD)
					.addFontOption(PrintElement.UNDERLINE)
					.addFontOption(PrintElement.ITALIC);

			row.add(tfBuilder.build());

			for (int i = 0; payerCustomerRows.size() > i; i++) {
				row = ps.createRow();
				row.setPrintOnlyOnFirstPage(true);
				tfBuilder = new TextField.Builder(row);
				tfBuilder.value(payerCustomerRows.get(i))
						.widthChar(59)
						.addFontOption(PrintElement.BOLD)
						.addFontOption(PrintElement.ITALIC);
				row.add(tfBuilder.build());
			}

			ps.createEmptyRow();
		}

		PaymentForm paymentForm = (PaymentForm) CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.PaymentForm, mDocument.getPaymentFormId());

		row = ps.createRow();
		row.setPrintOnlyOnFirstPage(true);

		// The label column is one character wider than its text, and the value gets the rest of
		// the 59 characters.
		int col1 = PAYMENT_FORM_TEXT.length() + 1;
		int col2 = 59 - col1;

		TextField.Builder tf = new TextField.Builder(row);
		tf.value(PAYMENT_FORM_TEXT + " ")
				.widthChar(col1)
				.addFontOption(PrintElement.BOLD)
				.addFontOption(PrintElement.ITALIC);
		row.add(tf.build());

		tf = new TextField.Builder(row);
		tf.value(paymentForm.getName())
				.widthChar(col2)
		;
		row.add(tf.build());

		row = ps.createRow();
		row.setPrintOnlyOnFirstPage(true);
		String formatTextTerm = "";
		// A term of zero or less prints no term text or due date, but the row is still created, so
		// it stays empty.
		if (mDocument.getPaymentTerm() > 0) {
			formatTextTerm = String.format(PAYMENT_TERM_TEXT, mDocument.getPaymentTerm()) + " ";

			tf = new TextField.Builder(row);
			tf.value(formatTextTerm);
			row.add(tf.build());

			DateTimeField.Builder dtf = new DateTimeField.Builder(row);
			if (mDocument.getPaymentDate() != null)
				dtf.value(mDocument.getPaymentDate());
			else
				dtf.value("");
			row.add(dtf.build());
		}


		row = ps.createRow();
		row.setPrintOnlyOnFirstPage(true);

		// Example: BANK_TEXT has 4 characters, so col1 is 5 and the bank name is wrapped into
		// 54-character rows.
		col1 = BANK_TEXT.length() + 1;
		col2 = 59 - col1;

		tf = new TextField.Builder(row);
		tf.value(BANK_TEXT + " ")
				.addFontOption(PrintElement.BOLD)
				.addFontOption(PrintElement.ITALIC);
		row.add(tf.build());

		List<String> bankRows = new ArrayList<String>();
		String bankAddress = mCompany.getBankName();
		textToRows(bankRows, bankAddress, col2, 0);

		if (bankRows.size() > 0) {
			tf = new TextField.Builder(row);
			tf.value(bankRows.get(0))
					.widthChar(col2)
			;
			row.add(tf.build());
		}

		// Continuation rows of the bank name start at xPosChar(col1), so they line up under the
		// first piece rather than under the label.
		for (int i = 1; i < bankRows.size(); i++) {
			row = ps.createRow();
			row.setPrintOnlyOnFirstPage(true);
			tf = new TextField.Builder(row);
			tf.value(bankRows.get(i))
					.widthChar(col2)
					.xPosChar(col1)
			;
			row.add(tf.build());
		}

		row = ps.createRow();
		row.setPrintOnlyOnFirstPage(true);

		col1 = BANK_ACCOUNT_TEXT.length() + 1;
		col2 = 59 - col1;

		tf = new TextField.Builder(row);
		tf.value(BANK_ACCOUNT_TEXT + " ")
				.addFontOption(PrintElement.BOLD)
				.addFontOption(PrintElement.ITALIC);
		row.add(tf.build());

		tf = new TextField.Builder(row);
		// Printed at CPI12 density inside a column width worked out in characters of the section's
		// density.
		tf.value(mCompany.getAccountNumber())
				.widthChar(col2)
				.fontDensity(PrintElement.CPI12)
		;
		row.add(tf.build());

		Integer deliveryAddressId = mDocument.getDeliveryAddressId();
		if (deliveryAddressId != null) {
			row = ps.createRow();
			row.setPrintOnlyOnFirstPage(true);

			col1 = DELIVERY_ADDRESS_TEXT.length() + 1;

			tf = new TextField.Builder(row);
			tf.value(DELIVERY_ADDRESS_TEXT + " ")
					.addFontOption(PrintElement.BOLD)
					.addFontOption(PrintElement.ITALIC);
			row.add(tf.build());

			tf = new TextField.Builder(row);
			DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryAddressId);
			// Postal code and city come first, then the street part. Example: street "Long 12"
			// with number "3" gives "Long 12/3". Street "Long" with number "3" gives "Long 3",
			// because the slash is used only when the trimmed street ends in a digit and the
			// number is non-empty.
			String toPrint = deliveryAddress.getPostalCode() + " " + deliveryAddress.getCity() + ", ";

			String street = deliveryAddress.getStreet() == null ? "" : deliveryAddress.getStreet();
			String locumNumber = deliveryAddress.getLocumNumber() == null ? "" : deliveryAddress.getLocumNumber();
			boolean lastDigitIsNumber = street.trim().matches("^.*\\d$");
			boolean locumNumberNotNull = !locumNumber.isEmpty();

			if (lastDigitIsNumber && locumNumberNotNull)
				toPrint += street.trim() + "/" + locumNumber;
			else
				toPrint += street + " " + locumNumber;

			tf.value(toPrint)
					.widthChar(70 - col1)
					.fontDensity(PrintElement.CPI12)
			;

			row.add(tf.build());
		}

		ps.createEmptyRow(true);

		// Optional block: a heading, a dashed line across the full width, then the warehouse
		// documents description wrapped at 59 characters.
		if (mPrintOptions.isPrintWarehouseDocument()) {
			row = ps.createRow();
			row.setPrintOnlyOnFirstPage(true);

			tf = new TextField.Builder(row);
			tf
					.value(WAREHOUSE_DOCUMENTS_TEXT)
					.addFontOption(PrintElement.BOLD)
					.addFontOption(PrintElement.ITALIC);
			row.add(tf.build());

			row = ps.createRow();
			row.setPrintOnlyOnFirstPage(true);

			HorizontalLine.Builder hLineBuilder = new HorizontalLine.Builder(row);
			hLineBuilder
					.value("-")
					.widthChar(-1);
			row.add(hLineBuilder.build());

			List<String> warehouse = new ArrayList<String>();
			textToRows(warehouse, mDocument.getWarehouseDocumentsDescription(), 59, 0);

			for (String warehouseItem : warehouse) {
				row = ps.createRow();
				row.setPrintOnlyOnFirstPage(true);

				tf = new TextField.Builder(row);
				tf
						.value(warehouseItem)
						.addFontOption(PrintElement.NORMAL);
				row.add(tf.build());
			}
		}

	}

	/**
	 * Column headings between two full-width dashed lines, spread over three rows that match the
	 * three rows of each item block in createDetailRow. Row one is 3 + 40 + 14, row two 9 + 8 + 13
	 * + 8, row three 11 + 13 + 5 + 12 + 13.
	 */
	private void createDetailsTableHeader(PrintSection ps) throws Exception {
		PrintRow row = ps.createRow();
		HorizontalLine.Builder hLineBuilder = new HorizontalLine.Builder(row);
		hLineBuilder
				.value("-")
				.widthChar(-1);
		row.add(hLineBuilder.build());

		// Only element [0] of each split is used below, so only the part before the first newline
		// of a heading is printed.
		String[] rowindex = splitRows(DETAIL_ROWINDEX_TEXT, "\n", 3);
		String[] productName = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 3);
		String[] PKWiU = splitRows(DETAIL_PKWIU_TEXT, "\n", 3);
		String[] CN = splitRows(DETAIL_CN_TEXT, "\n", 3);
		String[] detailNetPrice = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 3);
		String[] detailGrossPrice = splitRows(DETAIL_GROSS_PRICE_TEXT, "\n", 3);
		String[] discount = splitRows(DETAIL_DISCOUNT_TEXT, "\n", 3);
		String[] detailNetPriceAnyDiscount = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", 3);
		String[] detailGrossPriceAnyDiscount = splitRows(DETAIL_GROSS_PRICE_DISCOUNT_TEXT, "\n", 3);
		String[] detailQuantity = splitRows(DETAIL_QUANTITY_TEXT, "\n", 3);
		String[] detailMeasureUnit = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 3);
		String[] worthNet = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 3);
		String[] taxCode = splitRows(DETAIL_TAX_VALUE_TEXT, "\n", 3);
		String[] taxWorth = splitRows(DETAIL_WORTH_TAX_TEXT, "\n", 3);
		String[] grossWorth = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 3);

		row = ps.createRow();
		addTableColum(row, rowindex[0], 3, PrintElement.ALIGN_LEFT);

		String nameDetailsRow = productName[0];
		// The name heading gets a suffix naming the extra index line that createDetailRow adds
		// under each product name in the same mode.
		switch (mPrintOptions.getIndexPrintMode()) {
			case KPrintCatalogueIndex:
				nameDetailsRow += CATALOG_INDEX_TEXT;
				break;
			case KPrintTradeIndex:
				nameDetailsRow += TRADE_INDEX_TEXT;
				break;
			default:
				break;

		}

		addTableColum(row, nameDetailsRow, 40, PrintElement.ALIGN_CENTER, "|");

		// PKWiU wins when both codes are enabled. This else-if must match the one in
		// createDetailRow or the column will not line up.
		if (mPrintOptions.isPrintPKWiU())
			addTableColum(row, PKWiU[0], 14, PrintElement.ALIGN_CENTER, "|");
		else if (mPrintOptions.isPrintCNCode())
			addTableColum(row, CN[0], 14, PrintElement.ALIGN_CENTER, "|");

		row = ps.createRow();

		addTableColum(row, detailQuantity[0], 9, PrintElement.ALIGN_CENTER);
		addTableColum(row, detailMeasureUnit[0], 8, PrintElement.ALIGN_CENTER, "|");

		// The undiscounted price and discount headings appear only with the discount option, like
		// the matching values in createDetailRow.
		if (mPrintOptions.isPrintDiscount()) {
			if (mPriceForm == PriceForm.KNetto)
				addTableColum(row, detailNetPrice[0], 13, PrintElement.ALIGN_CENTER, "|");
			else
				addTableColum(row, detailGrossPrice[0], 13, PrintElement.ALIGN_CENTER, "|");

			addTableColum(row, discount[0], 8, PrintElement.ALIGN_CENTER, "|");
		}

		row = ps.createRow();

		if (mPriceForm == PriceForm.KNetto)
			addTableColum(row, detailNetPriceAnyDiscount[0], 11, PrintElement.ALIGN_CENTER, null);
		else
			addTableColum(row, detailGrossPriceAnyDiscount[0], 11, PrintElement.ALIGN_CENTER, null);

		addTableColum(row, worthNet[0], 13, PrintElement.ALIGN_CENTER, "|");
		addTableColum(row, taxCode[0], 5, PrintElement.ALIGN_CENTER, "|");
		addTableColum(row, taxWorth[0], 12, PrintElement.ALIGN_CENTER, "|");
		addTableColum(row, grossWorth[0], 13, PrintElement.ALIGN_CENTER, "|");

		row = ps.createRow();
		hLineBuilder = new HorizontalLine.Builder(row);
		hLineBuilder
				.value("-")
				.widthChar(-1);
		row.add(hLineBuilder.build());
	}

	/**
	 * One block per document detail in list order, closed by a dashed line after the last item.
	 */
	private void createDetailsTableRows(PrintSection ps) throws Exception {
		for (DocumentDetail readDetail : mDocument.getDocumentDetailsList()) {
			DocumentDetail detail = readDetail;
			createDetailRow(ps, detail);
		}

		PrintRow row = ps.createRow();
		HorizontalLine.Builder hLineBuilder = new HorizontalLine.Builder(row);
		hLineBuilder
				.value("-")
				.widthChar(-1);
		row.add(hLineBuilder.build());
	}

	/**
	 * Builds one item block. Row one holds the position, the first name line and an optional code.
	 * Extra name, index and remark lines get their own rows under the name column. Row two holds
	 * quantity, unit and optionally the price before discount and the discount. Row three holds
	 * the final price, the net value, the tax code, the tax amount and the gross value.
	 */
	private void createDetailRow(PrintSection ps, DocumentDetail detail) throws Exception {
		// Read on every call, so the quantity decimal places parameter is fetched again for each
		// item.
		Integer quantyDecPlace = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

		// These widths must match the headings in createDetailsTableHeader. The row-three price
		// column uses the literal 11 instead of a named width.
		int col1 = 3;
		int col2 = 40;
		int col3 = 14;
		int col4 = 9;
		int col5 = 8;
		int col6 = 13;
		int col7 = 8;
		int col8 = 5;
		int col9 = 12;
		int col10 = 13;

		Product product = detail.getProductWarehouse().getProduct();

		PrintRow row = ps.createRow();

		addTableColum(row, detail.getDocumentPos().intValue(), col1, PrintElement.ALIGN_RIGHT, "");

		String nameDetailsRow = product.getFullNameWithParameterCheck();

		// The second name is appended only when the option is on and a second name exists, and it
		// is wrapped together with the main name.
		if (mPrintOptions.isPrintProductName2() && product.getName2() != null)
			nameDetailsRow += " " + product.getName2();

		List<String> nameDetailsRows = new ArrayList<String>();
		textToRows(nameDetailsRows, nameDetailsRow, col2, 0);


		// In index modes the index goes on its own line, cut to the 40-character name column,
		// after the wrapped name lines.
		switch (mPrintOptions.getIndexPrintMode()) {
			case KPrintCatalogueIndex:
				nameDetailsRows.add(substring(product.getCatalogIndex(), 0, col2));
				break;
			case KPrintTradeIndex:
				nameDetailsRows.add(substring(product.getTradeIndex(), 0, col2));
				break;
		}

		if (mPrintOptions.isPrintDetailRemarks()) {
			String remarks = detail.getRemarks();
			if (remarks != null) {
				// Windows and Unix line breaks in item remarks become spaces, so the remark is
				// wrapped only by width.
				String remarksWithoutLN = remarks.replace("\r\n", " ").replace("\n", " ");
				textToRows(nameDetailsRows, remarksWithoutLN, col2, 0);
			}
		}

		// Assumes textToRows produced at least one name line. Any further lines are printed after
		// the code column's row.
		addTableColum(row, nameDetailsRows.get(0), col2, PrintElement.ALIGN_LEFT, " ");

		if (mPrintOptions.isPrintPKWiU())
			addTableColum(row, product.getPKWIU(), col3, PrintElement.ALIGN_RIGHT, " ");
		else if (mPrintOptions.isPrintCNCode())
			addTableColum(row, product.getCN_Code(), col3, PrintElement.ALIGN_RIGHT, " ");

		if (nameDetailsRows.size() > 1) {
			for (int i = 1; i < nameDetailsRows.size(); i++) {
				row = ps.createRow();
				addTableColum(row, "", col1, PrintElement.ALIGN_RIGHT);
				addTableColum(row, nameDetailsRows.get(i), col2, PrintElement.ALIGN_LEFT, " ");
			}
		}

		row = ps.createRow();

		// Quantity is converted back to the document unit by dividing by the conversion rate at
		// DECIMAL128 precision. Example: 24 base units at rate 12 gives 2, formatted with the
		// quantity decimal places parameter.
		String quantityAllDiscounts = DocumentMath.roundToText(detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128), quantyDecPlace.intValue());
		addTableColum(row, Conversion.trimTrailingZeros(quantityAllDiscounts), col4, PrintElement.ALIGN_RIGHT);
		addTableColum(row, MeasureUnit.find(detail.getUnitId()).getName(), col5, PrintElement.ALIGN_LEFT, " ");

		if (mPrintOptions.isPrintDiscount()) {
			BigDecimal price = mPriceForm == PriceForm.KNetto ? detail.getNetPrice() : detail.getGrossPrice();
			addTableColum(row, ValueFormatter.getStringValue(price, "C"), col6, PrintElement.ALIGN_RIGHT, " ");
			BigDecimal discountTotal = detail.getDiscountTotal();
			// A missing discount is shown as zero instead of passing null to the formatter.
			if (discountTotal == null) discountTotal = BigDecimal.ZERO;
			addTableColum(row, ValueFormatter.getStringValue(discountTotal, "C"), col7, PrintElement.ALIGN_RIGHT, " ");
		}

		row = ps.createRow();

		if (mPriceForm == PriceForm.KNetto) {
			addTableColum(row, ValueFormatter.getStringValue(detail.getNetPriceAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, null);
		} else {
			addTableColum(row, ValueFormatter.getStringValue(detail.getGrossPriceAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, null);
		}

		addTableColum(row, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, detail.getTaxCode(), col8, PrintElement.ALIGN_RIGHT, " ");
		// Tax is the gross value minus the net value, rounded to 2 places. Example: 123.00 gross
		// and 100.00 net show 23.00.
		addTableColum(row, ValueFormatter.getStringValue(DocumentMath.roundToBigDecimal(detail.getWorthGrossAllDiscounts().subtract(detail.getWorthNetAllDiscounts(), MathContext.DECIMAL128), 2), "C"), col9, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), col10, PrintElement.ALIGN_RIGHT, " ");
	}

	/**
	 * One totals row placed under row three of the item blocks. Only the net total or the gross
	 * total gets a value, chosen by the price form. The other stays null, and the tax columns are
	 * left blank.
	 */
	private void createDetailsTableSummary(PrintSection ps) throws Exception {
		PrintRow row = ps.createRow();

		BigDecimal summaryWorthNet = null;
		BigDecimal summaryWorthGross = null;

		if (mPriceForm == PriceForm.KNetto) {
			summaryWorthNet = mDocument.getWorthNet();
		}
		if (mPriceForm == PriceForm.KBrutto) {
			summaryWorthGross = mDocument.getWorthGross();
		}
		addTableColum(row, SUM_WORTH_TEXT, 11, PrintElement.ALIGN_RIGHT, "");
		addTableColum(row, ValueFormatter.getStringValue(summaryWorthNet, "C"), 13, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, null, 2, 5, PrintElement.ALIGN_RIGHT, " ");

		addTableColum(row, null, 2, 12, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, ValueFormatter.getStringValue(summaryWorthGross, "C"), 13, PrintElement.ALIGN_RIGHT, " ");
	}

	/**
	 * One row per tax rate entry, then the document-wide totals row, then a closing dashed line.
	 */
	private void createTaxTable(PrintSection ps) throws Exception {
		for (DocumentTax readTax : mDocument.getDocumentTaxList()) {
			DocumentTax tax = readTax;
			createTaxRow(ps, tax);
		}

		createTaxTableSummary(ps);

		PrintRow row = ps.createRow();
		HorizontalLine.Builder hLineBuilder = new HorizontalLine.Builder(row);
		hLineBuilder
				.value("-")
				.widthChar(-1);
		row.add(hLineBuilder.build());
	}

	/**
	 * The first 11-character column is left empty, so the values sit under the net, tax code, tax
	 * and gross columns of the item rows.
	 */
	private void createTaxRow(PrintSection ps, DocumentTax tax) throws Exception {
		PrintRow row = ps.createRow();
		addTableColum(row, null, 11, PrintElement.ALIGN_RIGHT, "");
		addTableColum(row, ValueFormatter.getStringValue(tax.getWorthNet(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, tax.getTaxCode(), 5, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, ValueFormatter.getStringValue(tax.getWorthTax(), "C"), 12, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, ValueFormatter.getStringValue(tax.getWorthGross(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
	}

	private void createTaxTableSummary(PrintSection ps) throws Exception {
		// The total tax is taken from the document gross minus net, rounded to 2 places, not
		// summed from the tax rows above.
		BigDecimal wortTax = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthNet(), MathContext.DECIMAL128), 2);

		PrintRow row = ps.createRow();
		addTableColum(row, TOTAL_TEXT, 11, PrintElement.ALIGN_RIGHT, "");
		addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, NULL_TAX_TEXT, 5, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, ValueFormatter.getStringValue(wortTax, "C"), 12, PrintElement.ALIGN_RIGHT, " ");
		addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
	}

	/**
	 * Prints the gross total as the amount due, then the same amount in words wrapped beside the
	 * label. After that comes either the amount still left to pay or a paid-in-cash note.
	 */
	private void createToPay(PrintSection ps) throws Exception {
		PrintRow row = ps.createRow();
		row.addFontOption(PrintElement.BOLD);
		row.addFontOption(PrintElement.UNDERLINE);
		row.addFontOption(PrintElement.DOUBLE_WIDE);
		TextField.Builder tfBuilder = new TextField.Builder(row);
		tfBuilder
				.value(TO_PAY_TEXT + " ");
		row.add(tfBuilder.build());
		tfBuilder = new TextField.Builder(row);
		tfBuilder
				.value(ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"));
		row.add(tfBuilder.build());
		tfBuilder = new TextField.Builder(row);
		tfBuilder
				.value(" zł");
		row.add(tfBuilder.build());
		row = ps.createRow();
		row.addFontOption(PrintElement.ITALIC);
		// The words come from the gross total converted to double.
		String textInWords = new AmountToWords().ToWords(mDocument.getWorthGross().doubleValue(), false);

		tfBuilder = new TextField.Builder(row);
		tfBuilder
				.value(IN_WORDS_TEXT + " ");
		row.add(tfBuilder.build());
		List<String> wordsRows = new ArrayList<String>();
		// The first words row follows the label on the same row. Later rows start a new italic row
		// each.
		int col = 57 - IN_WORDS_TEXT.length();
		textToRows(wordsRows, textInWords, col, 0);
		boolean first = true;
		for (String wordsRow : wordsRows) {
			if (!first) {
				row = ps.createRow();
				row.addFontOption(PrintElement.ITALIC);
			} else {
				first = false;
			}
			tfBuilder = new TextField.Builder(row);
			tfBuilder
					.value(wordsRow);
			row.add(tfBuilder.build());
		}

		BigDecimal pozostajeDox = null;
		String pozostajeDoText = null;

		// Left to pay is shown when the document is not marked paid (null or 0), some payments
		// exist and they differ from the gross total. Example: gross 500.00 with payments 200.00
		// prints 300.00. A document marked paid (1), paid by cash, with zero payment term gets
		// only the cash note, with no amount.
		if ((mDocument.getPaid() == null || mDocument.getPaid() == 0) && mDocument.getWorthPayments().compareTo(BigDecimal.ZERO) > 0 && mDocument.getWorthGross().compareTo(mDocument.getWorthPayments()) != 0) {
			pozostajeDox = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthPayments(), MathContext.DECIMAL128), 2);
			pozostajeDoText = LEFT_TO_PAY_TEXT + " ";
		} else if (mDocument.getPaid() != null && mDocument.getPaid() == 1 && mDocument.isPaidByCash() && mDocument.getPaymentTerm() == 0) {
			pozostajeDoText = PAID_BY_CASH_TEXT;
		}

		if (pozostajeDoText != null) {
			row = ps.createRow();

			TextField.Builder tf = new TextField.Builder(row);
			tf.value(pozostajeDoText)
					.addFontOption(pozostajeDox == null ? 0 : 1);

			row.add(tf.build());

			if (pozostajeDox != null) {
				NumericField.Builder numBuild = new NumericField.Builder(row);
				numBuild.value(pozostajeDox, 2);
				row.add(numBuild.build());
			}
		}

	}

	/**
	 * Recipient signature and receipt date side by side in widths 30 and 29, which add up to 59.
	 * The issuer signature is centered across the full 59 characters below.
	 */
	private void createSignatures(PrintSection ps) throws Exception {
		ps.createEmptyRow();
		ps.createEmptyRow();

		PrintRow row = ps.createRow();
		addTableColum(row, ".........................", 30, PrintElement.ALIGN_CENTER);
		addTableColum(row, ".........................", 29, PrintElement.ALIGN_CENTER);

		row = ps.createRow();
		row.addFontOption(PrintElement.ITALIC);
		addTableColum(row, RECIPIENT_SIGNATURE_TEXT1, 30, PrintElement.ALIGN_CENTER);
		addTableColum(row, RECEIPT_DATE_TEXT, 29, PrintElement.ALIGN_CENTER);

		row = ps.createRow();
		row.addFontOption(PrintElement.ITALIC);
		// The second caption line depends on the receipt flag set in the constructor, and so does
		// the issuer caption below.
		addTableColum(row, RECIPIENT_SIGNATURE_TEXT2, 30, PrintElement.ALIGN_CENTER);
		addTableColum(row, " ", 29, PrintElement.ALIGN_CENTER);

		ps.createEmptyRow();

		ps.createEmptyRow();

		row = ps.createRow();
		addTableColum(row, ".........................", 59, PrintElement.ALIGN_CENTER);

		row = ps.createRow();
		row.addFontOption(PrintElement.ITALIC);
		addTableColum(row, SELLER_SIGNATURE_TEXT, 59, PrintElement.ALIGN_CENTER);

		ps.createEmptyRow();
	}

	/**
	 * Printed only when the option is on and remarks exist. Carriage returns are dropped and each
	 * line becomes one row, with no wrapping by width.
	 */
	private void createDocumentRemarks(PrintSection ps) throws Exception {
		if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null) {
			String remarksText = mDocument.getRemarks().replace("\r", "");
			String[] remarks = remarksText.split("\n");

			for (String remark : remarks) {
				PrintRow row = ps.createRow();
				TextField.Builder tf = new TextField.Builder(row);
				tf.value(remark);
				row.add(tf.build());
			}
		}
	}

	/**
	 * Prints each prepared line on its own first-page-only row of the given width. The last
	 * argument is passed on as the font options of every line.
	 */
	private void createPrintColumns(PrintSection ps, List<String> columnRows, int textWidth, int textDensity) throws Exception {
		if (columnRows != null) {
			for (int i = 0; i < columnRows.size(); i++) {

				PrintRow row = ps.createRow();
				row.setPrintOnlyOnFirstPage(true);
				TextField.Builder tf = new TextField.Builder(row);
				tf.value(i < columnRows.size() ? columnRows.get(i) : "")
						.widthChar(textWidth)
						.fontOptions(textDensity);
				row.add(tf.build());
			}
		}
	}

	/**
	 * Appends the street line, the postal code and city line, a tax id line and optionally a BDO
	 * line to columnRows. Missing street, number, postal code or city fields become empty strings.
	 */
	private void createCustomerAdressColumn(List<String> columnRows, Customer customer, int textWidth) throws Exception {
		String street = customer.getStreet() == null ? "" : customer.getStreet();
		String numberStreet = customer.getLocumNumber() == null ? "" : customer.getLocumNumber();
		String postalCode = customer.getPostalCode() == null ? "" : customer.getPostalCode();
		String city = customer.getCity() == null ? "" : customer.getCity();
		String BDONumber = customer.getBdoNumber();

		boolean lastDigitIsNumber = street.trim().matches("^.*\\d$");
		boolean locumNumberNotNull = !Objects.equals(numberStreet, "");

		// A slash joins street and number only when the trimmed street ends in a digit and the
		// number is non-empty. Otherwise they are joined with a space, so an empty number leaves a
		// trailing space.
		textToRows(columnRows, lastDigitIsNumber && locumNumberNotNull ? street.trim() + "/" + numberStreet : street + " " + numberStreet, textWidth, 0);
		textToRows(columnRows, postalCode + " " + city, textWidth, 0);

		String taxPayerValue = "";
		String taxPayerLabel = "";

		// Tax payer flag 1 prints NIP, and any other value prints PESEL. A missing value prints
		// only the label.
		if (customer.getTaxPayer().intValue() == 1) {
			taxPayerValue = customer.getNip();
			taxPayerLabel = NIP_TEXT;
		} else {
			taxPayerValue = customer.getPesel();
			taxPayerLabel = PESEL_TEXT;
		}

		columnRows.add(taxPayerLabel + " " + (taxPayerValue != null ? taxPayerValue : ""));

		// The BDO line appears only when the PrintDBONumber parameter, defaulting to 1, equals 1
		// and the customer has a BDO number.
		if (ParameterManager.getInteger(ParameterType.PrintDBONumber, 1) == 1 && BDONumber != null)
			columnRows.add(BDO_NUMBER_TEXT + BDONumber);

	}

}
