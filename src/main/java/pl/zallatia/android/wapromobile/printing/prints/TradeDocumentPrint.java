/*
 * Lays out a trade document for printing by chaining PrintSection objects on top of PrintBase.
 * create loads the document through init and then appends sections in a fixed order: issue data,
 * title and parties; the item table with its header, rows and totals; an optional separate deposit
 * table; the VAT-rate table; the amount due and remarks; signatures; KSeF QR codes for some
 * invoices; and the company footer. The builders share fields set by create and init and one
 * scratch StringBuilder, so none of them can run before init. The item header, item rows and
 * totals row must keep matching column lists and widths.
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
import java.util.Objects;

import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress;
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit;
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.document.DocumentTax;
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeBL;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.entity.product.Product;
import pl.zallatia.android.wapromobile.entity.sku.PriceForm;
import pl.zallatia.android.wapromobile.printing.AmountToWords;
import pl.zallatia.android.wapromobile.printing.PrinterModel;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsTradeDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
import pl.zallatia.android.wapromobile.printing.printbuilder.NumericField;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintQRCode;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.repository.document.QRCodeKSeFRepository;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;
import pl.zallatia.android.wapromobile.utils.preferences.PrinterConfigurationPref;

/**
 * Per-print state lives in fields. The document and price form are loaded in init, the deposit
 * flag is read in create, and the quantity precision and three label texts are fixed in the
 * constructor. The Polish text constants are printed as they stand.
 */
public class TradeDocumentPrint extends PrintBase {
    private static final String WAREHOUSE_DOCUMENTS_TEXT = "Wydano wg dokumentów";
    private static final String DETAIL_ROWINDEX_TEXT = "Lp";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private static final String DETAIL_DEPOSIT_NAME_TEXT = "Nazwa kaucji";
    /**
     * Labels containing \n are stacked over several header lines by splitRows. Each detail-table
     * label has at most three parts to match the three label rows built in
     * createDetailsTableHeader, so any new or changed label must keep to three parts.
     */
    private static final String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
    private static final String DETAIL_CN_TEXT = "Kod\nCN";
    /**
     * True when the print options target a PDF file or another application. Product names, remarks
     * and the warehouse description then go in as one entry each instead of through textToRows,
     * and an over-long catalogue index is not cut to the name column width.
     */
    private final boolean mPdfFilePrinter;
    private static final String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private static final String TRADE_INDEX_TEXT = "Indeks handlowy";
    private static final String DETAIL_QUANTITY_TEXT = "Ilość";
    private static final String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private static final String DETAIL_DISCOUNT_TEXT = "Narzut\nRabat\n%";
    private static final String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu\n(zł)";
    private static final String DETAIL_GROSS_PRICE_TEXT = "Cena brutto\nbez rabatu\n(zł)";
    private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto\n(zł)";
    private static final String DETAIL_GROSS_PRICE_DISCOUNT_TEXT = "Cena jedn.\nbrutto\n(zł)";
    private static final String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto\n(zł)";
    private static final String DETAIL_WORTH_TAX_TEXT = "Kwota\npodatku\n(zł)";
    private static final String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto\n(zł)";
    private static final String DETAIL_TAX_VALUE_TEXT = "St\n%";
    /**
     * Each tax-table label has exactly two \n-separated parts, matching the two label rows
     * (commentRows = 2) in createTaxTable.
     */
    private static final String TAX_TABLE_WORTH_TAX_TEXT = "Kwota podatku\n(zł)";
    private static final String TAX_TABLE_WORTH_GROSS_TEXT = "Wartość brutto\n(zł)";
    private static final String TAX_TABLE_TAX_VALUE_TEXT = "Stawka VAT\n (%)";
    private static final String TAX_TABLE_WORTH_NET_TEXT = "Wartość netto\n(zł)";
    private static final String SUM_WORTH_TEXT = "RAZEM:";
    private static final String TOTAL_TEXT = "OGÓŁEM:";
    private static final String IN_WORDS_TEXT = "Słownie:";
    private static final String SPACE_STRING = " ";
    private static final String EMPTY_STRING = "";
    /**
     * createDocumentRemarks strips every CR and splits on LF, and LF is also the separator handed
     * to splitRows for header labels.
     */
    private static final String CR_STRING = "\r";
    private static final String LF_STRING = "\n";
    /**
     * Printed centred in three 43-character cells at x positions 1, 46 and 91 as the signature
     * lines.
     */
    private static final String SIGNATURE_DOTS_STRING =
            "..................................................................................";
    private static final String ORIGINAL_COPY_TEXT = "ORYGINAŁ / KOPIA";
    private static final String PESEL_TEXT = "PESEL:";
    private static final String NIP_TEXT = "NIP:";
    private static final String BDO_NUMBER_TEXT = "NUMER BDO: ";
    private static final String BANK_TEXT = "Bank:";
    private static final String BANK_ACCOUNT_TEXT = "Nr konta:";
    private static final String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
    private static final String ISSUE_PLACE_TEXT = "Miejsce wystawienia:";
    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
    private static final String SELL_DATE_TEXT = "Data dostawy/wykonania usługi:";
    /**
     * Cast from the constructor argument, so options that are not a PrintOptionsTradeDoc fail with
     * ClassCastException at construction.
     */
    private final PrintOptionsTradeDoc mPrintOptions;
    /**
     * Copied from the options at the start of create. When true, the main item table leaves
     * deposit lines out and its totals drop the deposit worth. A second table holding only
     * deposits is added if the document has any.
     */
    private boolean isPrintDeposit;
    /**
     * Null until init runs, and every section builder dereferences it.
     */
    private DocumentTradeBL mDocument;
    /**
     * Number of decimals used when rounding item quantities. It is 2 when the parameter lookup
     * throws.
     */
    private int decimalPlaces;
    private static final String PAYMENT_FORM_TEXT = "Sposób zapłaty:";
    /**
     * Filled by String.format with the term in days and the formatted payment date. A term of 14
     * gives "Termin: 14 dni upływa " followed by the date, or nothing after the space when the
     * payment date is null.
     */
    private static final String PAYMENT_TERM_TEXT = "Termin: %d dni upływa %s";
    private static final String TO_PAY_TEXT = "DO ZAPŁATY:";
    private static final String LEFT_TO_PAY_TEXT = "POZOSTAŁO DO ZAPŁATY:";
    private static final String PAID_BY_CASH_TEXT = "ZAPŁACONO GOTÓWKĄ";
    private static final String SELLER_TEXT = "Sprzedawca";
    private static final String RECIPIENT_PAYER_TEXT = "Nabywca/płatnik";
    private static final String RECIPIENT_TEXT = "Odbiorca";
    /**
     * Scratch buffer shared by init and most builders. Each user clears it with setLength(0)
     * before writing, and createCustomerAdressColumn overwrites it, so no caller may keep content
     * in it across a call to another builder.
     */
    private final StringBuilder mStringBuilder = new StringBuilder();
    /**
     * Neither static nor final, because the constructor swaps this text and the two signature
     * texts below for the receipt wording when isReceiptAsCopy is set. The change affects only
     * this instance.
     */
    private String INOVICE_NUMBER_TEXT = "Faktura nr";
    /**
     * Used instead of the number title when KSeF printing is requested and the document has not
     * been sent to KSeF. init and createInvoiceNumber test the same condition.
     */
    private final String CONFIRMATION_TITLE = "Potwierdzenie transakcji nr";
    private static final String RECIPIENT_SIGNATURE_TEXT1 = "podpis osoby upoważnionej";
    private String RECIPIENT_SIGNATURE_TEXT2 = "do odbioru faktury";
    private String SELLER_SIGNATURE_TEXT = "fakturę wystawił";
    private static final String RECEIPT_DATE_TEXT = "data odbioru";
    /**
     * Price form of the document, set in init. It selects the net or gross price caption and
     * values in the item table, and which of the two totals the RAZEM row fills.
     */
    private PriceForm mPriceForm;

    /**
     * With isReceiptAsCopy set, the number title and two signature captions use the receipt
     * wording; otherwise the invoice wording stays. The printer type behind mPdfFilePrinter comes
     * from the options passed here.
     */
    public TradeDocumentPrint(PrintOptionsBase printOptions, boolean isReceiptAsCopy) {
        super(printOptions);
        if (isReceiptAsCopy) {
            INOVICE_NUMBER_TEXT = "Paragon nr";
            SELLER_SIGNATURE_TEXT = "paragon wystawił";
            RECIPIENT_SIGNATURE_TEXT2 = "do odbioru paragonu";
        }
        mPrintOptions = (PrintOptionsTradeDoc) printOptions;
        // PDF-file output and other-application output are treated alike for text layout.
        mPdfFilePrinter = mPrintOptions.getPrinterType() == PrinterType.KPdfFilePrintout
                || mPrintOptions.getPrinterType() == PrinterType.KOtherApplication;

        // Any failure of the parameter lookup, not only a missing value, falls back to 2 decimal
        // places, so this step never makes construction fail.
        try {
            decimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        } catch (Exception ignored) {
            decimalPlaces = 2;
        }
    }

    /**
     * Builds the whole printout for one document id. init must run first because every later step
     * reads mDocument and mPriceForm. Sections are appended in print order, so reordering these
     * calls reorders the output. The deposit block appears only when deposit printing is on and at
     * least one item is a deposit, and the QR block only for documents of type Faktura.
     */
    @Override
    public void create(Integer documentId) throws Exception {
        // The printer model checked for QR codes is read from the saved printer configuration
        // under "PrinterType" and defaults to PrinterModel.Default. This source is separate from
        // the printer type in the options that drives mPdfFilePrinter.
        PrinterConfigurationPref printerConfigurationPref = new PrinterConfigurationPref(mPrintOptions.getContext(), false);
        _printerModelType = printerConfigurationPref.getValue("PrinterType", PrinterModel.Default.getValue());
        isPrintDeposit = mPrintOptions.isPrintDeposit();
        init(documentId);

        // Sections use the 17 characters-per-inch density set here unless a row overrides it, as
        // the title row does.
        setFontDensity(PrintElement.CPI17);

        createPageHeader();
        createPrintHeader(false);
        createPrintBody();
        createPrintFooter(false);

        // A copy of the item list, so the deposit check cannot alter the document's own list.
        List<DocumentDetail> detailList = new ArrayList<>(mDocument.getDocumentDetailsList());
        boolean hasDeposit = hasDeposit(detailList);

        // Both the second header and its totals are built with isDeposit true, so the deposit
        // table carries the deposit caption and deposit totals.
        if (isPrintDeposit && hasDeposit) {
            createPrintHeader(true);
            createPrintDeposit();
            createPrintFooter(true);
        }
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
        // QR codes are added only for Faktura documents, and only when the saved model is
        // KPdfFilePrintout, KOtherApplication or KGoogleCloudPrint. Any other model gets no QR
        // section.
        if (mDocument.getType() == DocumentType.Faktura.getValue()) {
            if (_printerModelType == PrinterType.KPdfFilePrintout.getValue()
                    || _printerModelType == PrinterType.KOtherApplication.getValue()
                    || _printerModelType == PrinterType.KGoogleCloudPrint.getValue()) {
                printQRCodes();
            }
        }
        // The company footer comes after the optional QR block, so the codes print above it.
        createPrintFooter4();
        createPageFooter();
    }

    /**
     * Loads the trade document by id and stops through Validate.notNull when none is found. It
     * then sets the print metadata from the title and the customer name, and resolves the price
     * form.
     */
    private void init(Integer documentId) throws Exception {
        this.mDocumentId = documentId;
        // The cast assumes the TradeDocument context always yields a DocumentTradeBL.
        mDocument = (DocumentTradeBL) Document.find(mDocumentId, DocumentContextType.TradeDocument);
        Validate.notNull(mDocument);

        // Builds the metadata title as the title text, a space, the number, " z dnia " and the
        // formatted issue date. With a null issue date the text ends after " z dnia ". The
        // customer name is read through getCustomer(), so the document needs a customer here.
        mStringBuilder.setLength(0);
        mStringBuilder.append((mPrintOptions.isPrintKSeF() && !mDocument.sentToKsef()) ?
                CONFIRMATION_TITLE : INOVICE_NUMBER_TEXT);
        mStringBuilder.append(SPACE_STRING);
        mStringBuilder.append(mDocument.getNumber());
        mStringBuilder.append(" z dnia ");
        mStringBuilder.append(mDocument.getIssueDate() != null ? DateTimeField.formatDateTime(
                mDocument.getIssueDate()) : EMPTY_STRING);
        setMetaData(mStringBuilder.toString(), mDocument.getCustomer().getName());

        // Read once here and reused by the item header, the item rows and the totals row.
        mPriceForm = PriceForm.getPriceForm(mDocument.getPriceForm());
    }

