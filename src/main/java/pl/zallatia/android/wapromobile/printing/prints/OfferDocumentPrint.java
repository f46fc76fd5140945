/*
 * Builds the printable layout of an offer for one order-context document, as a fixed stack of
 * sections that the base class later renders. create first loads the document into mDocument
 * through init, because every later builder reads it. It then adds, in order, a page header with
 * company data, issue date, title and customer block, and a print header and body that each build
 * the same item-column table. It finishes with summary sections for totals, remarks, signature and
 * company data. The options object decides which columns exist, so the column count and widths in
 * the header, each item row and each continuation row must stay in step.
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
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsOfferDoc;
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
 * Relies on members inherited from PrintBase (mDocumentId, setMetaData, addSection, addTableColum,
 * splitRows, textToRows, substring, createCompanyPageHeader, createCompanyPrintFooter); only their
 * use is visible here.
 */
public class OfferDocumentPrint extends PrintBase
{

	private final static String OFERTA_TEXT = "Oferta";
	private final static String FOR_TEXT = "Dla:";
	/**
	 * CRLF is always replaced before LF, so a Windows break becomes one space instead of a stray
	 * CR followed by a space.
	 */
	private final static String CRLF_STRING = "\r\n";
	private final static String CR_STRING = "\r";
	private final static String LF_STRING = "\n";
	/**
	 * The LF inside a column label marks where createDetailsTableHeader splits it across its two
	 * heading rows.
	 */
	private final static String DETAIL_CN_CODE_TEXT = "Kod\nCN";
	private final static String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
	private final static String DETAIL_ROWINDEX_TEXT = "Lp";
	private final static String DETAIL_QUANTITY_TEXT = "Ilość";
	private final static String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
	private final static String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu";
	private final static String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
	private final static String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto";
	private final static String DETAIL_DISCOUNT_TEXT = "Rabat\n%";
	private final static String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto";
	private final static String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto";
	private final static String SUM_WORTH_TEXT = "RAZEM:";
	private final static String SIGNATURE_TITLE_STRING = "Ofertę sporządził:";
	private final static String ISSUE_DATE_TEXT = "Dnia:";
	private final static String NIP_TEXT = "NIP:";
	private final static String PESEL_TEXT = "PESEL:";
	private final static String ADDRESS_TEXT = "Adres:";
	private final static String SPACE_STRING = " ";
	/**
	 * Stands in for missing dates, address parts and remarks carriage returns so the string
	 * concatenations never see null.
	 */
	private final static String EMPTY_STRING = "";
	private final static String OFERTA_NR_TEXT = "Oferta nr: ";
	private final static String TRADE_INDEX_TEXT = "Indeks handlowy";
	private final static String CATALOG_INDEX_TEXT = "Indeks katalogowy";

	/**
	 * Holds the same object passed to the base constructor, already cast to the offer-specific
	 * options type.
	 */
	private final PrintOptionsOfferDoc mPrintOptions;
	/**
	 * Filled only by init; every section builder reads it, so it must be set before any of them
	 * runs.
	 */
	private DocumentOrderBL mDocument;
	private final boolean mPdfFilePrinter;


	public OfferDocumentPrint(PrintOptionsBase printOptions)
	{
		super(printOptions);

		mPrintOptions = (PrintOptionsOfferDoc) printOptions;
		// True for PDF file output and for handing off to another application; in those modes
		// product names and item remarks are passed whole instead of being pre-wrapped to a fixed
		// character width.
		mPdfFilePrinter = ((mPrintOptions.getPrinterType() == PrinterType.KPdfFilePrintout) || (mPrintOptions.getPrinterType() == PrinterType.KOtherApplication));
	}


	/**
	 * Tworzy obiekty bedace drukowanymi elementami
	 * Obiekty beda wedlug nich drukowane na przekazanej drukarce.
	 */
	@Override
	public void create(Integer documentId) throws Exception
	{
		// Przygotuj dane wydruku
		init(documentId);

		// Set before any section is built so the rows created below are laid out at 17 characters
		// per inch.
		this.setFontDensity(PrintElement.CPI17);

		// Nagłówek strony wydruku, kazda strona!
		createPageHeader();

		// Nagłówek wydruku, pierwsza strona!
		createPrintHeader();

		// Pozycje dokumentu
		createPrintBody();

		// Podsumowanie wydruku
		createPrintFooter();

		// Uwagi
		createPrintFooter1();

		// Podpisy
		createPrintFooter2();

		// Dane firmy
		createPrintFooter3();

		// Stopka strony, kazda strona
		createPageFooter();
	}