    /**
     * The page header section holds the company header, issue place and dates, the title and the
     * parties block, in that order.
     */
    private void createPageHeader() throws Exception {
        PrintSection docTitleSection = new PrintSection(this, PrintSection.PAGE_HEADER);
        addSection(docTitleSection);

        createCompanyPageHeader(docTitleSection, PrintElement.CPI17, false);
        createIssuePlaceDate(docTitleSection);
        createInvoiceNumber(docTitleSection);
        createSellerRecipient(docTitleSection);
    }

    /**
     * isDeposit first adds three empty rows to set the deposit table apart from the main totals
     * above it. It also switches the name column caption to the deposit label. firstHeader is
     * passed as false here, while the body builders pass true.
     */
    private void createPrintHeader(boolean isDeposit) throws Exception {
        PrintSection printHeaderSection = new PrintSection(this, PrintSection.PRINT_HEADER);
        // Asks the section to repeat its header on each new page.
        printHeaderSection.setPrintHeaderOnNewPage(true);
        addSection(printHeaderSection);
        if (isDeposit) {
            printHeaderSection.createEmptyRow();
            printHeaderSection.createEmptyRow();
            printHeaderSection.createEmptyRow();
        }
        createDetailsTableHeader(printHeaderSection, false, isDeposit);
    }

    /**
     * Same layout as the main body, but createDepositTableRows limits it to deposit lines.
     */
    private void createPrintDeposit() throws Exception {
        PrintSection printBodySection = new PrintSection(this, PrintSection.PRINT_BODY);
        printBodySection.setPrintHeaderOnNewPage(true);
        addSection(printBodySection);
        createDepositTableRows(printBodySection);
    }

    private void createPrintBody() throws Exception {
        PrintSection printBodySection = new PrintSection(this, PrintSection.PRINT_BODY);
        printBodySection.setPrintHeaderOnNewPage(true);
        addSection(printBodySection);
        createDetailsTableRows(printBodySection);
    }