	/**
	 * Pobranie danych do utowrzenia wydruku
	 */
	private void init(Integer documentId) throws Exception
	{
		// Stored in the inherited field before the lookup so the base class also knows which
		// document is printed.
		this.mDocumentId = documentId;

		// The lookup uses the order-document context and the result is cast to DocumentOrderBL, so
		// the id must belong to an order document or the cast fails.
		mDocument = (DocumentOrderBL)Document.find(mDocumentId, DocumentContextType.OrderDocument);
		Validate.notNull(mDocument);

		// The title keeps its trailing words even with no issue date, so a missing date yields a
		// title ending in "z dnia ".
		String printTitle = "Oferta  z dnia " + (mDocument.getIssueDate() != null ? DateTimeField.formatDateTime(mDocument.getIssueDate()) : EMPTY_STRING);
		// The customer is read without a null check, so the document must have one.
		String orderer = mDocument.getCustomer().getName();

		// Title and customer name are passed to the base class as print metadata, separate from
		// any printed row.
		setMetaData(printTitle, orderer);
	}


	/**
	 * Nagłówek wydruku, kazda strona
	 */
	private void createPageHeader() throws Exception
	{
		// The section is added to the print before its rows are filled; the rows are created
		// through the section afterwards.
		PrintSection section = new PrintSection(this, PrintSection.PAGE_HEADER);

		this.addSection(section);

		// Company data comes first, then issue date, title and customer block, which is the
		// top-to-bottom order on the page.
		createCompanyPageHeader(section,PrintElement.CPI17,false);
		createIssueDate(section);
		createDocumentTitle(section);
		createOrdererSupplier(section);
	}

	/**
	 * Nagłówek pierwszej strony wydruku
	 */
	private void createPrintHeader() throws Exception
	{
		// This table passes skipFirstHeader false, while the body builds the same table again with
		// true.
		PrintSection section = new PrintSection(this, PrintSection.PRINT_HEADER);

		this.addSection(section);

		createDetailsTableHeader(section,false);
	}


	/**
	 * Srodek wydruku
	 */
	private void createPrintBody() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_BODY);

		// Together with the second header table built in createDetailsTableRows, this flag is how
		// the item headings are set up for pages after the first.
		section.setPrintHeaderOnNewPage(true);

		this.addSection(section);
		createDetailsTableRows(section);
	}


	/**
	 * Stopka wydruku, ostatnia strona
	 */
	private void createPrintFooter() throws Exception
	{
		// Totals, remarks, signature and company data each get their own summary section, added in
		// that order, and this is the order they print.
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

		this.addSection(section);

		// Podsumowanie
		createDetailsTableSummary(section);
	}

	/**
	 * Stopka wydruku, ostatnia strona
	 */
	private void createPrintFooter1() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

		this.addSection(section);

		// Uwagi końcowe
		this.createDocumentRemarks(section);
	}

	/**
	 * Stopka wydruku, ostatnia strona
	 */
	private void createPrintFooter2() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

		this.addSection(section);

		this.createSignatures(section);
	}


	/**
	 * Stopka wydruku, ostatnia strona
	 */
	private void createPrintFooter3() throws Exception
	{
		PrintSection section = new PrintSection(this, PrintSection.PRINT_SUMMARY);

		this.addSection(section);

		this.createCompanyPrintFooter(section,PrintElement.CPI17,false);
	}


	/**
	 * Drukuje datę wystawienia
	 */
	private void createIssueDate(PrintSection section) throws Exception
	{
		// Uses Conversion.DateToStr, a different formatter from the one that builds the metadata
		// title in init.
		String issueDate = (mDocument.getIssueDate() != null ? Conversion.DateToStr(mDocument.getIssueDate()) : EMPTY_STRING);

		PrintRow row = section.createRow();

		// Tabela ogólna
		PrintTable.Builder generalTableBuilder = new PrintTable.Builder(row);
		// The percentages match the two cell widths on a 136-character line: 124/136 is 91.176
		// percent and 12/136 is 8.824 percent.
		generalTableBuilder.columnsCount(2).columsWidths(new float[]{91.17647F, 8.823529F}).keepTogether(true);
		PrintTable generalTable = generalTableBuilder.build();
		row.add(generalTable);

		PrintRow r = generalTable.createRow(section);
		r.setFontDensity(PrintElement.CPI17);
		TextField.Builder elementBuilderA = new TextField.Builder(r);
		(elementBuilderA.value(ISSUE_DATE_TEXT).widthChar(124).alignText(PrintElement.ALIGN_RIGHT)).elementType(PrintElement.TYPE_CELL);
		TextField startWorkText = elementBuilderA.build();
		r.add(startWorkText);

		TextField.Builder elementBuilder = new TextField.Builder(r);
		(elementBuilder.value(issueDate).widthChar(12).alignText(PrintElement.ALIGN_RIGHT)).elementType(PrintElement.TYPE_CELL);
		TextField segment = elementBuilder.build();
		r.add(segment);


		// Dodanie pustej linii
		section.createEmptyRow();
	}

	/**
	 * Drukuje tytuł dokumentu z nr
	 */
	private void createDocumentTitle(PrintSection section) throws Exception
	{
		PrintRow row = section.createRow();

		// Tabela ogólna
		PrintTable.Builder generalTableBuilder = new PrintTable.Builder(row);
		// A single full-width column holds the centred, bold, double-width offer number.
		generalTableBuilder.headerRows(1).columnsCount(1).columsWidths(new float[]{100}).keepTogether(true);
		PrintTable generalTable = generalTableBuilder.build();
		row.add(generalTable);

		PrintRow r = generalTable.createRow(section);
		r.setFontDensity(PrintElement.CPI12);
		TextField.Builder elementBuilderA = new TextField.Builder(r);
		(elementBuilderA.value(OFERTA_NR_TEXT + mDocument.getNumber()).widthChar(-1).alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE)).elementType(PrintElement.TYPE_CELL);
		TextField startWorkText = elementBuilderA.build();
		r.add(startWorkText);

		// Dodanie pustej linii
		section.createEmptyRow();
	}

	/**
	 * Drukuje dane dla nabywcy firmy
	 */
	private void createOrdererSupplier(PrintSection section) throws Exception
	{
		Customer customer = mDocument.getCustomer();


		PrintRow row = section.createRow();
		// The customer block is marked for the first page only; its address and tax-number rows
		// below carry the same flag.
		row.setPrintOnlyOnFirstPage(true);

		// Tabela ogólna
		PrintTable.Builder generalTableBuilder = new PrintTable.Builder(row);
		// The label cells are 13 characters and the value cells 123, giving the same 136-character
		// line as the issue-date row.
		generalTableBuilder.columnsCount(2).columsWidths(new float[]{9, 91}).keepTogether(true);
		PrintTable generalTable = generalTableBuilder.build();
		row.add(generalTable);


		// --- Nazwa kontrahenta
		PrintRow r0 = generalTable.createRow(section);
		TextField.Builder elementBuilderA = new TextField.Builder(r0);
		(elementBuilderA.value(FOR_TEXT).widthChar(13).
				addFontOption(PrintElement.BOLD).
				addFontOption(PrintElement.ITALIC)).elementType(PrintElement.TYPE_CELL_COLOR);
		TextField startWorkText = elementBuilderA.build();
		r0.add(startWorkText);

		// The full name is flattened to one line and cut to the 123-character value cell;
		// getFullName must not return null.
		String customerName = substring(customer.getFullName().replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING), 0, 123);

		TextField.Builder elementBuilder = new TextField.Builder(r0);
		(elementBuilder.value(customerName).widthChar(123)).elementType(PrintElement.TYPE_CELL_COLOR);
		TextField segment = elementBuilder.build();
		r0.add(segment);

		// --- Adres
		PrintRow r1 = generalTable.createRow(section);
		r1.setPrintOnlyOnFirstPage(true);
		elementBuilderA = new TextField.Builder(r1);
		(elementBuilderA.value(ADDRESS_TEXT).widthChar(13).
				addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC)).elementType(PrintElement.TYPE_CELL_COLOR);
		startWorkText = elementBuilderA.build();
		r1.add(startWorkText);


		String street = (customer.getStreet() == null ? EMPTY_STRING : customer.getStreet());
		String locum =  (customer.getLocumNumber() == null ? EMPTY_STRING : customer.getLocumNumber());
		String postalCode = (customer.getPostalCode() == null ? EMPTY_STRING : customer.getPostalCode());
		String city = (customer.getCity() == null ? EMPTY_STRING : customer.getCity());

		// Empty parts drop out together with their separator, for example postal code "00-950", no
		// city, street "Lipowa" and no unit number give "00-950, Lipowa".
		String address = (postalCode + (city.length() > 0 ? SPACE_STRING + city : EMPTY_STRING)+ (street.length() > 0 ? ", " + street : EMPTY_STRING)+ (locum.length() > 0 ? SPACE_STRING + locum : EMPTY_STRING));

		elementBuilder = new TextField.Builder(r1);
		(elementBuilder.value(address).widthChar(123)).elementType(PrintElement.TYPE_CELL_COLOR);
		segment = elementBuilder.build();
		r1.add(segment);

		// --- Numer NIP lub PESEL
		PrintRow r2 = generalTable.createRow(section);
		r2.setPrintOnlyOnFirstPage(true);

		String nipPesel;
		String nipPeselInfo;
		// getTaxPayer is unboxed, so it must not be null; the value 1 prints the NIP number and
		// any other value prints the PESEL number.
		if (customer.getTaxPayer().intValue() == 1){
			nipPesel = customer.getNip();
			nipPeselInfo = NIP_TEXT;
		}
		else{
			nipPesel = customer.getPesel();
			nipPeselInfo = PESEL_TEXT;
		}

		elementBuilderA = new TextField.Builder(r2);
		(elementBuilderA.value(nipPeselInfo).widthChar(13)
				.addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC)).elementType(PrintElement.TYPE_CELL_COLOR);
		startWorkText = elementBuilderA.build();
		r2.add(startWorkText);

		elementBuilder = new TextField.Builder(r2);
		(elementBuilder.value(nipPesel).widthChar(123)).elementType(PrintElement.TYPE_CELL_COLOR);
		segment = elementBuilder.build();
		r2.add(segment);

		// Pusta linia
		section.createEmptyRow(true);
		section.createEmptyRow(true);
	}


	/**
	 * Table - Drukuje nagłówek tabelki z pozycjami dokumentu
	 */
	private PrintTable createDetailsTableHeader(PrintSection section, boolean skipFirstHeader) throws Exception
	{
		float[] detTableColumnsWidth;
		int detTableColumnsCount;

		// 113 characters is the name-column width without prices; with prices it shrinks to 61
		// when the discount column is shown and to 68 when it is not. createDetailRow repeats this
		// calculation and must give the same result.
		int productNameLinesCharCount = 113;

		if (mPrintOptions.isPrintPrices()){
			productNameLinesCharCount = (mPrintOptions.isPrintDiscount() ? 61 : 68);
		}

		// Four layouts follow. For example, prices, discount and a CN code give 10 columns:
		// number, name, code, quantity, unit, net price, discount, net after discount, net worth
		// and gross worth.
		if ((mPrintOptions.isPrintPrices()) && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())){

			if (mPrintOptions.isPrintDiscount()){
				// 3 + 36 + 10 + 7,5 + 6 + 8 + 5,5 + 8 + 8 + 8 = 100%
				detTableColumnsWidth = new float[] { 3, 36, 10, 7.5f, 6, 8, 5.5f, 8, 8 ,8};
				detTableColumnsCount = 10;
			}
			else{
				// 3 + 41,5 + 10 + 7,5 + 6 + 8 + 8 + 8 + 8 = 100%
				detTableColumnsWidth = new float[] { 3, 41.5f, 10, 7.5f, 6, 8, 8, 8, 8};
				detTableColumnsCount = 9;
			}
		}
		else if ((mPrintOptions.isPrintPrices()) && !mPrintOptions.isPrintCNCode() && !mPrintOptions.isPrintPKWiU()){

			if (mPrintOptions.isPrintDiscount()){
				// 3 + 46 + 7.5 + 6 + 8 + 5.5 + 8 + 8 + 8 = 100%
				detTableColumnsWidth = new float[] { 3, 46, 7.5f, 6, 8, 5.5f, 8, 8, 8};
				detTableColumnsCount = 9;

			}
			else{
				// 3 + 51,5 + 7.5 + 6 + 8 + 8 + 8 + 8 = 100%
				detTableColumnsWidth = new float[] { 3, 51.5f, 7.5f, 6, 8, 8, 8, 8 };
				detTableColumnsCount = 8;
			}
		}
		else if (!mPrintOptions.isPrintPrices() && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())){

			// 3 + 73.5 + 10 + 7,5 + 6 = 100%
			detTableColumnsWidth = new float[] { 3, 73.5f, 10, 7.5f, 6 };
			detTableColumnsCount = 5;
		}
		else{
			// 3 + 83.5 + 7,5 + 6 = 100%
			detTableColumnsWidth = new float[] { 3, 83.5f, 7.5f, 6 };
			detTableColumnsCount = 4;
		}

		// Each width array sums to 100, and every row added to this table must contain exactly
		// detTableColumnsCount cells in the same order.
		PrintRow row = section.createRow();
		PrintTable.Builder TableBuilder = new PrintTable.Builder(row);
		TableBuilder.headerRows(2).headerRowsTxt(4).columnsCount(detTableColumnsCount).columsWidths(detTableColumnsWidth).skipFirstHeader(skipFirstHeader);
		PrintTable Table = TableBuilder.build();
		row.add(Table);

		// Pozioma linia
		PrintRow r2 = Table.createRow(section);
		HorizontalLine.Builder elementwhBuilderTmp = new HorizontalLine.Builder(r2);
		(elementwhBuilderTmp.value("-")).widthChar(-1);
		r2.add(elementwhBuilderTmp.build());


		String DETAIL_ROWNUMBER_TEXT = DETAIL_ROWINDEX_TEXT;
		String DETAIL_PRODUCT_NAME2_TEXT = DETAIL_PRODUCT_NAME_TEXT;
		String  DETAIL_CN_CODE2_TEXT= DETAIL_CN_CODE_TEXT;
		String  DETAIL_PKWiU2_TEXT = DETAIL_PKWIU_TEXT;
		String  DETAIL_QUANTITY2_TEXT = DETAIL_QUANTITY_TEXT;
		String  DETAIL_MEASURE_UNIT2_TEXT = DETAIL_MEASURE_UNIT_TEXT;
		String  DETAIL_NET_PRICE2_TEXT = DETAIL_NET_PRICE_TEXT;
		String  DETAIL_DISCOUNT2_TEXT = DETAIL_DISCOUNT_TEXT;
		String  DETAIL_NET_PRICE_DISCOUNT2_TEXT = DETAIL_NET_PRICE_DISCOUNT_TEXT;
		String  DETAIL_WORTH_NET2_TEXT = DETAIL_WORTH_NET_TEXT;
		String  DETAIL_WORTH_GROSS2_TEXT = DETAIL_WORTH_GROSS_TEXT;


		// Each label is asked for two parts because the loop below reads indexes 0 and 1 of every
		// array.
		String[] rowNumber = splitRows(DETAIL_ROWNUMBER_TEXT, LF_STRING, 2);
		String[] productName = splitRows(DETAIL_PRODUCT_NAME2_TEXT, LF_STRING, 2);
		String[] CNCode = splitRows(DETAIL_CN_CODE2_TEXT, LF_STRING, 2);
		String[] pkwiu = splitRows(DETAIL_PKWiU2_TEXT, LF_STRING, 2);
		String[] quantity = splitRows(DETAIL_QUANTITY2_TEXT, LF_STRING, 2);
		String[] measureUnit = splitRows(DETAIL_MEASURE_UNIT2_TEXT, LF_STRING, 2);
		String[] netPrice = splitRows(DETAIL_NET_PRICE2_TEXT, LF_STRING, 2);
		String[] discount = splitRows(DETAIL_DISCOUNT2_TEXT, LF_STRING, 2);
		String[] netPriceDiscount = splitRows(DETAIL_NET_PRICE_DISCOUNT2_TEXT, LF_STRING, 2);
		String[] worthNet = splitRows(DETAIL_WORTH_NET2_TEXT, LF_STRING, 2);
		String[] worthGross = splitRows(DETAIL_WORTH_GROSS2_TEXT, LF_STRING, 2);

		for (int i = 0; i < 2; i++)
		{
			r2 = Table.createRow(section);
			addTableColum(r2, rowNumber[i], 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_COLUMN_HEADER);
			String prodName = productName[i];
			// On the second heading row, the name column shows which product index is printed
			// under each name. Index modes other than trade and catalogue keep the label's own
			// second part.
			if (i == 1){
				switch (mPrintOptions.getIndexPrintMode()){
					case KPrintTradeIndex:{
						prodName = TRADE_INDEX_TEXT;
						break;
					}
					case KPrintCatalogueIndex:{
						prodName = CATALOG_INDEX_TEXT;
						break;
					}
				}
			}
			addTableColum(r2, prodName, productNameLinesCharCount, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			// When both code options are on, the CN code wins and PKWiU is not printed, keeping
			// the cell count equal to the layout chosen above.
			if (mPrintOptions.isPrintCNCode()){
				addTableColum(r2, CNCode[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			}
			else if (mPrintOptions.isPrintPKWiU()){
				addTableColum(r2, pkwiu[i], 14, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			}

			addTableColum(r2, quantity[i], 9, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			addTableColum(r2, measureUnit[i], 7, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);

			// The cells are added in the same order as the width arrays: net price, optional
			// discount, net after discount, then net and gross worth.
			if (mPrintOptions.isPrintPrices()) {
				addTableColum(r2, netPrice[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
				if (mPrintOptions.isPrintDiscount()) {
					addTableColum(r2, discount[i], 6, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
				}
				addTableColum(r2, netPriceDiscount[i], 10, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
				addTableColum(r2, worthNet[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
				addTableColum(r2, worthGross[i], 11, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
			}
		}

		// Pozioma linia
		r2 = Table.createRow(section);
		elementwhBuilderTmp = new HorizontalLine.Builder(r2);
		(elementwhBuilderTmp.value("-")).widthChar(-1);
		r2.add(elementwhBuilderTmp.build());

		return Table;
	}


	/**
	 * Table - Drukuje pozycje dokumentu
	 */
	private void createDetailsTableRows(PrintSection section) throws Exception
	{
		// Rows are printed in the order the list returns them; an empty list gives a table with
		// headings only.
		List<DocumentDetail> details = this.mDocument.getDocumentDetailsList();

		// The body builds its own copy of the heading table with skipFirstHeader true, and the
		// item rows are added to this copy.
		PrintTable Table = createDetailsTableHeader(section,true);

		// Drukuj wiersze z detalami dokumentu
		for (DocumentDetail detail : details)
		{
			createDetailRow(section,detail,Table);
		}
	}

	private void createDetailRow(PrintSection section, DocumentDetail detail, PrintTable Table)throws Exception{

		PrintRow r1;
		// This must match the width chosen in createDetailsTableHeader, or the item text would not
		// fit its column.
		int productNameLinesCharCount = 113;

		if (mPrintOptions.isPrintPrices()){
			productNameLinesCharCount = (mPrintOptions.isPrintDiscount() ? 61 : 68);
		}

		// The number of quantity decimals is read from the cached parameters once per item row.
		Integer quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
		Product product = detail.getProductWarehouse().getProduct();

		// The printed number comes from the stored item position rather than from a loop counter.
		int positionNumber = detail.getDocumentPos();

		r1 = Table.createRow(section);
		String row;

		// Drukuj lp
		addTableColum(r1, positionNumber, 3, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL_CHECKED);

		String productName = product.getFullNameWithParameterCheck();

		// Jezeli konieczne to dodawaj druga nazwe produktu
		if (mPrintOptions.isPrintProductName2() && product.getName2() != null){

			// The second name is added only when it is present and the option asks for it,
			// separated by one space.
			productName = productName + SPACE_STRING + product.getName2();
		}

		List<String> productNameRows = new ArrayList<String>();

		// Jezeli to jest PDF lub OtherApplication to tu tego nie dzielimy - zrobi to za nas PDF
		if (mPdfFilePrinter){
			productNameRows.add(productName);
		}
		else{
			textToRows(productNameRows, productName, productNameLinesCharCount, 0);
		}

		String productIndex = null;

		switch (mPrintOptions.getIndexPrintMode()){
			case KPrintTradeIndex:{
				productIndex = product.getTradeIndex();
				break;
			}
			case KPrintCatalogueIndex:{
				productIndex = product.getCatalogIndex();
				break;
			}
		}

		// The product index goes on its own line below the name, cut to the column width if
		// longer. Example: a 70-character index with width 68 keeps its first 68 characters.
		if (productIndex != null && productIndex.length() > 0){

			if (productIndex.length() <= productNameLinesCharCount){
				productNameRows.add(productIndex);
			}
			else{
				productNameRows.add(substring(productIndex, 0, productNameLinesCharCount));
			}
		}

		// Jezeli konieczne to dodaj uwagi do pozycji
		if (mPrintOptions.isPrintDetailRemarks() && detail.getRemarks() != null){

			if (mPdfFilePrinter){
				productNameRows.add(detail.getRemarks());
			}
			else{
				textToRows(productNameRows, detail.getRemarks().replace(CRLF_STRING, SPACE_STRING).replace(LF_STRING, SPACE_STRING), productNameLinesCharCount, 0);
			}
		}

		// Only the first collected line goes into the main row; the rest become continuation rows
		// further down.
		addTableColum(r1, productNameRows.get(0), productNameLinesCharCount, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);

		// The same CN-over-PKWiU choice as in the heading keeps this row's cells lined up with the
		// heading.
		if (mPrintOptions.isPrintCNCode()){
			addTableColum(r1, product.getCN_Code(), 14, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
		}
		else if (mPrintOptions.isPrintPKWiU()){
			addTableColum(r1, product.getPKWIU(), 14, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
		}

		// The stored quantity is divided by the conversion rate to express it in the item's unit,
		// for example 24 divided by 12 prints 2. A zero rate makes BigDecimal.divide throw
		// ArithmeticException.
		BigDecimal quantity = detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128);
		// Obcinaj zera końcowe
		row = Conversion.trimTrailingZeros(DocumentMath.roundToText(quantity, quantityDecPlaces));

		addTableColum(r1, row, 9, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

		// The unit name is looked up by id for each row, so every item's unit id must resolve.
		MeasureUnit measureUnit = MeasureUnit.find(detail.getUnitId());
		addTableColum(r1, measureUnit.getName(), 7, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);

		if (mPrintOptions.isPrintPrices()) {
			// Prices and worths use the "C" format of ValueFormatter. Only the discount is
			// defaulted, to zero when missing.
			addTableColum(r1, ValueFormatter.getStringValue(detail.getNetPrice(), "C"), 10, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
			if (mPrintOptions.isPrintDiscount()) {
				BigDecimal discount = detail.getDiscountTotal();
				String discountStr = ValueFormatter.getStringValue(discount == null ? BigDecimal.ZERO : discount, "C");
				addTableColum(r1, discountStr, 6, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
			}
			// Net price, net worth and gross worth after all discounts are the item's stored
			// values, not recalculated here.
			addTableColum(r1, ValueFormatter.getStringValue(detail.getNetPriceAllDiscounts(),"C"), 10, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
			addTableColum(r1, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(),"C"), 11, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
			addTableColum(r1, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(),"C"), 11, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
		}

		// Wiele wierszy, czyli druga linia
		if (productNameRows.size() > 1){

			for (int l = 1; l < productNameRows.size(); l++)
			{
				r1 = Table.createRow(section);
				// Marks the row as a continuation of the item above it.
				r1.setExtraRow(true);
				addTableColum(r1, "", 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_CHECKED);
				addTableColum(r1, productNameRows.get(l), productNameLinesCharCount, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
				// A blank code cell is added when either code option is set, matching the single
				// code column in the heading.
				if (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU()){
					addTableColum(r1, "", 14, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
				}
				addTableColum(r1, "", 9, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
				addTableColum(r1, "", 7, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
				if (mPrintOptions.isPrintPrices()) {
					addTableColum(r1, "", 10, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
					if (mPrintOptions.isPrintDiscount()) {
						addTableColum(r1, "", 6, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
					}
					addTableColum(r1, "", 10, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
					addTableColum(r1, "", 11, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
					addTableColum(r1, "", 11, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
				}
			}
		}
	}


	/**
	 * Table - Drukuje podsumowanie dokumentu
	 */
	private void createDetailsTableSummary(PrintSection section) throws Exception
	{
		// Totals are printed only with prices; otherwise this section stays empty.
		if (mPrintOptions.isPrintPrices()) {

			float[] detTableColumnsWidth;
			int detTableColumnsCount;

			// A 112-character label and two 11-character value cells fill widths of 84, 8 and 8
			// percent, placing the totals under the net and gross worth columns.
			detTableColumnsWidth = new float[]{84, 8, 8};
			detTableColumnsCount = 3;

			PrintRow row = section.createRow();
			PrintTable.Builder TableBuilder = new PrintTable.Builder(row);
			TableBuilder.summaryRows(1).columnsCount(detTableColumnsCount).columsWidths(detTableColumnsWidth);
			PrintTable Table = TableBuilder.build();
			row.add(Table);

			// Pozioma linia
			PrintRow r2 = Table.createRow(section);
			HorizontalLine.Builder elementwhBuilderTmp = new HorizontalLine.Builder(r2);
			(elementwhBuilderTmp.value("-")).widthChar(-1);
			r2.add(elementwhBuilderTmp.build());


			String SUM_WORTH2_TEXT = SUM_WORTH_TEXT;
			int summaryTextCharCount = 112;


			r2 = Table.createRow(section);
			addTableColum(r2, SUM_WORTH2_TEXT, summaryTextCharCount, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);
			// The document-level net and gross worths are printed as stored, not summed from the
			// item rows.
			addTableColum(r2, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 11, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);
			addTableColum(r2, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 11, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);

			// Pozioma linia
			r2 = Table.createRow(section);
			elementwhBuilderTmp = new HorizontalLine.Builder(r2);
			(elementwhBuilderTmp.value("-")).widthChar(-1);
			r2.add(elementwhBuilderTmp.build());
		}
	}

	/**
	 * TEXTFILED - Uwagi ogólne do dokumentu
	 */
	private void createDocumentRemarks(PrintSection section) throws Exception
	{
		// Drukuj uwagi jezeli zażyczył opcjami
		if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && mDocument.getRemarks().length() > 0)
		{
			// Carriage returns are removed and the text is split on LF, one printed row per line.
			// For example "a\r\nb" gives rows "a" and "b". String.split drops trailing empty
			// lines, so "a\n\n" gives only "a".
			String[] remarks = mDocument.getRemarks().replace(CR_STRING, EMPTY_STRING).split(LF_STRING);

			for (int i = 0; i < remarks.length; i++)
			{
				// Each remark line is a plain text row without a table, so long lines are left to
				// the element's own layout.
				PrintRow row = section.createRow();
				TextField.Builder elBuilder = new TextField.Builder(row);

				elBuilder.value(remarks[i]);
				row.add(elBuilder.build());
			}
		}
	}


	/**
	 * Table - Drukuje podpis sporządzającego ofertę
	 */
	private void createSignatures(PrintSection section) throws Exception
	{
		PrintRow row = section.createRow();

		// Tabela ogólna
		PrintTable.Builder generalTableBuilder = new PrintTable.Builder(row);
		generalTableBuilder.columnsCount(2).columsWidths(new float[]{66, 34}).keepTogether(true);
		PrintTable generalTable = generalTableBuilder.build();
		row.add(generalTable);

		// --- Puste wiersze
		generalTable.createRow(section);
		generalTable.createRow(section);

		// --- Podpisy Sprzedawcy
		PrintRow r0 = generalTable.createRow(section);

		// An empty 91-character cell pushes the signature text to the right, and with the
		// 45-character cell it fills the 136-character line.
		addTableColum(r0, "", 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

		addTableColum(r0, SIGNATURE_TITLE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL,91);

		PrintRow r1 = generalTable.createRow(section);

		addTableColum(r1, "", 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

		// The name printed under the signature label is the current application user's, not a
		// value stored on the document.
		ApplicationContext ctx = ApplicationContext.getInstance();

		addTableColum(r1, ctx.getApplicationInfo().getUserNameText(), 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL,91);
	}


	/**
	 * Drukuje stopke wydruku
	 */
	private void createPageFooter()
	{
		// Nie ma tworzenia stopki tutaj!!
	}

}