    /**
     * Totals row for the main table, or for the deposit table when isDeposit is true.
     */
    private void createPrintFooter(boolean isDeposit) throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printFooterSection);
        createDetailsTableSummary(printFooterSection, isDeposit);
    }

    private void createPrintFooter1() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printFooterSection);
        createTaxTable(printFooterSection);
    }

    /**
     * keepTogether keeps the amount due, its words and the document remarks in one block.
     */
    private void createPrintFooter2() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        printFooterSection.setKeepTogether(true);
        addSection(printFooterSection);
        createToPay(printFooterSection);
        createDocumentRemarks(printFooterSection);
    }

    private void createPrintFooter3() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printFooterSection);
        createSignatures(printFooterSection);
    }

    /**
     * Wraps the QR block in its own summary section. Only the invoice branch of create calls it.
     */
    private void printQRCodes() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printFooterSection);
        createQRCodes(printFooterSection);
    }

    /**
     * Lays out one QR table. Online mode uses a single bordered full-width column with the primary
     * code. Offline mode uses two 50% columns with the primary and secondary codes side by side. A
     * second row carries the split KSeF id online, or the OFFLINE and CERTYFIKAT captions offline.
     * If no primary code can be made, only the spacer row and an empty table are added.
     */
    private void createQRCodes(PrintSection parentSection) throws Exception {
        parentSection.createEmptyRow();
        PrintRow QRcodesAndDataRow = parentSection.createRow();
        PrintTable.Builder QRcodeAndDataTable = new PrintTable.Builder(QRcodesAndDataRow);
        if (mDocument.isOnlineMode()) {
            QRcodeAndDataTable.columnsCount(1)
                    .columsWidths(new float[]{100f})
                    .keepTogether(true)
                    .setBorders(true);
        } else {
            QRcodeAndDataTable.columnsCount(2)
                    .columsWidths(new float[]{50f, 50f})
                    .keepTogether(true);
        }
        PrintTable QRcodeAndDataTableRes = QRcodeAndDataTable.build();
        QRcodesAndDataRow.add(QRcodeAndDataTableRes);

        // Both bitmaps are requested in every mode, and each request makes its own repository
        // lookup in getLink, although online mode prints only the primary code.
        Bitmap primaryQR = getQRCodeBitmap(false);
        Bitmap secondaryQR = getQRCodeBitmap(true);

        if (primaryQR != null) {
            PrintRow table1Row1 = QRcodeAndDataTableRes.createRow(parentSection);
            addTableColumnQRCode(table1Row1, primaryQR);

            // The secondary code is placed only offline and only when it could be encoded. The
            // CERTYFIKAT caption below is added offline either way.
            if (!mDocument.isOnlineMode() && secondaryQR != null) {
                addTableColumnQRCode(table1Row1, secondaryQR);
            }

            PrintRow table1Row2 = QRcodeAndDataTableRes.createRow(parentSection);
            table1Row2.setFontOptions(PrintElement.DOUBLE_WIDE);

            if (mDocument.isOnlineMode()) {
                // The id stored by the QR repository takes precedence. The document's own KSeF id
                // is the fallback when that id is null or empty, and with both missing the second
                // row gets no cells.
                String KSeFId = new QRCodeKSeFRepository(null).getKSeFId(mDocumentId);

                if (KSeFId == null || KSeFId.isEmpty()) {
                    KSeFId = mDocument.getKsefId();
                }

                if (KSeFId != null && !KSeFId.isEmpty()) {
                    // split the KSeF number after its second hyphen
                    int hyphenIndex = KSeFId.indexOf('-');
                    int secondHyphenIndex = KSeFId.indexOf('-', hyphenIndex + 1);
                    // For an id shaped AAA-BBB-CCC the hyphens sit at 3 and 7, so splitIndex is 8,
                    // giving AAA-BBB- and CCC. With one hyphen or none the second indexOf returns
                    // -1 and splitIndex becomes 0. The first cell is then empty and the whole id
                    // lands in the second.
                    int splitIndex = secondHyphenIndex + 1;
                    String firstHalf = KSeFId.substring(0, splitIndex);
                    String secondHalf = KSeFId.substring(splitIndex);
                    // Both halves go into 30-character left-aligned cells of the double-wide row.
                    addTableColum(table1Row2, firstHalf, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
                    addTableColum(table1Row2, secondHalf, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
                }
            } else {
                addTableColum(table1Row2, "OFFLINE", 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
            }

            if (!mDocument.isOnlineMode()) {
                addTableColum(table1Row2, "CERTYFIKAT", 30, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
            }
        }
    }

    /**
     * Returns a QR bitmap for the link chosen by getLink. It returns null when the link is null or
     * empty, or when encoding fails.
     */
    private Bitmap getQRCodeBitmap(boolean isSecondary) throws Exception {
        String link = getLink(isSecondary);
        if (link != null && !link.isEmpty()) {
            try {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                // The code is requested at 200 by 200, and the bitmap below is sized from the
                // returned matrix's own width and height.
                BitMatrix bitMatrix = multiFormatWriter.encode(link, BarcodeFormat.QR_CODE, 200, 200);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // RGB_565 has no alpha channel. Each matrix cell becomes one opaque pixel: black
                // when set, white otherwise.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
                return bitmap;
            } catch (WriterException e) {
                ExceptionHandler.handleException(e);
                return null;
            }
        }
        return null;
    }

    private String getLink(boolean isSecondary) throws Exception {
        // A new repository is created and queried on every call, so one QR block reads the stored
        // links twice.
        QRCodeKSeFRepository qrCodeKSeFRepository = new QRCodeKSeFRepository(null);
        ArrayList<String> links = qrCodeKSeFRepository.getLinks(mDocumentId);
        // In online mode the first stored link is used.
        // Offline, the link containing "certificate" is the secondary code and the other is the
        // primary, whatever order they are stored in. Index 1 is read, so both links must be
        // present. An empty list gives "", which yields no code.
        if (mDocument.isOnlineMode()) {
            return links.isEmpty() ? "" : links.get(0);
        } else {
            if (!links.isEmpty()) {
                if (!isSecondary) {
                    if (links.get(0).contains("certificate")) {
                        return links.get(1);
                    } else {
                        return links.get(0);
                    }
                } else {
                    if (links.get(0).contains("certificate")) {
                        return links.get(0);
                    } else {
                        return links.get(1);
                    }
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Adds one borderless QR cell. Horizontal alignment is 0 in online mode and 1 offline, and the
     * online flag is passed to the cell as well.
     */
    public void addTableColumnQRCode(PrintRow row, Bitmap bitmap) throws Exception {
        PrintQRCode.Builder table1Row1CellBuilder = new PrintQRCode.Builder(row);
        table1Row1CellBuilder.bitmap(bitmap);
        table1Row1CellBuilder.setBorders(false);
        table1Row1CellBuilder.setHorizontalAlignment(mDocument.isOnlineMode() ? 0 : 1);
        table1Row1CellBuilder.setIsOnline(mDocument.isOnlineMode());
        PrintQRCode table1Row1Cell = table1Row1CellBuilder.build();
        row.add(table1Row1Cell);
    }

    /**
     * Adds the company footer at 17 characters per inch.
     */
    private void createPrintFooter4() throws Exception {
        PrintSection printFooterSection = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        addSection(printFooterSection);
        createCompanyPrintFooter(printFooterSection, PrintElement.CPI17, false);
    }

    /**
     * Builds a two-column block with a right-aligned label on the left and a value on the right.
     * It holds the issue place (only when non-empty), the issue date and the delivery or service
     * date.
     */
    private void createIssuePlaceDate(PrintSection sectionPrint) throws Exception {
        // The block is 136 characters wide. maxValueSize is the share given to the value, and the
        // label gets the rest.
        int fixedHalfSize = 24 + 112;
        int maxValueSize = 110;

        String issuePlace = mDocument.getIssuePlace() == null ? EMPTY_STRING : mDocument.getIssuePlace();

        // The value column fits the place name plus two characters, with a floor of 12 and the
        // default 110 as the cap. An 8-character name needs 10, so the value gets 12 and the label
        // 124. A 30-character name gives 32 and 104. A 120-character name needs 122, which exceeds
        // 110, so the sizes stay 110 and 26.
        int requiredSpace = issuePlace.length() + 2;
        if (requiredSpace <= maxValueSize) {
            if (requiredSpace >= 12) {
                maxValueSize = requiredSpace;
            } else {
                maxValueSize = 12;
            }
        }
        int labelSpace = fixedHalfSize - maxValueSize;

        PrintRow sectionPrintRow = sectionPrint.createRow();

        // The column percentages follow the same ratio. A value size of 12 out of 136 gives a
        // value column of about 8.8% and a label column of about 91.2%.
        float valueWidth = 100 * ((float) maxValueSize / fixedHalfSize);
        PrintTable.Builder headerPrintTableBuilder = new PrintTable.Builder(sectionPrintRow);
        headerPrintTableBuilder.columnsCount(2)
                .columsWidths(new float[]{100 - valueWidth, valueWidth})
                .keepTogether(true);
        PrintTable headerPrintTable = headerPrintTableBuilder.build();
        sectionPrintRow.add(headerPrintTable);

        // An empty or null issue place skips this row instead of printing a bare label.
        if (issuePlace.length() > 0) {
            PrintRow headerPrintRow1 = headerPrintTable.createRow(sectionPrint);
            headerPrintRow1.setFontDensity(PrintElement.CPI17);

            TextField.Builder titleBuilder = new TextField.Builder(headerPrintRow1);
            titleBuilder.value(ISSUE_PLACE_TEXT).widthChar(labelSpace).alignText(PrintElement.ALIGN_RIGHT);
            titleBuilder.elementType(PrintElement.TYPE_CELL);
            headerPrintRow1.add(titleBuilder.build());

            TextField.Builder contentBuilder = new TextField.Builder(headerPrintRow1);
            contentBuilder.value(issuePlace).widthChar(maxValueSize).alignText(PrintElement.ALIGN_RIGHT);
            contentBuilder.elementType(PrintElement.TYPE_CELL);
            headerPrintRow1.add(contentBuilder.build());
        }

        PrintRow headerPrintRow2 = headerPrintTable.createRow(sectionPrint);
        headerPrintRow2.setFontDensity(PrintElement.CPI17);

        TextField.Builder titleBuilder = new TextField.Builder(headerPrintRow2);
        titleBuilder.value(ISSUE_DATE_TEXT).widthChar(labelSpace).alignText(PrintElement.ALIGN_RIGHT);
        titleBuilder.elementType(PrintElement.TYPE_CELL);
        headerPrintRow2.add(titleBuilder.build());

        DateTimeField.Builder contentBuilder = new DateTimeField.Builder(headerPrintRow2);
        // A null date is passed as an empty string, so the label still prints with a blank value.
        if (mDocument.getIssueDate() != null)
            contentBuilder.value(mDocument.getIssueDate());
        else
            contentBuilder.value(EMPTY_STRING);
        contentBuilder.format("yyyy<date_sep>MM<date_sep>dd").widthChar(maxValueSize);
        contentBuilder.alignText(PrintElement.ALIGN_RIGHT);
        contentBuilder.elementType(PrintElement.TYPE_CELL);
        headerPrintRow2.add(contentBuilder.build());


        PrintRow headerPrintRow3 = headerPrintTable.createRow(sectionPrint);
        headerPrintRow3.setFontDensity(PrintElement.CPI17);

        TextField.Builder titleBuilder1 = new TextField.Builder(headerPrintRow3);
        titleBuilder1.value(SELL_DATE_TEXT).widthChar(labelSpace).alignText(PrintElement.ALIGN_RIGHT);
        titleBuilder1.elementType(PrintElement.TYPE_CELL);
        headerPrintRow3.add(titleBuilder1.build());

        DateTimeField.Builder contentBuilder1 = new DateTimeField.Builder(headerPrintRow3);
        if (mDocument.getSellDate() != null)
            contentBuilder1.value(mDocument.getSellDate());
        else
            contentBuilder1.value(EMPTY_STRING);
        contentBuilder1.format("yyyy<date_sep>MM<date_sep>dd").widthChar(maxValueSize);
        contentBuilder1.alignText(PrintElement.ALIGN_RIGHT);
        contentBuilder1.elementType(PrintElement.TYPE_CELL);
        headerPrintRow3.add(contentBuilder1.build());

        // Spacer row before the title.
        sectionPrint.createEmptyRow();
    }

    /**
     * Prints the title with the document number in a full-width single-column table, bold and
     * double wide at 12 characters per inch. The original/copy caption can follow under it.
     */
    private void createInvoiceNumber(PrintSection sectionPrint) throws Exception {
        PrintRow invoiceNumberTableRow = sectionPrint.createRow();
        PrintTable.Builder invoiceNumberPrintTableBuilder = new PrintTable.Builder(invoiceNumberTableRow);
        invoiceNumberPrintTableBuilder.columnsCount(1)
                .columsWidths(new float[]{100})
                .keepTogether(true);
        PrintTable invoiceNumberPrintTable = invoiceNumberPrintTableBuilder.build();
        invoiceNumberTableRow.add(invoiceNumberPrintTable);

        PrintRow invoiceNumberPrintRow1 = invoiceNumberPrintTable.createRow(sectionPrint);
        invoiceNumberPrintRow1.setFontDensity(PrintElement.CPI12);

        TextField.Builder titleBuilder = new TextField.Builder(invoiceNumberPrintRow1);
        // Same title choice as in init but without the date. It uses the confirmation title when
        // KSeF printing is on and the document was not sent, and the invoice or receipt text
        // otherwise.
        mStringBuilder.setLength(0);
        mStringBuilder.append((mPrintOptions.isPrintKSeF() && !mDocument.sentToKsef()) ?
                CONFIRMATION_TITLE : INOVICE_NUMBER_TEXT);
        mStringBuilder.append(SPACE_STRING);
        mStringBuilder.append(mDocument.getNumber());
        titleBuilder.value(mStringBuilder.toString()).widthChar(-1);
        titleBuilder.alignText(PrintElement.ALIGN_CENTER).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
        titleBuilder.elementType(PrintElement.TYPE_CELL);
        invoiceNumberPrintRow1.add(titleBuilder.build());

        if (mPrintOptions.isPrintTitleOrginalOrCopyt()) {
            // Row left unfilled as a gap between the title and the caption.
            invoiceNumberPrintTable.createRow(sectionPrint);

            PrintRow invoiceNumberPrintRow3 = invoiceNumberPrintTable.createRow(sectionPrint);
            invoiceNumberPrintRow3.setFontDensity(PrintElement.CPI12);

            TextField.Builder title1Builder = new TextField.Builder(invoiceNumberPrintRow3);
            title1Builder.value(ORIGINAL_COPY_TEXT).widthChar(-1);
            title1Builder.alignText(PrintElement.ALIGN_CENTER);
            title1Builder.elementType(PrintElement.TYPE_CELL);
            invoiceNumberPrintRow3.add(title1Builder.build());
        }

        sectionPrint.createEmptyRow(true);
    }

    /**
     * Builds the parties block. The first table pairs the seller, which is the company turned into
     * a temporary Customer, with the recipient. The second table pairs the seller's payment form,
     * term, bank, account and delivery address with the payer's lines when the payer differs from
     * the recipient. The optional warehouse documents table follows, and every row is marked to
     * print only on the first page.
     */
    private void createSellerRecipient(PrintSection sectionPrint) throws Exception {
        // The company data is copied into a fresh Customer so that createCustomerAdressColumn
        // formats seller and customers alike. taxPayer 1 makes it print the NIP line.
        Customer customerCompany = new Customer();
        customerCompany.prepareNew();
        customerCompany.setFullName(mCompany.getCompanyFullName());
        customerCompany.setNip(mCompany.getNip());
        customerCompany.setTaxPayer(1);
        customerCompany.setPostalCode(mCompany.getPostalCode());
        customerCompany.setCity(mCompany.getCity());
        customerCompany.setStreet(mCompany.getStreet());
        customerCompany.setLocumNumber(mCompany.getLocumNumber());
        customerCompany.setBdoNumber(mCompany.getBdoNumber());

        Customer customer = mDocument.getCustomer();
        // The payer is looked up by the document's payer id and may be null.
        Customer buyer = Customer.find(mDocument.getPayerId());

        String buyerName = RECIPIENT_TEXT;
        // Recipient and payer count as one party only when both exist and their ids compare equal.
        // The right header then reads Nabywca/płatnik, and the payer object is printed as the
        // customer.
        boolean buyerIsCustomer = customer != null && buyer != null && customer.getCustomerId().compareTo(buyer.getCustomerId()) == 0;

        // Each side column is 67 characters wide. Two of them plus the 2-character gap make 136,
        // the same width createIssuePlaceDate uses.
        int titleMaxWidth = 67;
        List<String> nameColumn = new ArrayList<>();
        List<String> addressColumn = new ArrayList<>();
        List<String> buyerColumn = new ArrayList<>();

        if (buyerIsCustomer) {
            buyerName = RECIPIENT_PAYER_TEXT;
            customer = buyer;
        } else if (buyer != null) {
            // When the payer differs, its name and address lines are gathered in buyerColumn,
            // which the second table prints down its right column. With no payer, buyerColumn
            // stays empty.
            textToRows(buyerColumn, buyer.getFullName(), titleMaxWidth, 0);
            createCustomerAdressColumn(buyerColumn, buyer);
        }

        textToRows(nameColumn, customerCompany.getFullName(), titleMaxWidth, 2);
        textToRows(addressColumn, customer.getFullName(), titleMaxWidth, 2);

        PrintRow printHeaderRow1 = sectionPrint.createRow();
        // Printed only on the first page, like every row of the parties tables.
        printHeaderRow1.setPrintOnlyOnFirstPage(true);
        PrintTable.Builder SellerAndBuyerPrintTable1Builder = new PrintTable.Builder(printHeaderRow1);
        SellerAndBuyerPrintTable1Builder.headerRows(1)
                .columnsCount(3)
                .columsWidths(new float[]{48, 2, 48})
                .keepTogether(true);
        PrintTable SellerAndBuyerPrintTable1 = SellerAndBuyerPrintTable1Builder.build();
        printHeaderRow1.add(SellerAndBuyerPrintTable1);

        PrintRow SellerAndBuyerPrintTable1Header1 = SellerAndBuyerPrintTable1.createRow(sectionPrint);
        TextField.Builder SellerAndBuyerPrintTable1Header1TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable1Header1);
        SellerAndBuyerPrintTable1Header1TextBuilder.value(SELLER_TEXT).widthChar(titleMaxWidth).addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
        SellerAndBuyerPrintTable1Header1TextBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
        SellerAndBuyerPrintTable1Header1.add(SellerAndBuyerPrintTable1Header1TextBuilder.build());

        addTableColum(SellerAndBuyerPrintTable1Header1, EMPTY_STRING, 2, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

        TextField.Builder SellerAndBuyerPrintTable1Header2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable1Header1);
        // The right header starts at character 69, past the left column and the gap.
        SellerAndBuyerPrintTable1Header2TextBuilder.value(buyerName).widthChar(titleMaxWidth).xPosChar(titleMaxWidth + 2)
                .addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
        SellerAndBuyerPrintTable1Header2TextBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
        SellerAndBuyerPrintTable1Header1.add(SellerAndBuyerPrintTable1Header2TextBuilder.build());

        // The name lines are passed with font options 1, and the address lines added below with 0.
        createPrintColumns(sectionPrint, SellerAndBuyerPrintTable1, nameColumn, addressColumn, titleMaxWidth, 1);

        // The same lists are cleared and refilled with the address lines of the seller and the
        // customer.
        nameColumn.clear();
        addressColumn.clear();

        createCustomerAdressColumn(nameColumn, customerCompany);
        createCustomerAdressColumn(addressColumn, customer);

        createPrintColumns(sectionPrint, SellerAndBuyerPrintTable1, nameColumn, addressColumn, titleMaxWidth, 0);

        sectionPrint.createEmptyRow();

        // The payment form is looked up by id and may be null, which the value cell below handles.
        PaymentForm paymentForm = PaymentForm.find(mDocument.getPaymentFormId());

        PrintRow printHeaderRow2 = sectionPrint.createRow();
        printHeaderRow2.setPrintOnlyOnFirstPage(true);
        PrintTable.Builder SellerAndBuyerPrintTable2Builder = new PrintTable.Builder(printHeaderRow2);
        // Four columns: 12% label, 36% value, 2% gap and 48% for payer lines. The label and value
        // together take the same 48% as the left column of the first table.
        SellerAndBuyerPrintTable2Builder.headerRows(1)
                .columnsCount(4)
                .columsWidths(new float[]{12, 36, 2, 48})
                .keepTogether(true);
        PrintTable SellerAndBuyerPrintTable2 = SellerAndBuyerPrintTable2Builder.build();
        printHeaderRow2.add(SellerAndBuyerPrintTable2);

        PrintRow SellerAndBuyerPrintTable2Header1 = SellerAndBuyerPrintTable2.createRow(sectionPrint);
        mStringBuilder.setLength(0);
        mStringBuilder.append(PAYMENT_FORM_TEXT).append(SPACE_STRING);
        // currentWidth is the label length including its trailing space. "Sposób zapłaty: " is 15
        // characters, so the payment form name gets 67 − 15 = 52.
        int currentWidth = mStringBuilder.length();
        TextField.Builder SellerAndBuyerPrintRow2CellSellerTextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Header1);
        SellerAndBuyerPrintRow2CellSellerTextBuilder.value(mStringBuilder.toString()).widthChar(currentWidth)
                .addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        SellerAndBuyerPrintRow2CellSellerTextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
        SellerAndBuyerPrintTable2Header1.add(SellerAndBuyerPrintRow2CellSellerTextBuilder.build());

        TextField.Builder SellerAndBuyerPrintRow2CellBuyerTextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Header1);
        // With no payment form found, a single space is printed.
        SellerAndBuyerPrintRow2CellBuyerTextBuilder.value(paymentForm != null ? paymentForm.getName() : SPACE_STRING).widthChar(titleMaxWidth - currentWidth);
        SellerAndBuyerPrintRow2CellBuyerTextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
        SellerAndBuyerPrintTable2Header1.add(SellerAndBuyerPrintRow2CellBuyerTextBuilder.build());

        addTableColum(SellerAndBuyerPrintTable2Header1, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

        // The Nabywca/płatnik header goes over the right column only when there are separate payer
        // lines.
        if (buyerColumn.size() > 0) {
            TextField.Builder SellerAndBuyerPrintTable2Header1Cell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Header1);
            SellerAndBuyerPrintTable2Header1Cell2TextBuilder.value(RECIPIENT_PAYER_TEXT).widthChar(titleMaxWidth)
                    .xPosChar(titleMaxWidth + 2).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
            SellerAndBuyerPrintTable2Header1Cell2TextBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
            SellerAndBuyerPrintTable2Header1.add(SellerAndBuyerPrintTable2Header1Cell2TextBuilder.build());

        } else {
            TextField.Builder SellerAndBuyerPrintTable2Header1Cell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Header1);
            SellerAndBuyerPrintTable2Header1Cell2TextBuilder.value(EMPTY_STRING);
            SellerAndBuyerPrintTable2Header1Cell2TextBuilder.elementType(PrintElement.TYPE_CELL);
            SellerAndBuyerPrintTable2Header1.add(SellerAndBuyerPrintTable2Header1Cell2TextBuilder.build());
        }


        PrintRow SellerAndBuyerPrintTable2Row2 = SellerAndBuyerPrintTable2.createRow(sectionPrint);
        // With a positive term the row holds an empty first cell and then the term text starting
        // at character 15, under the payment form name. With no term, two empty coloured cells of
        // 18 and 30 characters fill the left side instead.
        if (mDocument.getPaymentTerm() > 0) {
            SellerAndBuyerPrintTable2Row2.add(new TextField.Builder(SellerAndBuyerPrintTable2Row2)
                    .elementType(PrintElement.TYPE_CELL_COLOR).build());
            String paymentTermText = String.format(PAYMENT_TERM_TEXT, mDocument.getPaymentTerm(),
                    mDocument.getPaymentDate() != null ? DateTimeField.formatDateTime(mDocument.getPaymentDate()) : EMPTY_STRING);

            TextField.Builder SellerAndBuyerPrintTable2Row2Cell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row2);
            SellerAndBuyerPrintTable2Row2Cell2TextBuilder.value(paymentTermText).xPosChar(currentWidth);
            SellerAndBuyerPrintTable2Row2Cell2TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2Row2.add(SellerAndBuyerPrintTable2Row2Cell2TextBuilder.build());

        } else {
            addTableColum(SellerAndBuyerPrintTable2Row2, EMPTY_STRING, 18, PrintElement.ALIGN_LEFT,
                    null, PrintElement.TYPE_CELL_COLOR);
            addTableColum(SellerAndBuyerPrintTable2Row2, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT,
                    null, PrintElement.TYPE_CELL_COLOR);
        }

        addTableColum(SellerAndBuyerPrintTable2Row2, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

        // Index of the next buyerColumn line to print. Each row that prints one advances it, so
        // the payer lines flow down beside the bank, account and delivery rows.
        int bankStartRow = 0;
        if (buyerColumn.size() > 0) {
            TextField.Builder SellerAndBuyerPrintTable2Row2Cell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row2);
            SellerAndBuyerPrintTable2Row2Cell2TextBuilder.value(buyerColumn.get(0)).widthChar(titleMaxWidth).xPosChar(titleMaxWidth + 2);
            SellerAndBuyerPrintTable2Row2Cell2TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2Row2.add(SellerAndBuyerPrintTable2Row2Cell2TextBuilder.build());
            // The first payer line filled this row, so the next row continues from index 1.
            bankStartRow = 1;

        } else {
            TextField.Builder SellerAndBuyerPrintTable2Row2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row2);
            SellerAndBuyerPrintTable2Row2TextBuilder.value(EMPTY_STRING);
            SellerAndBuyerPrintTable2Row2TextBuilder.elementType(PrintElement.TYPE_CELL);
            SellerAndBuyerPrintTable2Row2.add(SellerAndBuyerPrintTable2Row2TextBuilder.build());
        }

        PrintRow SellerAndBuyerPrintTable2Row3 = SellerAndBuyerPrintTable2.createRow(sectionPrint);
        mStringBuilder.setLength(0);
        mStringBuilder.append(BANK_TEXT).append(SPACE_STRING);
        // "Bank: " is 6 characters. After the subtraction below, currentWidth holds the remaining
        // 61 characters, and the bank name is handed to textToRows with that width.
        currentWidth = mStringBuilder.length();
        TextField.Builder SellerAndBuyerPrintRow3Cell1TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row3);
        SellerAndBuyerPrintRow3Cell1TextBuilder.value(mStringBuilder.toString()).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        SellerAndBuyerPrintRow3Cell1TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
        SellerAndBuyerPrintTable2Row3.add(SellerAndBuyerPrintRow3Cell1TextBuilder.build());

        List<String> bankCol = new ArrayList<>();
        String bankName = mCompany.getBankName();
        currentWidth = titleMaxWidth - currentWidth;

        textToRows(bankCol, bankName, currentWidth, 0);


        // With no bank-name line, an empty 30-character coloured cell takes its place.
        if (bankCol.size() > 0
        ) {
            TextField.Builder SellerAndBuyerPrintTable2Row3Cell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row3);
            SellerAndBuyerPrintTable2Row3Cell2TextBuilder.value(bankCol.get(0)).widthChar(currentWidth);
            SellerAndBuyerPrintTable2Row3Cell2TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2Row3.add(SellerAndBuyerPrintTable2Row3Cell2TextBuilder.build());

        } else {
            addTableColum(SellerAndBuyerPrintTable2Row3, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT,
                    null, PrintElement.TYPE_CELL_COLOR);
        }

        addTableColum(SellerAndBuyerPrintTable2Row3, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

        if (buyerColumn.size() > bankStartRow
        ) {
            TextField.Builder SellerAndBuyerPrintTable2Row3Cell3TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row3);
            SellerAndBuyerPrintTable2Row3Cell3TextBuilder.value(buyerColumn.get(bankStartRow)).widthChar(titleMaxWidth)
                    .xPosChar(titleMaxWidth + 2);
            SellerAndBuyerPrintTable2Row3Cell3TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2Row3.add(SellerAndBuyerPrintTable2Row3Cell3TextBuilder.build());
            bankStartRow++;

        } else {
            TextField.Builder SellerAndBuyerPrintTable2Row3Cell3TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2Row3);
            SellerAndBuyerPrintTable2Row3Cell3TextBuilder.value(EMPTY_STRING);
            SellerAndBuyerPrintTable2Row3Cell3TextBuilder.elementType(PrintElement.TYPE_CELL);
            SellerAndBuyerPrintTable2Row3.add(SellerAndBuyerPrintTable2Row3Cell3TextBuilder.build());
        }
        // Each bank-name line after the first gets its own row. The row holds an empty
        // 12-character label cell, then the text at x position 67 − 61 = 6 under the first bank
        // line, then the gap, then either the next payer line or padding.
        for (int i = 1; i < bankCol.size(); i++) {
            PrintRow SellerAndBuyerPrintTable2RowX = SellerAndBuyerPrintTable2.createRow(sectionPrint);
            addTableColum(SellerAndBuyerPrintTable2RowX, EMPTY_STRING, 12, PrintElement.ALIGN_LEFT,
                    null, PrintElement.TYPE_CELL_COLOR);

            TextField.Builder SellerAndBuyerPrintTable2RowXCell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowX);
            SellerAndBuyerPrintTable2RowXCell2TextBuilder.value(bankCol.get(i)).widthChar(currentWidth).xPosChar(titleMaxWidth - currentWidth);
            SellerAndBuyerPrintTable2RowXCell2TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2RowX.add(SellerAndBuyerPrintTable2RowXCell2TextBuilder.build());

            addTableColum(SellerAndBuyerPrintTable2RowX, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

            if (buyerColumn.size() > bankStartRow
            ) {
                TextField.Builder SellerAndBuyerPrintTable2RowXCell3TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowX);
                SellerAndBuyerPrintTable2RowXCell3TextBuilder.value(buyerColumn.get(bankStartRow)).widthChar(titleMaxWidth);
                SellerAndBuyerPrintTable2RowXCell3TextBuilder.xPosChar(titleMaxWidth + 2);

                // Payer lines at indexes 0 to 2 are coloured, and later ones keep the builder's
                // default element type.
                if (bankStartRow < 3)
                    SellerAndBuyerPrintTable2RowXCell3TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);

                SellerAndBuyerPrintTable2RowX.add(SellerAndBuyerPrintTable2RowXCell3TextBuilder.build());
                bankStartRow++;

            } else if (bankStartRow > 0) {
                // With no payer line left, the padding cell is coloured when payer lines were
                // printed (bankStartRow above 0) and plain when there were none.
                addTableColum(SellerAndBuyerPrintTable2RowX, EMPTY_STRING, 48, PrintElement.ALIGN_LEFT,
                        null, PrintElement.TYPE_CELL_COLOR);
            } else {
                addTableColum(SellerAndBuyerPrintTable2RowX, EMPTY_STRING, 48, PrintElement.ALIGN_LEFT,
                        null, PrintElement.TYPE_CELL);
            }
        }

        PrintRow SellerAndBuyerPrintTable2RowX = SellerAndBuyerPrintTable2.createRow(sectionPrint);
        mStringBuilder.setLength(0);
        mStringBuilder.append(BANK_ACCOUNT_TEXT).append(SPACE_STRING);
        // "Nr konta: " is 10 characters, leaving 57 for the account number.
        currentWidth = mStringBuilder.length();
        TextField.Builder SellerAndBuyerPrintTable2RowXCell1TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowX);
        SellerAndBuyerPrintTable2RowXCell1TextBuilder.value(mStringBuilder.toString()).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        SellerAndBuyerPrintTable2RowXCell1TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
        SellerAndBuyerPrintTable2RowX.add(SellerAndBuyerPrintTable2RowXCell1TextBuilder.build());

        TextField.Builder SellerAndBuyerPrintTable2RowXCell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowX);
        SellerAndBuyerPrintTable2RowXCell2TextBuilder.value(mCompany.getAccountNumber()).widthChar(titleMaxWidth - currentWidth);
        SellerAndBuyerPrintTable2RowXCell2TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
        SellerAndBuyerPrintTable2RowX.add(SellerAndBuyerPrintTable2RowXCell2TextBuilder.build());

        addTableColum(SellerAndBuyerPrintTable2RowX, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

        if (buyerColumn.size() > bankStartRow
        ) {
            TextField.Builder SellerAndBuyerPrintTable2RowXCell3TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowX);
            SellerAndBuyerPrintTable2RowXCell3TextBuilder.value(buyerColumn.get(bankStartRow)).widthChar(titleMaxWidth)
                    .xPosChar(titleMaxWidth + 2);
            SellerAndBuyerPrintTable2RowXCell3TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2RowX.add(SellerAndBuyerPrintTable2RowXCell3TextBuilder.build());
            bankStartRow++;

        } else {
            TextField.Builder SellerAndBuyerPrintTable2RowXCell3TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowX);
            SellerAndBuyerPrintTable2RowXCell3TextBuilder.value(EMPTY_STRING);
            SellerAndBuyerPrintTable2RowXCell3TextBuilder.elementType(PrintElement.TYPE_CELL);
            SellerAndBuyerPrintTable2RowX.add(SellerAndBuyerPrintTable2RowXCell3TextBuilder.build());
        }

        // The delivery row is added only when the document has a delivery address id. It has no
        // right-hand cell, so it uses up no payer line.
        Integer deliveryId = mDocument.getDeliveryAddressId();
        if (deliveryId != null) {
            PrintRow SellerAndBuyerPrintTable2RowY = SellerAndBuyerPrintTable2.createRow(sectionPrint);

            mStringBuilder.setLength(0);
            mStringBuilder.append(DELIVERY_ADDRESS_TEXT).append(SPACE_STRING);
            currentWidth = mStringBuilder.length();
            TextField.Builder SellerAndBuyerPrintTable2RowYCell1TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowY);
            SellerAndBuyerPrintTable2RowYCell1TextBuilder.value(mStringBuilder.toString()).addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.ITALIC);
            SellerAndBuyerPrintTable2RowYCell1TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2RowY.add(SellerAndBuyerPrintTable2RowYCell1TextBuilder.build());

            TextField.Builder SellerAndBuyerPrintTable2RowYCell2TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowY);
            DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryId);

            String adres = deliveryAddress.getPostalCode();
            adres += " " + deliveryAddress.getCity();
            adres += ", ";

            // A street ending in a digit with a non-empty locum number is trimmed and joined to
            // the number with "/". Otherwise a space separates them. Street "Long 5" with locum 3
            // gives "Long 5/3", street "Long" gives "Long 3", and a null locum adds only the
            // space.
            boolean endsWithDigitAndLocum = deliveryAddress.getStreet().trim().matches("^.*\\d$") &&
                    deliveryAddress.getLocumNumber() != null && !deliveryAddress.getLocumNumber().isEmpty();
            String street = deliveryAddress.getStreet();
            adres += endsWithDigitAndLocum ? street.trim() : street;
            adres += (endsWithDigitAndLocum ? "/" : " ")
                    + (deliveryAddress.getLocumNumber() != null ? deliveryAddress.getLocumNumber() : EMPTY_STRING);

            SellerAndBuyerPrintTable2RowYCell2TextBuilder.value(adres).widthChar(titleMaxWidth - currentWidth);
            SellerAndBuyerPrintTable2RowYCell2TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2RowY.add(SellerAndBuyerPrintTable2RowYCell2TextBuilder.build());

            addTableColum(SellerAndBuyerPrintTable2RowY, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        }

        // Payer lines not yet printed get rows of their own with empty coloured left cells, so the
        // whole payer block prints even when the seller side is shorter.
        while (buyerColumn.size() > bankStartRow
        ) {
            PrintRow SellerAndBuyerPrintTable2RowZ = SellerAndBuyerPrintTable2.createRow(sectionPrint);

            addTableColum(SellerAndBuyerPrintTable2RowZ, EMPTY_STRING, 12, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
            addTableColum(SellerAndBuyerPrintTable2RowZ, EMPTY_STRING, 30, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_COLOR);
            addTableColum(SellerAndBuyerPrintTable2RowZ, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

            TextField.Builder SellerAndBuyerPrintTable2RowZCell3TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable2RowZ);
            SellerAndBuyerPrintTable2RowZCell3TextBuilder.value(buyerColumn.get(bankStartRow)).widthChar(titleMaxWidth).xPosChar(titleMaxWidth + 2);
            SellerAndBuyerPrintTable2RowZCell3TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
            SellerAndBuyerPrintTable2RowZ.add(SellerAndBuyerPrintTable2RowZCell3TextBuilder.build());
            bankStartRow++;
        }
        sectionPrint.createEmptyRow(true);

        // The warehouse documents table spans the full width. Except for PDF-file or
        // other-application output, its description is handed to textToRows with width 134, twice
        // the side column.
        if (mPrintOptions.isPrintWarehouseDocument()) {
            PrintRow printHeaderRow4 = sectionPrint.createRow();
            printHeaderRow4.setPrintOnlyOnFirstPage(true);
            PrintTable.Builder SellerAndBuyerPrintTable4Builder = new PrintTable.Builder(printHeaderRow4);
            SellerAndBuyerPrintTable4Builder.headerRows(1)
                    .columnsCount(1)
                    .columsWidths(new float[]{100})
                    .keepTogether(true);
            PrintTable SellerAndBuyerPrintTable4 = SellerAndBuyerPrintTable4Builder.build();
            printHeaderRow4.add(SellerAndBuyerPrintTable4);

            PrintRow SellerAndBuyerPrintTable4Header1 = SellerAndBuyerPrintTable4.createRow(sectionPrint);
            TextField.Builder SellerAndBuyerPrintTable4Header1TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable4Header1);
            SellerAndBuyerPrintTable4Header1TextBuilder.value(WAREHOUSE_DOCUMENTS_TEXT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            SellerAndBuyerPrintTable4Header1TextBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
            SellerAndBuyerPrintTable4Header1.add(SellerAndBuyerPrintTable4Header1TextBuilder.build());

            List<String> warehouseDocumentRows = new ArrayList<>();
            if (mPdfFilePrinter) {
                warehouseDocumentRows.add(mDocument.getWarehouseDocumentsDescription());
            } else {
                textToRows(warehouseDocumentRows, mDocument.getWarehouseDocumentsDescription(),
                        titleMaxWidth * 2, 0);
            }
            for (String warehouseDocRow : warehouseDocumentRows) {
                PrintRow SellerAndBuyerPrintTable4RowX = SellerAndBuyerPrintTable4.createRow(sectionPrint);
                TextField.Builder SellerAndBuyerPrintTable4RowXCell1TextBuilder = new TextField.Builder(SellerAndBuyerPrintTable4RowX);
                SellerAndBuyerPrintTable4RowXCell1TextBuilder.value(warehouseDocRow).addFontOption(PrintElement.NORMAL);
                SellerAndBuyerPrintTable4RowXCell1TextBuilder.elementType(PrintElement.TYPE_CELL_COLOR);
                SellerAndBuyerPrintTable4RowX.add(SellerAndBuyerPrintTable4RowXCell1TextBuilder.build());
            }
            sectionPrint.createEmptyRow(true);
        }
    }

    /**
     * Builds the item table header (a rule, three label rows, a rule) and returns the table for
     * the caller's rows. Columns in order: index, name, optional PKWiU or CN code, quantity, unit,
     * optional list price and discount, price after discounts, net worth, rate, tax amount and
     * gross worth. The character widths here must match createDetailRow, and the percentage widths
     * must match the totals table.
     */
    private PrintTable createDetailsTableHeader(PrintSection parentSection, boolean firstHeader, boolean isDeposit) throws Exception {
        final int columnsWorth = 11;
        final int columnsPrice = 10;
        final int columnsTax = 2;

        final int lineWorthNetCharCount = columnsWorth;
        final int lineTaxValueCharCount = columnsTax;
        final int lineTaxCharCount = columnsPrice;
        final int lineWorthGrossCharCount = columnsWorth;

        final int lineIndexCharCount = 3;

        // The name column widens from 30 to 49 characters when the discount columns, of 11 and 6
        // characters, are not printed.
        int lineNameCharCount = 30;
        if (!mPrintOptions.isPrintDiscount())
            lineNameCharCount += 19;

        final int lineCodePKWiUCharCount = 14;
        final String CNCodeName = DETAIL_CN_TEXT;
        final String PKWiUName = DETAIL_PKWIU_TEXT;

        final int lineQuantityCharCount = 9;
        final int lineMeasureUnitCharCount = 7;

        final int lineNetPriceCharCount = columnsWorth;

        final int lineDiscountValueCharCount = 6;

        final int lineNetPriceDiscountCharCount = columnsPrice;

        final String detailIndexName = DETAIL_ROWINDEX_TEXT;
        String detailProductName = DETAIL_PRODUCT_NAME_TEXT;

        // The deposit caption replaces the product caption only when deposit printing is on and
        // this is the deposit table.
        if (isPrintDeposit && isDeposit) {
            detailProductName = DETAIL_DEPOSIT_NAME_TEXT;
        }

        final String detailQuantityName = DETAIL_QUANTITY_TEXT;
        final String detailMeasureUnitName = DETAIL_MEASURE_UNIT_TEXT;
        final String detailNetPriceName = DETAIL_NET_PRICE_TEXT;
        final String detailGrossPriceName = DETAIL_GROSS_PRICE_TEXT;
        final String detailDiscountName = DETAIL_DISCOUNT_TEXT;
        final String detailNetPriceDiscountName = DETAIL_NET_PRICE_DISCOUNT_TEXT;
        final String detailGrossPriceDiscountName = DETAIL_GROSS_PRICE_DISCOUNT_TEXT;

        final String detailWorthNetName = DETAIL_WORTH_NET_TEXT;
        final String detailTaxValueName = DETAIL_TAX_VALUE_TEXT;
        final String detailTaxName = DETAIL_WORTH_TAX_TEXT;
        final String detailWorthGrossName = DETAIL_WORTH_GROSS_TEXT;

        // The loop below reads each split label at indexes 0 to 2, so every split must yield three
        // entries, even for a one-part label such as "Lp".
        int commentRows = 3;
        final String[] indexNameRows = splitRows(detailIndexName, LF_STRING, commentRows);
        final String[] productNameRows = splitRows(detailProductName, LF_STRING, commentRows);
        final String[] codePKWiUNameRows = splitRows(PKWiUName, LF_STRING, commentRows);
        final String[] codeCNNameRows = splitRows(CNCodeName, LF_STRING, commentRows);
        final String[] quantityNameRows = splitRows(detailQuantityName, LF_STRING, commentRows);
        final String[] measureUnitNameRows = splitRows(detailMeasureUnitName, LF_STRING, commentRows);
        final String[] netPriceNameRows = splitRows(detailNetPriceName, LF_STRING, commentRows);
        final String[] grossPriceNameRows = splitRows(detailGrossPriceName, LF_STRING, commentRows);
        final String[] discountNameRows = splitRows(detailDiscountName, LF_STRING, commentRows);
        final String[] NetPriceDiscountNameRows = splitRows(detailNetPriceDiscountName, LF_STRING, commentRows);
        final String[] GrossPriceDiscountNameRows = splitRows(detailGrossPriceDiscountName, LF_STRING, commentRows);
        final String[] worthNetNameRows = splitRows(detailWorthNetName, LF_STRING, commentRows);
        final String[] taxValueNameRows = splitRows(detailTaxValueName, LF_STRING, commentRows);
        final String[] taxNameRows = splitRows(detailTaxName, LF_STRING, commentRows);
        final String[] worthGrossNameRows = splitRows(detailWorthGrossName, LF_STRING, commentRows);
        float[] columnsWidth;

        // There are four width sets, each summing to 100%. Discount plus a code column gives 12
        // columns, discount only gives 11, a code column only gives 10, and neither gives 9. In
        // every set the columns before the net worth add up to 74, and the last four are 8, 2.5,
        // 7.5 and 8, exactly as in the totals table.
        if (mPrintOptions.isPrintDiscount() && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())) {
            columnsWidth = new float[]{
                    3,
                    25,
                    11.5f,
                    6.5f,
                    5.5f,
                    8.5f,
                    5.5f,
                    8.5f,
                    8,
                    2.5f,
                    7.5f,
                    8
            };
        } else if (mPrintOptions.isPrintDiscount() && !(mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())) {
            columnsWidth = new float[]{
                    3,
                    36.5f,
                    6.5f,
                    5.5f,
                    8.5f,
                    5.5f,
                    8.5f,
                    8,
                    2.5f,
                    7.5f,
                    8
            };
        } else if (!mPrintOptions.isPrintDiscount() && (mPrintOptions.isPrintCNCode() || mPrintOptions.isPrintPKWiU())) {
            columnsWidth = new float[]{
                    3,
                    39,
                    11.5f,
                    6.5f,
                    5.5f,
                    8.5f,
                    8,
                    2.5f,
                    7.5f,
                    8
            };
        } else {
            columnsWidth = new float[]{
                    3,
                    50.5f,
                    6.5f,
                    5.5f,
                    8.5f,
                    8,
                    2.5f,
                    7.5f,
                    8
            };
        }

        PrintRow tableHeaderRow = parentSection.createRow();
        PrintTable.Builder DetailsTableBuilder = new PrintTable.Builder(tableHeaderRow);
        // headerRowsTxt is 5 because the header is built from five rows: a rule, three label rows
        // and another rule.
        DetailsTableBuilder.headerRows(3)
                .headerRowsTxt(5)
                .columnsCount(columnsWidth.length)
                .columsWidths(columnsWidth)
                .skipFirstHeader(firstHeader)
        ;

        PrintTable detailsPrintTable = DetailsTableBuilder.build();
        tableHeaderRow.add(detailsPrintTable);

        //Border
        PrintRow detailsPrintTableRow = detailsPrintTable.createRow(parentSection);
        HorizontalLine.Builder detailsPrintTableMarginBuilder = new HorizontalLine.Builder(detailsPrintTableRow);

        detailsPrintTableMarginBuilder.value("-").widthChar(-1);
        detailsPrintTableRow.add(detailsPrintTableMarginBuilder.build());


        for (int i = 0; i < commentRows; i++) {
            PrintRow detailsPrintRow = detailsPrintTable.createRow(parentSection);

            addTableColum(detailsPrintRow, indexNameRows[i], lineIndexCharCount, PrintElement.ALIGN_CENTER,
                    null, PrintElement.TYPE_COLUMN_HEADER);

            String productName = productNameRows[i];
            // The middle line of the name caption is replaced by the catalogue or trade index
            // caption, matching the index line createDetailRow adds under each product name. Other
            // modes keep the caption as split.
            if (i == 1) {
                switch (mPrintOptions.getIndexPrintMode()) {
                    case KPrintCatalogueIndex:
                        productName = CATALOG_INDEX_TEXT;
                        break;
                    case KPrintTradeIndex:
                        productName = TRADE_INDEX_TEXT;
                        break;
                }
            }
            addTableColum(detailsPrintRow, productName, lineNameCharCount, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            // PKWiU takes precedence, so with both options on only the PKWiU column is printed.
            // This is why the width sets test for either option.
            if (mPrintOptions.isPrintPKWiU()) {
                addTableColum(detailsPrintRow, codePKWiUNameRows[i], lineCodePKWiUCharCount, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            } else if (mPrintOptions.isPrintCNCode()) {
                addTableColum(detailsPrintRow, codeCNNameRows[i], lineCodePKWiUCharCount, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            }
            addTableColum(detailsPrintRow, quantityNameRows[i], lineQuantityCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);
            addTableColum(detailsPrintRow, measureUnitNameRows[i], lineMeasureUnitCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);
            if (mPrintOptions.isPrintDiscount()) {
                // The caption follows the price form, and anything other than KNetto gets the
                // gross caption.
                String priceName = (mPriceForm == PriceForm.KNetto ? netPriceNameRows[i] : grossPriceNameRows[i]);
                addTableColum(detailsPrintRow, priceName, lineNetPriceCharCount, PrintElement.ALIGN_CENTER,
                        "|", PrintElement.TYPE_COLUMN_HEADER);
                addTableColum(detailsPrintRow, discountNameRows[i], lineDiscountValueCharCount, PrintElement.ALIGN_CENTER,
                        "|", PrintElement.TYPE_COLUMN_HEADER);
            }

            String priceName1 = (mPriceForm == PriceForm.KNetto ? NetPriceDiscountNameRows[i] : GrossPriceDiscountNameRows[i]);
            addTableColum(detailsPrintRow, priceName1, lineNetPriceDiscountCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);


            addTableColum(detailsPrintRow, worthNetNameRows[i], lineWorthNetCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);
            addTableColum(detailsPrintRow, taxValueNameRows[i], lineTaxValueCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);
            addTableColum(detailsPrintRow, taxNameRows[i], lineTaxCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);
            addTableColum(detailsPrintRow, worthGrossNameRows[i], lineWorthGrossCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);
        }

        detailsPrintTableRow = detailsPrintTable.createRow(parentSection);
        detailsPrintTableMarginBuilder = new HorizontalLine.Builder(detailsPrintTableRow);

        detailsPrintTableMarginBuilder.value("-").widthChar(-1);
        detailsPrintTableRow.add(detailsPrintTableMarginBuilder.build());

        return detailsPrintTable;
    }

    /**
     * Adds the header (firstHeader true), one row group per item and a closing rule to the body
     * section. With deposit printing on, deposit lines are first removed from a copy of the item
     * list, which leaves the document's own list unchanged.
     */
    private void createDetailsTableRows(PrintSection parentSection) throws Exception {
        List<DocumentDetail> detailList = new ArrayList<>(mDocument.getDocumentDetailsList());
        PrintTable detailsPrintTable = createDetailsTableHeader(parentSection, true, false);

        if (isPrintDeposit) {
            excludeDeposit(detailList);
        }
        for (DocumentDetail documentDetail : detailList) {
            createDetailRow(parentSection, detailsPrintTable, documentDetail, false);
        }
        // Closing rule after the last item.
        PrintRow detailsPrintTableRow = detailsPrintTable.createRow(parentSection);
        HorizontalLine.Builder detailsPrintTableMarginBuilder = new HorizontalLine.Builder(detailsPrintTableRow);

        detailsPrintTableMarginBuilder.value("-").widthChar(-1);
        detailsPrintTableRow.add(detailsPrintTableMarginBuilder.build());
    }

    /**
     * Works like createDetailsTableRows, but the copied list is reduced to deposit lines and the
     * header carries the deposit caption.
     */
    private void createDepositTableRows(PrintSection parentSection) throws Exception {
        List<DocumentDetail> detailList = new ArrayList<>(mDocument.getDocumentDetailsList());
        PrintTable detailsPrintTable = createDetailsTableHeader(parentSection, true, true);
        getOnlyDeposit(detailList);

        for (DocumentDetail documentDetail : detailList) {
            documentDetail.getProductWarehouse().getProduct();
            createDetailRow(parentSection, detailsPrintTable, documentDetail, true);
        }
        PrintRow detailsPrintTableRow = detailsPrintTable.createRow(parentSection);
        HorizontalLine.Builder detailsPrintTableMarginBuilder = new HorizontalLine.Builder(detailsPrintTableRow);

        detailsPrintTableMarginBuilder.value("-").widthChar(-1);
        detailsPrintTableRow.add(detailsPrintTableMarginBuilder.build());
    }

    /**
     * Prints one item as a main row plus extra rows for further name parts, the index line and
     * remarks. Cells are added in the same order, and with the same optional columns, as the
     * header. Extra rows fill every other column with empty cells so the grid stays intact.
     */
    private void createDetailRow(PrintSection parentSection, PrintTable detailsPrintTable, DocumentDetail detail, boolean isDeposit) throws Exception {
        List<String> nameColumn = new ArrayList<>();

        // Must equal the name width in createDetailsTableHeader: 30, or 49 without the discount
        // columns.
        int lineNameCharCount = 30;

        if (!mPrintOptions.isPrintDiscount())
            lineNameCharCount += 19;

        String productDescription = "";
        String catalogIndex = null;
        String remarks = null;

        Product product = detail.getProductWarehouse().getProduct();

        PrintRow detailsPrintRow = detailsPrintTable.createRow(parentSection);

        // Shows the item's document position, not its place in this list. Numbers in either table
        // can therefore skip positions that went to the other table.
        addTableColum(detailsPrintRow, detail.getDocumentPos().intValue(), 3, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_CELL_CHECKED);

        // The description is the product's full name, with name2 appended after a space when that
        // option is on and name2 is not null.
        mStringBuilder.setLength(0);
        mStringBuilder.append(product.getFullNameWithParameterCheck());
        if (mPrintOptions.isPrintProductName2() && product.getName2() != null) {
            mStringBuilder.append(SPACE_STRING);
            mStringBuilder.append(product.getName2());
        }
        productDescription = mStringBuilder.toString();


        // For PDF-file or other-application output the whole description is one entry. Otherwise
        // it goes through textToRows with the name width.
        if (mPdfFilePrinter) {
            nameColumn.add(productDescription);
        } else {
            textToRows(nameColumn, productDescription, lineNameCharCount, 0);
        }

        // Picks the catalogue or trade index according to the options. Other modes leave it null
        // and add no index line.
        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintTradeIndex:
                catalogIndex = product.getTradeIndex();
                break;
            case KPrintCatalogueIndex:
                catalogIndex = product.getCatalogIndex();
        }

        if (catalogIndex != null && catalogIndex.length() > 0) {
            // On other printers an index longer than the name column is cut to that width with
            // substring, while PDF-style output keeps it whole.
            if (catalogIndex.length() > lineNameCharCount && !mPdfFilePrinter) {
                catalogIndex = substring(catalogIndex, 0, lineNameCharCount);
                nameColumn.add(catalogIndex);
            } else {
                nameColumn.add(catalogIndex);
            }
        }

        // Item remarks are added below the name and index only when the option is on and the
        // remarks are non-empty.
        if (mPrintOptions.isPrintDetailRemarks()) {
            remarks = detail.getRemarks();

            if (remarks != null) {
                if (remarks.length() > 0) {
                    if (mPdfFilePrinter) {
                        nameColumn.add(remarks);
                    } else {
                        textToRows(nameColumn, remarks, lineNameCharCount, 0);
                    }
                }
            }
        }
        // The first collected entry fills the main row, and the remaining entries become extra
        // rows at the end of this method.
        addTableColum(detailsPrintRow, nameColumn.get(0), lineNameCharCount, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);

        if (mPrintOptions.isPrintPKWiU())
            addTableColum(detailsPrintRow, product.getPKWIU(), 14, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
        else if (mPrintOptions.isPrintCNCode())
            addTableColum(detailsPrintRow, product.getCN_Code(), 14, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

        // The quantity is divided by the conversion rate at DECIMAL128 (34-digit) precision and
        // rounded to decimalPlaces. The dot is then replaced with a comma and trailing zeros are
        // trimmed. For example, 12 at a rate of 4 gives 3.
        BigDecimal quantity = detail.getQuantity()
                .divide(detail.getConversionRate(), MathContext.DECIMAL128);
        String quantityStr = DocumentMath.roundToText(quantity, decimalPlaces);
        String calcQuantity = Conversion.trimTrailingZeros(quantityStr.replace('.', ','));
        addTableColum(detailsPrintRow, calcQuantity, 9, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

        // The unit name comes from MeasureUnit.find by the item's unit id.
        addTableColum(detailsPrintRow, MeasureUnit.find(detail.getUnitId()).getName(), 7, PrintElement.ALIGN_LEFT, " ",
                PrintElement.TYPE_CELL_CHECKED);

        if (mPrintOptions.isPrintDiscount()) {
            BigDecimal netOrGrossPrice = (mPriceForm == PriceForm.KNetto ? detail.getNetPrice() : detail.getGrossPrice());
            addTableColum(detailsPrintRow, ValueFormatter.getStringValue(netOrGrossPrice, "C"), 11, PrintElement.ALIGN_RIGHT, " ",
                    PrintElement.TYPE_CELL_CHECKED);
            // A null discount prints as zero.
            BigDecimal discountTotal = detail.getDiscountTotal();
            if (discountTotal == null) {
                discountTotal = BigDecimal.ZERO;
            }
            addTableColum(detailsPrintRow, ValueFormatter.getStringValue(discountTotal, "C"), 6, PrintElement.ALIGN_RIGHT, " ",
                    PrintElement.TYPE_CELL_CHECKED);
        }

        // The price after discounts is printed in every layout, net or gross according to the
        // price form.
        BigDecimal netOrGrossPriceAllDiscounts = (mPriceForm == PriceForm.KNetto ? detail.getNetPriceAllDiscounts() : detail.getGrossPriceAllDiscounts());
        addTableColum(detailsPrintRow, ValueFormatter.getStringValue(netOrGrossPriceAllDiscounts, "C"), 10, PrintElement.ALIGN_RIGHT, " ",
                PrintElement.TYPE_CELL_CHECKED);

        addTableColum(detailsPrintRow, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, " ",
                PrintElement.TYPE_CELL_CHECKED);

        addTableColum(detailsPrintRow, detail.getTaxCode(), 2, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

        // The tax per line is gross minus net after all discounts, rounded to 2 places, so 123.00
        // − 100.00 gives 23.00.
        BigDecimal worthTax = DocumentMath.roundToBigDecimal(detail.getWorthGrossAllDiscounts().subtract(
                detail.getWorthNetAllDiscounts(), MathContext.DECIMAL128), 2);
        String worthTaxStr = ValueFormatter.getStringValue(worthTax, "C");
        addTableColum(detailsPrintRow, worthTaxStr, 10, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

        addTableColum(detailsPrintRow, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), 11, PrintElement.ALIGN_RIGHT, " ",
                PrintElement.TYPE_CELL_CHECKED);

        // Each extra row is flagged with setExtraRow and repeats the header's column set,
        // including the optional code and discount columns. Only its name cell has text.
        if (nameColumn.size() > 1) {
            for (int i = 1; i < nameColumn.size(); i++) {
                PrintRow detailsTableRowX = detailsPrintTable.createRow(parentSection);
                detailsTableRowX.setExtraRow(true);
                addTableColum(detailsTableRowX, EMPTY_STRING, 3, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL_CHECKED);

                addTableColum(detailsTableRowX, nameColumn.get(i), lineNameCharCount, PrintElement.ALIGN_LEFT, " ",
                        PrintElement.TYPE_CELL_CHECKED);

                if (mPrintOptions.isPrintPKWiU() || mPrintOptions.isPrintCNCode())
                    addTableColum(detailsTableRowX, EMPTY_STRING, 14, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);

                addTableColum(detailsTableRowX, EMPTY_STRING, 9, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                addTableColum(detailsTableRowX, EMPTY_STRING, 7, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);

                if (mPrintOptions.isPrintDiscount()) {
                    addTableColum(detailsTableRowX, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                    addTableColum(detailsTableRowX, EMPTY_STRING, 6, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                }
                addTableColum(detailsTableRowX, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                addTableColum(detailsTableRowX, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                addTableColum(detailsTableRowX, EMPTY_STRING, 2, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                addTableColum(detailsTableRowX, EMPTY_STRING, 10, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
                addTableColum(detailsTableRowX, EMPTY_STRING, 11, PrintElement.ALIGN_LEFT, " ", PrintElement.TYPE_CELL_CHECKED);
            }
        }
    }

    /**
     * Adds the RAZEM row and a closing rule under the item or deposit table. Only one total is
     * filled: the net worth for KNetto documents or the gross worth for KBrutto. The other total
     * cell and the tax columns stay empty.
     */
    private void createDetailsTableSummary(PrintSection parentSection, boolean isDeposit) throws Exception {
        PrintRow detailsTableSummaryPrintRow = parentSection.createRow();
        PrintTable.Builder DetailsTableSummaryPrintTableBuilder = new PrintTable.Builder(detailsTableSummaryPrintRow);

        // The five widths 74, 8, 2.5, 7.5 and 8 line up with every item-table layout. They cover
        // everything before the net worth, then the net worth, rate, tax amount and gross worth.
        DetailsTableSummaryPrintTableBuilder.summaryRows(1)
                .columnsCount(5)
                .columsWidths(new float[]{74, 8, 2.5f, 7.5f, 8});

        PrintTable DetailsTableSummaryPrintTable = DetailsTableSummaryPrintTableBuilder.build();
        detailsTableSummaryPrintRow.add(DetailsTableSummaryPrintTable);

        BigDecimal worthNet = null;
        BigDecimal worthGross = null;
        if (mPriceForm == PriceForm.KNetto) {
            worthNet = mDocument.getWorthNet();
        }
        if (mPriceForm == PriceForm.KBrutto) {
            worthGross = mDocument.getWorthGross();
        }

        // With deposit printing on, the deposit table shows the deposit worth and the main table
        // shows the document worth minus it. A net total of 150.00 with 20.00 in deposits gives
        // 130.00 and 20.00. The tax table and the amount due further down still use the full
        // document totals.
        if (isPrintDeposit && isDeposit) {
            if (mPriceForm == PriceForm.KNetto) {
                worthNet = mDocument.getWorthNetDeposit();
            }
            if (mPriceForm == PriceForm.KBrutto) {
                worthGross = mDocument.getWorthGrossDeposit();
            }
        } else if (isPrintDeposit) {
            if (mPriceForm == PriceForm.KNetto) {
                worthNet = worthNet.subtract(mDocument.getWorthNetDeposit());
            }
            if (mPriceForm == PriceForm.KBrutto) {
                worthGross = worthGross.subtract(mDocument.getWorthGrossDeposit());
            }
        }


        PrintRow detailsTableSummaryRow = DetailsTableSummaryPrintTable.createRow(parentSection);

        // The label is right-aligned in a 97-character cell ahead of the net worth.
        addTableColum(detailsTableSummaryRow, SUM_WORTH_TEXT, 97, PrintElement.ALIGN_RIGHT,
                null, PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(detailsTableSummaryRow, ValueFormatter.getStringValue(worthNet, "C"), 11,
                PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(detailsTableSummaryRow, null, 2, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(detailsTableSummaryRow, null, 10, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(detailsTableSummaryRow, ValueFormatter.getStringValue(worthGross, "C"), 11, PrintElement.ALIGN_RIGHT, " ",
                PrintElement.TYPE_COLUMN_SUMMARY);

        PrintRow detailsTableRowY = DetailsTableSummaryPrintTable.createRow(parentSection);
        HorizontalLine.Builder detailsTableMarginBuilder = new HorizontalLine.Builder(detailsTableRowY);

        detailsTableMarginBuilder.value("-").widthChar(-1);
        detailsTableRowY.add(detailsTableMarginBuilder.build());
    }

    /**
     * Builds the VAT-rate table: a rule, two label rows, a rule, one row per tax entry, the OGÓŁEM
     * row and a final rule. Every row starts with a blank 75-character cell so the table occupies
     * the right-hand side.
     */
    private void createTaxTable(PrintSection parentSection) throws Exception {
        final int columnsWorth = 15;
        final int columnsTax = 12;

        final int linetaxValueCharCount = columnsTax;
        final int lineWorthNetCharCount = columnsWorth;
        final String detailTaxValueName = TAX_TABLE_TAX_VALUE_TEXT;
        final String detailTaxName = TAX_TABLE_WORTH_TAX_TEXT;
        final String detailWorthGrossName = TAX_TABLE_WORTH_GROSS_TEXT;
        final String detailWorthNetName = TAX_TABLE_WORTH_NET_TEXT;

        List<DocumentTax> taxList = mDocument.getDocumentTaxList();
        int commentRows = 2;
        final String[] taxValueNameRows = splitRows(detailTaxValueName, LF_STRING, commentRows);
        final String[] worthNetNameRows = splitRows(detailWorthNetName, LF_STRING, commentRows);
        final String[] taxNameRows = splitRows(detailTaxName, LF_STRING, commentRows);
        final String[] worthGrossNameRows = splitRows(detailWorthGrossName, LF_STRING, commentRows);
        // The first 57% holds the blank lead cell, and the remaining widths are for the rate, net,
        // tax and gross columns.
        float[] columnsWidth = new float[]{
                57,
                10,
                12,
                11,
                12
        };

        // Spacer row between the item totals and this table.
        parentSection.createEmptyRow();

        PrintRow tableHeaderRow = parentSection.createRow();
        PrintTable.Builder TaxPrintTableBuilder = new PrintTable.Builder(tableHeaderRow);

        // headerRowsTxt is 4: the rule, the two label rows and the second rule.
        TaxPrintTableBuilder.headerRows(2).headerRowsTxt(4).columnsCount(columnsWidth.length).columsWidths(columnsWidth).keepTogether(true).summaryRows(1);

        PrintTable taxPrintTable = TaxPrintTableBuilder.build();
        tableHeaderRow.add(taxPrintTable);

        PrintRow taxPrintTableRow = taxPrintTable.createRow(parentSection);
        HorizontalLine.Builder taxPrintTableMarginBuilder = new HorizontalLine.Builder(taxPrintTableRow);

        // The rules start at character 75 and run for 61 characters, so they cover the tax columns
        // but not the blank lead cell.
        taxPrintTableMarginBuilder.value("-").widthChar(61).xPosChar(75);
        taxPrintTableRow.add(taxPrintTableMarginBuilder.build());

        for (int i = 0; i < commentRows; i++) {
            PrintRow taxPrintRow = taxPrintTable.createRow(parentSection);
            addTableColum(taxPrintRow, null, 75, PrintElement.ALIGN_CENTER,
                    null, PrintElement.TYPE_CELL);

            addTableColum(taxPrintRow, taxValueNameRows[i], linetaxValueCharCount, PrintElement.ALIGN_CENTER,
                    null, PrintElement.TYPE_COLUMN_HEADER);

            addTableColum(taxPrintRow, worthNetNameRows[i], lineWorthNetCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);

            addTableColum(taxPrintRow, taxNameRows[i], lineWorthNetCharCount, PrintElement.ALIGN_CENTER,
                    "|", PrintElement.TYPE_COLUMN_HEADER);

            addTableColum(taxPrintRow, worthGrossNameRows[i], lineWorthNetCharCount + 1,
                    PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
        }

        taxPrintTableRow = taxPrintTable.createRow(parentSection);
        taxPrintTableMarginBuilder = new HorizontalLine.Builder(taxPrintTableRow);

        taxPrintTableMarginBuilder.value("-").widthChar(61).xPosChar(75);
        taxPrintTableRow.add(taxPrintTableMarginBuilder.build());

        // Adds one row per entry of the document's tax list, in list order.
        for (DocumentTax tax : taxList) {
            createTaxRow(parentSection, taxPrintTable, tax);
        }

        createTaxTableSummary(parentSection, taxPrintTable);

        taxPrintTableRow = taxPrintTable.createRow(parentSection);
        taxPrintTableMarginBuilder = new HorizontalLine.Builder(taxPrintTableRow);

        taxPrintTableMarginBuilder.value("-").widthChar(61).xPosChar(75);
        taxPrintTableRow.add(taxPrintTableMarginBuilder.build());
    }

    /**
     * Prints one rate row. The tax code takes 12 characters, and the net, tax and gross worths
     * take 15, 15 and 16, the same widths as the header cells.
     */
    private void createTaxRow(PrintSection parentSection, PrintTable taxPrintTable, DocumentTax tax) throws Exception {
        final int columnsWorth = 15;
        final int columnsTax = 12;

        PrintRow taxPrintRow = taxPrintTable.createRow(parentSection);

        addTableColum(taxPrintRow, null, 75, PrintElement.ALIGN_RIGHT,
                null, PrintElement.TYPE_CELL);

        addTableColum(taxPrintRow, tax.getTaxCode(), columnsTax, PrintElement.ALIGN_RIGHT,
                null, PrintElement.TYPE_CELL_CHECKED);

        addTableColum(taxPrintRow, ValueFormatter.getStringValue(tax.getWorthNet(), "C"),
                columnsWorth, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

        addTableColum(taxPrintRow, ValueFormatter.getStringValue(tax.getWorthTax(), "C"),
                columnsWorth, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);

        addTableColum(taxPrintRow, ValueFormatter.getStringValue(tax.getWorthGross(), "C"),
                (columnsWorth + 1), PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_CELL_CHECKED);
    }

    /**
     * The totals row takes the document's net and gross worths directly rather than summing the
     * rate rows.
     */
    private void createTaxTableSummary(PrintSection parentSection, PrintTable taxPrintTable) throws Exception {
        final int columnsWorth = 15;
        final int columnsTax = 12;

        // The total tax is derived as gross minus net, rounded to 2 places, so 246.00 − 200.00
        // gives 46.00.
        BigDecimal worthTax = DocumentMath.roundToBigDecimal(
                mDocument.getWorthGross().subtract(mDocument.getWorthNet(),
                        MathContext.DECIMAL128), 2);

        PrintRow taxPrintRow = taxPrintTable.createRow(parentSection);

        addTableColum(taxPrintRow, null, 75, PrintElement.ALIGN_RIGHT,
                null, PrintElement.TYPE_CELL);

        addTableColum(taxPrintRow, TOTAL_TEXT, columnsTax, PrintElement.ALIGN_RIGHT, null, PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(taxPrintRow, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"),
                columnsWorth, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(taxPrintRow, ValueFormatter.getStringValue(worthTax, "C"),
                columnsWorth, PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);

        addTableColum(taxPrintRow, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"),
                (columnsWorth + 1), PrintElement.ALIGN_RIGHT, " ", PrintElement.TYPE_COLUMN_SUMMARY);
    }

    /**
     * Prints the gross amount due with "zł" and the same amount in words. It then prints either
     * the amount still owed or the paid-in-cash note, or neither.
     */
    private void createToPay(PrintSection parentSection) throws Exception {
        PrintRow printRow = parentSection.createRow();

        // Bold, underline and double width apply to the whole amount line.
        printRow.addFontOption(PrintElement.BOLD);
        printRow.addFontOption(PrintElement.UNDERLINE);
        printRow.addFontOption(PrintElement.DOUBLE_WIDE);

        TextField.Builder toPayBuilder = new TextField.Builder(printRow);
        mStringBuilder.setLength(0);
        mStringBuilder.append(TO_PAY_TEXT).append(SPACE_STRING);
        toPayBuilder.value(mStringBuilder.toString());
        toPayBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
        printRow.add(toPayBuilder.build());

        TextField.Builder toPaySumBuilder = new TextField.Builder(printRow);
        toPaySumBuilder.value(ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"));
        printRow.add(toPaySumBuilder.build());

        TextField.Builder toPayCurrencyTextBuilder = new TextField.Builder(printRow);
        mStringBuilder.setLength(0);
        mStringBuilder.append(SPACE_STRING).append("zł");
        toPayCurrencyTextBuilder.value(mStringBuilder.toString());
        toPayCurrencyTextBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
        printRow.add(toPayCurrencyTextBuilder.build());

        PrintRow printInWords = parentSection.createRow();
        printInWords.addFontOption(PrintElement.ITALIC);

        AmountToWords converter = new AmountToWords();
        // AmountToWords receives the gross worth converted to a double.
        String inWords = converter.ToWords(mDocument.getWorthGross().doubleValue(), false);

        TextField.Builder toPayInWordsLabelBuilder = new TextField.Builder(printInWords);
        mStringBuilder.setLength(0);
        mStringBuilder.append(IN_WORDS_TEXT).append(SPACE_STRING);
        toPayInWordsLabelBuilder.value(mStringBuilder.toString());
        toPayInWordsLabelBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
        printInWords.add(toPayInWordsLabelBuilder.build());

        TextField.Builder toPayInWordsBuilder = new TextField.Builder(printInWords);
        toPayInWordsBuilder.value(inWords);
        toPayInWordsBuilder.elementType(PrintElement.TYPE_COLUMN_HEADER);
        printInWords.add(toPayInWordsBuilder.build());

        String leftTitle = null;

        BigDecimal leftValue = null;

        // The remainder is shown when the document is not marked paid, the payments total is above
        // zero and differs from the gross worth. A gross of 500.00 with 200.00 paid gives 300.00.
        // With no payments, or payments equal to the gross, no remainder prints.
        if (
                (mDocument.getPaid() == null || mDocument.getPaid() == 0) &&
                        mDocument.getWorthPayments().compareTo(BigDecimal.ZERO) > 0 &&
                        mDocument.getWorthGross().compareTo(mDocument.getWorthPayments()) != 0
        ) {

            mStringBuilder.setLength(0);
            mStringBuilder.append(LEFT_TO_PAY_TEXT).append(SPACE_STRING);
            leftTitle = mStringBuilder.toString();

            leftValue = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().
                    subtract(mDocument.getWorthPayments(), MathContext.DECIMAL128), 2);

        } else if (mDocument.getPaid() != null && mDocument.getPaid() == 1 && mDocument.isPaidByCash()
                && mDocument.getPaymentTerm() == 0) {

            // The cash note appears only when the document is marked paid, paid by cash and has no
            // payment term.
            leftTitle = PAID_BY_CASH_TEXT;
        }

        if (leftTitle != null) {
            PrintRow printRow23 = parentSection.createRow();

            TextField.Builder leftTitleBuilder = new TextField.Builder(printRow23);
            leftTitleBuilder.value(leftTitle);
            // Font option 1 is added when an amount follows, and 0 for the cash note.
            leftTitleBuilder.addFontOption((leftValue == null ? 0 : 1));
            printRow23.add(leftTitleBuilder.build());

            if (leftValue != null) {
                NumericField.Builder leftValueBuilder = new NumericField.Builder(printRow23);
                leftValueBuilder.value(leftValue, 2);
                printRow23.add(leftValueBuilder.build());
            }
        }
    }

    /**
     * Builds three equal columns with two blank rows, the issuing user's name over the third
     * column, and dotted lines at character positions 1, 46 and 91. Captions go under the dots:
     * recipient signature, receipt date and issuer.
     */
    private void createSignatures(PrintSection parentSection) throws Exception {
        PrintRow signHeaderPrintRow1 = parentSection.createRow();
        PrintTable.Builder sellerAndBuyerPrintTable7Builder = new PrintTable.Builder(signHeaderPrintRow1);
        sellerAndBuyerPrintTable7Builder.columnsCount(3)
                .columsWidths(new float[]{33, 34, 33})
                .keepTogether(true);
        PrintTable signHeaderPrintTable2 = sellerAndBuyerPrintTable7Builder.build();
        signHeaderPrintRow1.add(signHeaderPrintTable2);

        signHeaderPrintTable2.createRow(parentSection);
        signHeaderPrintTable2.createRow(parentSection);
        PrintRow signPrintRow3 = signHeaderPrintTable2.createRow(parentSection);

        addTableColum(signPrintRow3, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        addTableColum(signPrintRow3, EMPTY_STRING, 91, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
        // The user name is centred in a 45-character cell at x position 91, above the issuer's
        // dotted line.
        addTableColum(signPrintRow3, ApplicationContext.getInstance().getApplicationInfo().getUserNameText(), 45,
                PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL, 91);

        PrintRow signPrintRow4 = signHeaderPrintTable2.createRow(parentSection);
        addTableColum(signPrintRow4, SIGNATURE_DOTS_STRING, 43, PrintElement.ALIGN_CENTER, null,
                PrintElement.TYPE_CELL, 1);
        addTableColum(signPrintRow4, SIGNATURE_DOTS_STRING, 43, PrintElement.ALIGN_CENTER, null,
                PrintElement.TYPE_CELL, 46);
        addTableColum(signPrintRow4, SIGNATURE_DOTS_STRING, 43, PrintElement.ALIGN_CENTER, null,
                PrintElement.TYPE_CELL, 91);

        PrintRow signPrintRow5 = signHeaderPrintTable2.createRow(parentSection);
        signPrintRow5.addFontOption(PrintElement.ITALIC);
        addTableColum(signPrintRow5, RECIPIENT_SIGNATURE_TEXT1, 45, PrintElement.ALIGN_CENTER,
                null, PrintElement.TYPE_CELL);
        addTableColum(signPrintRow5, RECEIPT_DATE_TEXT, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
        addTableColum(signPrintRow5, SELLER_SIGNATURE_TEXT, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

        PrintRow signPrintRow6 = signHeaderPrintTable2.createRow(parentSection);
        signPrintRow6.addFontOption(PrintElement.ITALIC);
        addTableColum(signPrintRow6, RECIPIENT_SIGNATURE_TEXT2, 45, PrintElement.ALIGN_CENTER,
                null, PrintElement.TYPE_CELL);
        // The second caption row continues only the first column's text, and the other two cells
        // hold a space.
        addTableColum(signPrintRow6, SPACE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
        addTableColum(signPrintRow6, SPACE_STRING, 45, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);
    }

    /**
     * Prints the document remarks line by line when the option is on and the remarks are
     * non-empty.
     */
    private void createDocumentRemarks(PrintSection parentSection) throws Exception {
        if (mPrintOptions.isDocumentRemarks() && mDocument.getRemarks() != null && mDocument.getRemarks().length() > 0) {
            // Carriage returns are dropped so CRLF text splits the same as plain LF, and "a\r\nb"
            // gives the lines "a" and "b". String.split discards trailing empty parts, so blank
            // lines at the end print nothing while blank lines in between print as empty rows.
            String remarksVar = mDocument.getRemarks().replace(CR_STRING, EMPTY_STRING);
            String[] lines = remarksVar.split(LF_STRING);

            for (String line : lines) {
                PrintRow printRow = parentSection.createRow();
                TextField.Builder prinarksBuilder = new TextField.Builder(printRow);
                prinarksBuilder.value(line);
                printRow.add(prinarksBuilder.build());
            }
        }
    }

    /**
     * Prints two lists side by side with one row per index, up to the length of the longer list. A
     * missing left entry is passed as null.
     */
    private void createPrintColumns(
            PrintSection parentSection,
            PrintTable printTable,
            List<String> leftColumn,
            List<String> rightColumn,
            int titleMaxWidth,
            int fontOptions
    ) throws Exception {
        int maxRows = Math.max(leftColumn.size(), rightColumn.size());
        for (int i = 0; i < maxRows; i++) {
            String left = leftColumn.size() > i ? leftColumn.get(i) : null;
            String right = rightColumn.size() > i ? rightColumn.get(i) : null;

            PrintRow printRow2 = printTable.createRow(parentSection);
            printRow2.setPrintOnlyOnFirstPage(true);
            TextField.Builder sellerAndBuyerTextBuilder1 = new TextField.Builder(printRow2);
            sellerAndBuyerTextBuilder1.value(left).widthChar(titleMaxWidth)
                    .fontOptions(fontOptions);
            sellerAndBuyerTextBuilder1.elementType(PrintElement.TYPE_CELL_COLOR);
            printRow2.add(sellerAndBuyerTextBuilder1.build());

            addTableColum(printRow2, EMPTY_STRING, 2, PrintElement.ALIGN_CENTER, null, PrintElement.TYPE_CELL);

            // The right cell is omitted only on the last row, and only when its entry is missing;
            // earlier rows always get one, even if null. With 4 left and 3 right entries, rows 0
            // to 2 have both cells and row 3 has only the left.
            if (right != null || i != maxRows - 1) {
                TextField.Builder sellerAndBuyerTextBuilder2 = new TextField.Builder(printRow2);
                sellerAndBuyerTextBuilder2.value(right).widthChar(titleMaxWidth)
                        .xPosChar(titleMaxWidth + 2).fontOptions(fontOptions);
                sellerAndBuyerTextBuilder2.elementType(PrintElement.TYPE_CELL_COLOR);
                printRow2.add(sellerAndBuyerTextBuilder2.build());
            }
        }
    }

    /**
     * Appends three or four lines for a party: street with locum number, postal code with city,
     * the NIP or PESEL line, and the BDO line when enabled and present. A missing street, or
     * missing postal code and city, still adds an empty line, so the first three lines always
     * exist.
     */
    private void createCustomerAdressColumn(List<String> customerColumn, Customer customer) throws Exception {
        String street = customer.getStreet();
        String locumNumber = customer.getLocumNumber() == null ? EMPTY_STRING : customer.getLocumNumber();
        String pcode = customer.getPostalCode();
        String city = customer.getCity();
        String bdoNumber = customer.getBdoNumber();
        String taxCodeText;
        String taxCode;
        // A taxPayer flag of 1 prints NIP, and any other value prints PESEL.
        if (customer.getTaxPayer() == 1) {
            taxCode = customer.getNip();
            taxCodeText = NIP_TEXT;
        } else {
            taxCode = customer.getPesel();
            taxCodeText = PESEL_TEXT;
        }

        mStringBuilder.setLength(0);

        if (street != null) {
            // Same street rule as the delivery address. A street ending in a digit with a locum
            // number gets "/" and the number; otherwise a space is appended before the locum
            // number, which may be empty.
            boolean endsWithDigitAndLocum = street.trim().matches("^.*\\d$") &&
                    !Objects.equals(locumNumber, EMPTY_STRING);
            String streetTmp = street;
            street = endsWithDigitAndLocum ? streetTmp.trim() : streetTmp;
            street += (endsWithDigitAndLocum ? "/" : SPACE_STRING);
            street += locumNumber;

            mStringBuilder.append(street);
        }
        if (mStringBuilder.length() > 0)
            customerColumn.add(mStringBuilder.toString());
        else
            customerColumn.add(EMPTY_STRING);

        mStringBuilder.setLength(0);
        // The postal code and city are joined by a space only when both exist.
        if (pcode != null) {
            mStringBuilder.append(pcode).append(city == null ? EMPTY_STRING : SPACE_STRING);
        }
        if (city != null) {
            mStringBuilder.append(city);
        }
        if (mStringBuilder.length() > 0)
            customerColumn.add(mStringBuilder.toString());
        else
            customerColumn.add(EMPTY_STRING);

        mStringBuilder.setLength(0);
        // The label and its space are always printed, even when the tax number is null.
        mStringBuilder.append(taxCodeText).append(SPACE_STRING).append(EMPTY_STRING);
        if (taxCode != null) {
            mStringBuilder.append(taxCode);
        }
        customerColumn.add(mStringBuilder.toString());
        // The BDO line prints when the PrintDBONumber parameter equals 1, which is also the lookup
        // default, and the BDO number is not null.
        if (ParameterManager.getInteger(ParameterType.PrintDBONumber, 1) == 1) {
            if (bdoNumber != null) {
                mStringBuilder.setLength(0);
                mStringBuilder.append(BDO_NUMBER_TEXT).append(bdoNumber);
                customerColumn.add(mStringBuilder.toString());
            }
        }
    }

    /**
     * Adds no section, but create still calls it last.
     */
    private void createPageFooter() {

    }

}
