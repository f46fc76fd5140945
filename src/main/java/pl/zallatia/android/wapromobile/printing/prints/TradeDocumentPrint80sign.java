/*
 * Builds a printout, about 80 characters wide, of one trade document for thermal printers. It does
 * this as a series of print sections handed to the PrintBase machinery. create reads the printer
 * model from preferences and picks the narrower Compart layout when that model is set. It then
 * loads the document in init and adds, in order: the page header, the item table header and body,
 * the totals, the tax table, the amount to pay with remarks and signatures, the company footer
 * and, for a Faktura on a Compart printer, a QR code block. The document, price form and layout
 * flag sit in fields filled before any section is built, so every builder method depends on init
 * having run. Column widths are character counts chosen per layout, and header, item, summary and
 * tax rows reuse matching widths so their cells line up.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ValueFormatter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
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
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsTradeDoc;
import pl.zallatia.android.wapromobile.printing.printbuilder.DateTimeField;
import pl.zallatia.android.wapromobile.printing.printbuilder.HorizontalLine;
import pl.zallatia.android.wapromobile.printing.printbuilder.NumericField;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintQRCodeCompart;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintTable;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.repository.document.QRCodeKSeFRepository;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.Validate;
import pl.zallatia.android.wapromobile.utils.preferences.PrinterConfigurationPref;

/**
 * Printed texts are constants. Three of them are instance fields so the constructor can swap in
 * the 'Paragon' wording.
 */
public class TradeDocumentPrint80sign extends PrintBase {
    /**
     * Replaces the second caption line of the name column when the catalogue index is printed
     * under each product name.
     */
    private final static String CATALOG_INDEX_TEXT = "Indeks katalogowy";
    private final static String TRADE_INDEX_TEXT = "Indeks handlowy";

    private final static String RECIPIENT_SIGNATURE_TEXT1 ="podpis osoby upoważnionej";
    /**
     * Not final, like SELLER_SIGNATURE_TEXT and INOVICE_NUMBER_TEXT, because the constructor
     * overwrites all three when isInvoice is true.
     */
    private String RECIPIENT_SIGNATURE_TEXT2 ="do odbioru faktury";
    private String SELLER_SIGNATURE_TEXT ="fakturę wystawił";
    private final static String RECEIPT_DATE_TEXT ="data odbioru";


    private final static String PAYMENT_FORM_TEXT = "Sposób zapłaty:";
    /**
     * Filled by String.format, whose %d placeholder takes the document's payment term.
     */
    private final static String PAYMENT_TERM_TEXT = "Termin: %d dni upływa";

    private final static String BDO_NUMBER_TEXT = "NUMER BDO: ";
    private final static String RECIPIENT_TEXT = "Odbiorca";
    private final static String SELLER_TEXT = "Sprzedawca";
    private final static String RECIPIENT_PAYER_TEXT = "Nabywca/płatnik";

    /**
     * Used instead of the number caption when the KSeF print option is on and the document has not
     * yet been sent to KSeF.
     */
    private final static String CONFIRMATION_TITLE = "Potwierdzenie transakcji nr";

    private String INOVICE_NUMBER_TEXT = "Faktura nr";

    private final static String SELL_DATE_TEXT = "Data dostawy/wykonania usługi:";

    private final static String ISSUE_DATE_TEXT = "Data wystawienia:";
    private final static String ISSUE_PLACE_TEXT = "Miejsce wystawienia:";

    private final static String NIP_TEXT = "NIP:";
    private final static String PESEL_TEXT = "PESEL:";

    private final static String BANK_ACCOUNT_TEXT = "Nr konta";
    private final static String BANK_TEXT = "Bank";

    private final static String IN_WORDS_TEXT = "Słownie:";
    private final static String DELIVERY_ADDRESS_TEXT = "Adres dostawy:";
    private final static String TOTAL_TEXT = "OGÓŁEM:";
    private final static String TO_PAY_TEXT = "DO ZAPŁATY:";
    private final static String PAID_BY_CASH_TEXT = "ZAPŁACONO GOTÓWKĄ";
    private final static String LEFT_TO_PAY_TEXT = "POZOSTAŁO DO ZAPŁATY:";

    private final static String WAREHOUSE_DOCUMENTS_TEXT = "Wydano wg dokumentów";

    private final static String SUM_WORTH_TEXT = "RAZEM:";
    /**
     * Goes in the tax-rate column of the OGÓŁEM row, because that row sums all rates.
     */
    private final static String NULL_TAX_TEXT = "XX";

    /**
     * Column captions. A \n splits a caption into stacked header lines, which splitRows separates
     * in createDetailsTableHeader.
     */
    private final static String DETAIL_ROWINDEX_TEXT = "Lp";
    private final static String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private final static String DETAIL_PKWIU_TEXT = "Kod\nPKWiU";
    private final static String DETAIL_CN_TEXT = "Kod\nCN";
    private final static String DETAIL_QUANTITY_TEXT = "Ilość";
    private final static String DETAIL_MEASURE_UNIT_TEXT = "Jedn.\nmiary";
    private final static String DETAIL_NET_PRICE_TEXT = "Cena netto\nbez rabatu\n(zł)";
    private final static String DETAIL_GROSS_PRICE_TEXT = "Cena brutto\nbez rabatu\n(zł)";
    private final static String DETAIL_DISCOUNT_TEXT = "Narzut\nRabat\n%";
    private final static String DETAIL_NET_PRICE_DISCOUNT_TEXT = "Cena jedn.\nnetto\n(zł)";
    private final static String DETAIL_GROSS_PRICE_DISCOUNT_TEXT = "Cena jedn.\nbrutto\n(zł)";
    private final static String DETAIL_WORTH_NET_TEXT = "Wartość\nnetto\n(zł)";
    private final static String DETAIL_TAX_VALUE_TEXT = "St\n%";
    private final static String DETAIL_WORTH_TAX_TEXT = "Kwota\npodatku\n(zł)";
    private final static String DETAIL_WORTH_GROSS_TEXT = "Wartość\nbrutto\n(zł)";

    /**
     * Cast from the options given to the constructor, so callers must pass a PrintOptionsTradeDoc
     * or construction fails with ClassCastException.
     */
    private final PrintOptionsTradeDoc mPrintOptions;
    /**
     * Set by init. Every section builder reads it, so it must be loaded before createPageHeader
     * runs.
     */
    private DocumentTradeBL mDocument;
    /**
     * Chooses net or gross prices and captions in the item table and summary. Set in init from the
     * document's price form.
     */
    private PriceForm mPriceForm;

    /**
     * True when the configured thermal model is Compart. It selects the narrower widths
     * (67-character lines) and the left-aligned header texts.
     */
    private boolean _isCompart;


    /**
     * Takes the shared print options and the isInvoice flag that picks the caption wording.
     */
    public TradeDocumentPrint80sign(PrintOptionsBase printOptions, boolean isInvoice) {
        super(printOptions);
        // When isInvoice is true, the number caption and both signature captions switch to the
        // 'Paragon' wording. Otherwise the 'Faktura' wording set at the fields stays.
        if (isInvoice) {
            this.INOVICE_NUMBER_TEXT = "Paragon nr";
            this.SELLER_SIGNATURE_TEXT = "paragon wystawił";
            this.RECIPIENT_SIGNATURE_TEXT2 ="do odbioru paragonu";
        }
        this.mPrintOptions = (PrintOptionsTradeDoc) printOptions;
    }

    @Override
    public void create(Integer documentId) throws Exception {

        // Printer settings are read on each create call, so a changed printer model applies to the
        // next printout.
        PrinterConfigurationPref printerConfig = new PrinterConfigurationPref(mPrintOptions.getContext(), false);


        // The same preference is read twice: once into the inherited _printerThermalModelType and
        // once into a local that drives the layout choice.
        this._printerThermalModelType = printerConfig.getValue("PrinterThermalModelType",
                ThermalPrinterModelType.UNKNOWN.getValue());
        int printerThermalModelType = printerConfig.getValue("PrinterThermalModelType",
                ThermalPrinterModelType.UNKNOWN.getValue());

        boolean isCompart = printerThermalModelType == ThermalPrinterModelType.COMPART.getValue();
        this._isCompart = isCompart;

        // Font density is 0 for Compart and 3 for other models, and it is set before any section
        // is built.
        setFontDensity(isCompart ? 0 : 3);

        // init must come first because it loads mDocument and mPriceForm, which every later step
        // reads. The sections are then added in print order: page header, table header, item rows,
        // then four summary sections.
        init(documentId);
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintFooter();
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
        // QR codes are added only for documents of type Faktura printed on a Compart printer. For
        // anything else the printout ends after the company footer.
        if (this.mDocument.getType() == DocumentType.Faktura.getValue()) {
            if (_isCompart) {
                createQRCodes();
            }
        }
    }

    /**
     * Loads the document by id in the trade-document context and records its number and customer
     * name as print metadata. It then resolves the price form used by all price columns.
     */
    private void init(Integer documentId) throws Exception {
        mDocumentId = documentId;
        // The result is cast to DocumentTradeBL, so the id must belong to a trade document.
        mDocument = (DocumentTradeBL) Document.find(mDocumentId, DocumentContextType.TradeDocument);

        // Checked before getNumber and getCustomer are called for the metadata.
        Validate.notNull(mDocument);
        setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());

        // Converts the stored price form code into the PriceForm compared against KNetto and
        // KBrutto elsewhere.
        mPriceForm = PriceForm.getPriceForm(mDocument.getPriceForm());
    }

    /**
     * The company block is drawn at CPI20. The issue place and dates, the document number and the
     * seller and buyer blocks follow in that order, all in one page-header section.
     */
    private void createPageHeader() throws Exception {
        PrintSection pageHeader = new PrintSection(this, PrintSection.PAGE_HEADER);
        this.addSection(pageHeader);
        createCompanyPageHeader(pageHeader, PrintElement.CPI20, false);
        createIssuePlaceDate(pageHeader);
        createInvoiceNumber(pageHeader);
        createSellerRecipient(pageHeader);
    }

    private void createPrintHeader() throws Exception {
        PrintSection printHeader = new PrintSection(this, PrintSection.PRINT_HEADER);
        // The caption rows are marked keep-together as one block.
        printHeader.setKeepTogether(true);
        this.addSection(printHeader);
        createDetailsTableHeader(printHeader);
    }

    private void createPrintBody() throws Exception {
        PrintSection printBody = new PrintSection(this, PrintSection.PRINT_BODY);
        // The body carries the print-header-on-new-page flag, and the header section it refers to
        // is the one added just before it.
        printBody.setPrintHeaderOnNewPage(true);
        this.addSection(printBody);
        createDetailsTableRows(printBody);
    }

    /**
     * Totals row directly under the item table, marked keep-together.
     */
    private void createPrintFooter() throws Exception {
        PrintSection printFooter = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        printFooter.setKeepTogether(true);
        this.addSection(printFooter);
        createDetailsTableSummary(printFooter);
    }
    /**
     * Tax breakdown per rate followed by the OGÓŁEM row and a closing dashed line.
     */
    private void createPrintFooter1() throws Exception {
        PrintSection printFooter = new PrintSection(this, PrintSection.PRINT_SUMMARY);
        this.addSection(printFooter);
        createTaxTable(printFooter);
    }


    /**
     * Amount due, optional document remarks and the signature block, in that order.
     */
    private void createPrintFooter2() throws Exception {
        PrintSection printFooter = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        this.addSection(printFooter);

        createToPay(printFooter);
        createDocumentRemarks(printFooter);


        createSignatures(printFooter);
    }

    /**
     * Company footer followed by getCountEndEmptyLine blank rows. A count of zero or less adds
     * none.
     */
    private void createPrintFooter3() throws Exception {
        PrintSection printFooter = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        this.addSection(printFooter);

        createCompanyPrintFooter(printFooter, PrintElement.CPI20, false);

        for (int i = 0; i < mPrintOptions.getCountEndEmptyLine(); i++) {
            addEmptyLineToEnd(printFooter);
        }
    }

    /**
     * Adds one QR image cell, 100 units wide, to a row of the one-column table from createQRCodes.
     * The cell is also told whether the document is in online mode.
     */
    public void addTableColumnQRCode(PrintRow row, Bitmap bitmap) throws Exception {
        PrintQRCodeCompart.Builder qrCode = new PrintQRCodeCompart.Builder(row);
        qrCode.bitmap(bitmap).setBorders(false).elementType(PrintElement.TYPE_CELL).widthChar(100).setHorizontalAlignment(1);
        qrCode.setIsOnline(mDocument.isOnlineMode());

        row.add(qrCode.build());
    }

    /**
     * Builds a one-column bordered table and fills it from the links picked by getLink. Outside
     * online mode, the first QR is followed by an OFFLINE caption and, when a second bitmap
     * exists, that QR with a CERTYFIKAT caption. In online mode, the first QR is followed by the
     * KSeF number. When the first bitmap is null, only the empty table and the closing newline row
     * are added.
     */
    private void  createQRCodes() throws Exception{
        PrintSection printFooter = new PrintSection(this, PrintSection.PRINT_SUMMARY);

        this.addSection(printFooter);
        PrintRow row = printFooter.createRow();
        PrintTable.Builder table = new PrintTable.Builder(row);
        // A single column taking the full width of 100.
        float[] widthTable = new float[1];
        widthTable[0] = 100;
        table.columnsCount(1);
        table.columsWidths(widthTable);
        table.keepTogether(true);
        table.setBorders(true);
        PrintTable table1 =table.build();
        row.add(table1);

        // With false, getQRCodeBitmap encodes the link chosen as non-certificate; with true, the
        // one containing 'certificate'. In online mode both encode the first stored link.
        Bitmap bitmapOnline = getQRCodeBitmap(false);
        Bitmap bitmapOffline = getQRCodeBitmap(true);


        // Every later row, including the KSeF number, is nested under this check, so none of it
        // prints without the first bitmap.
        if (bitmapOnline!=null) {
            PrintRow rowt = table1.createRow(printFooter);
            addTableColumnQRCode(rowt, bitmapOnline);
        if (!mDocument.isOnlineMode()) {
            PrintRow rowt1 = table1.createRow(printFooter);
            rowt1.setFontOptions(PrintElement.NORMAL);
            rowt1.addFontOption(PrintElement.NORMAL);
            // The caption is indented by 13 spaces: 33 / 2.54 = 12.99, rounded up.
            addTableColum(rowt1, leftPaddingSpacesMm(33, 10) + "OFFLINE", 100, PrintElement.ALIGN_LEFT, null,PrintElement.TYPE_CELL);
            if (bitmapOffline!=null) {
                PrintRow rowt2 = table1.createRow(printFooter);
                addTableColumnQRCode(rowt2, bitmapOffline);
                PrintRow rowt3 = table1.createRow(printFooter);
                rowt3.setFontOptions(PrintElement.NORMAL);
                rowt3.addFontOption(PrintElement.NORMAL);
                // 30 / 2.54 = 11.81, rounded up to 12 spaces before CERTYFIKAT.
                addTableColum(rowt3, leftPaddingSpacesMm(30, 10) + "CERTYFIKAT", 100, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);

            }
        }
            if(mDocument.isOnlineMode()) {
                // The repository's KSeF id is preferred, and the document's own id is the fallback
                // when that is null or empty. The row is skipped if both are missing.
                String kSeFId=new QRCodeKSeFRepository(null).getKSeFId(mDocumentId);
                if (kSeFId==null || kSeFId.isEmpty()){
                    kSeFId=mDocument.getKsefId();
                }
                if (kSeFId!=null && !kSeFId.isEmpty()) {
                    PrintRow rowt3 = table1.createRow(printFooter);
                    rowt3.setFontOptions(PrintElement.NORMAL);
                    rowt3.addFontOption(PrintElement.NORMAL);
                    // the KSeF number is printed in two lines, split after its second dash
                    int indexOfDash = kSeFId.indexOf('-');
                    // With fewer than two dashes, this search returns -1 and the increment makes
                    // it 0, so the first line is empty and the whole id goes on the second. For
                    // example, '111-22-333' has its second dash at index 6, so it splits into
                    // '111-22-' and '333'.
                    indexOfDash = kSeFId.indexOf('-', indexOfDash + 1);
                    indexOfDash++;
                    String result1 = kSeFId.substring(0, indexOfDash);
                    String result2 = kSeFId.substring(indexOfDash);
                    // 15 / 2.54 = 5.9, rounded up to 6 spaces, which lead both halves.
                    String spacesXRows = leftPaddingSpacesMm(15, 10);
                    addTableColum(rowt3, spacesXRows + result1 + "\n" + spacesXRows + result2, 100, PrintElement.ALIGN_LEFT, null, PrintElement.TYPE_CELL);
                }
            }
        }

        // This trailing newline row is added whether or not any QR code was printed.
        PrintRow row2 = printFooter.createRow();
        PrintElement.Builder print = new PrintElement.Builder(row2);
        print.value("\n");

        row2.add(print.build());
    }

    /**
     * Returns null when getLink yields null or an empty string, which createQRCodes treats as no
     * code to print. Otherwise it returns a black-and-white bitmap of the link as a QR code.
     */
    private Bitmap getQRCodeBitmap(boolean online) throws Exception {
        String text = getLink(online);

        if (text == null || text.isEmpty()) { return null;}
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 lets non-ASCII characters in the link be encoded. Margin 4 is the quiet zone, in
        // modules, left around the symbol.
        hints.put(EncodeHintType.MARGIN, 4);
        MultiFormatWriter writer = new MultiFormatWriter();
        // The bitmap is sized from the returned matrix rather than the requested 400 by 400.
        BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Copies the matrix one pixel at a time: set bits become black and clear bits white,
        // giving an opaque ARGB_8888 image.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * Reads the stored links for mDocumentId and chooses one by whether it contains 'certificate'.
     * In online mode the first link is returned for either flag. Otherwise, false returns the
     * second link if the first contains 'certificate' and the first if not, and true does the
     * reverse. An empty list yields an empty string.
     */
    private String getLink(boolean online) throws  Exception {
        QRCodeKSeFRepository repositoryQR = new QRCodeKSeFRepository(null);

        ArrayList<String> list = repositoryQR.getLinks(mDocumentId);
        if (mDocument.isOnlineMode()){
            return list.get(0);
        }
        if (!list.isEmpty()){
            if (!online) {
                if (list.get(0).contains("certificate")) {
                    return list.get(1);
                } else {
                    return list.get(0);
                }
            } else {
                if (list.get(0).contains("certificate")) {
                    return list.get(0);
                } else {
                    return list.get(1);
                }
            }
        }
        return "";
    }

    /**
     * Turns millimetres into a count of spaces: 25.4 / dpi gives millimetres per character, and mm
     * divided by that is rounded up. So 33 mm at 10 gives 13 spaces and 15 mm gives 6.
     */
    private static String leftPaddingSpacesMm(int mm, int dpi) {
        double inches = 25.4;
        double mmPerPixel = inches / dpi;
        int spaceCount = (int)Math.ceil(mm / mmPerPixel);
        // A negative length is clamped to zero, giving an empty string.
        if (spaceCount < 0) spaceCount = 0;
        char[] arr = new char[spaceCount];
        Arrays.fill(arr, ' ');
        return new String(arr);}

    /**
     * Prints the issue place if present, then the issue date and the sale date. Most printers get
     * right-aligned label and value cells; Compart gets one left-aligned text starting at column
     * 5.
     */
    private void createIssuePlaceDate(PrintSection pageheader) throws Exception {


        String issuePlace = "";
        if (mDocument.getIssuePlace() == null) {
            issuePlace = "";
        } else
            issuePlace = mDocument.getIssuePlace();
        // The value column is the place's length plus 2, clamped to 12..54, and the label gets the
        // rest of 80. An 8-character place gives 10, raised to 12, with label 68; a 60-character
        // place gives 54 and label 26. The same widths serve both date rows, so an empty place
        // still sets 12 and 68.
        int valueWidth = issuePlace.length() + 2;
        valueWidth = valueWidth > 54 ? 54 : valueWidth;
        valueWidth = valueWidth < 12 ? 12 : valueWidth;
        int titleWidth = 80 - valueWidth;
        // The place row is left out entirely when the place is null or empty.
        if (issuePlace.length() > 0) {
            PrintRow row4 = pageheader.createRow();
            row4.addFontOption(PrintElement.BOLD);
            if (!_isCompart) {
                TextField.Builder label4 = new TextField.Builder(row4);
                label4.value(ISSUE_PLACE_TEXT).widthChar(titleWidth).alignText(PrintElement.ALIGN_RIGHT).xPosChar(0);
                row4.add(label4.build());

                TextField.Builder value4 = new TextField.Builder(row4);
                value4.value(issuePlace).widthChar(valueWidth).alignText(PrintElement.ALIGN_RIGHT);
                row4.add(value4.build());
            } else {
                TextField.Builder label4 = new TextField.Builder(row4);
                label4.value(ISSUE_PLACE_TEXT + " " + issuePlace).widthChar(titleWidth).alignText(PrintElement.ALIGN_LEFT).xPosChar(5);
                row4.add(label4.build());
            }
        }

        PrintRow row5 = pageheader.createRow();
        row5.addFontOption(PrintElement.BOLD);

        // Compart rows format dates here as yyyy-MM-dd. Other printers hand the Date to
        // DateTimeField with its own format string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (!_isCompart) {
            TextField.Builder label5 = new TextField.Builder(row5);
            label5.value(ISSUE_DATE_TEXT).widthChar(titleWidth).alignText(PrintElement.ALIGN_RIGHT).xPosChar(0);
            row5.add(label5.build());

            DateTimeField.Builder value5 = new DateTimeField.Builder(row5);
            // A missing date prints as an empty value, and the row is still created.
            if (mDocument.getIssueDate() != null)
                value5.value(mDocument.getIssueDate());
            else
                value5.value("");
            value5.format("yyyy<date_sep>MM<date_sep>dd").widthChar(valueWidth).alignText(PrintElement.ALIGN_RIGHT);
            row5.add(value5.build());
        } else {
            String date = mDocument.getIssueDate() != null ? dateFormat.format(mDocument.getIssueDate()) : "";
            TextField.Builder label5 = new TextField.Builder(row5);
            label5.value(ISSUE_DATE_TEXT + " " + date).widthChar(titleWidth).alignText(PrintElement.ALIGN_LEFT).xPosChar(5);
            row5.add(label5.build());
        }

        PrintRow row6 = pageheader.createRow();
        row6.addFontOption(PrintElement.BOLD);
        if (!_isCompart) {
            TextField.Builder label6 = new TextField.Builder(row6);
            label6.value(SELL_DATE_TEXT).widthChar(titleWidth).alignText(PrintElement.ALIGN_RIGHT).xPosChar(0);
            row6.add(label6.build());

            DateTimeField.Builder value6 = new DateTimeField.Builder(row6);

            if (mDocument.getSellDate() != null)
                value6.value(mDocument.getSellDate());
            else
                value6.value("");
            value6.format("yyyy<date_sep>MM<date_sep>dd").widthChar(valueWidth).alignText(_isCompart ? 0 : 4);
            row6.add(value6.build());
        } else {
            String date = mDocument.getSellDate() != null ? dateFormat.format(mDocument.getSellDate()) : "";
            TextField.Builder label6 = new TextField.Builder(row6);
            label6.value(SELL_DATE_TEXT + " " + date).widthChar(titleWidth).alignText(PrintElement.ALIGN_LEFT).xPosChar(5);
            row6.add(label6.build());
        }

        pageheader.createEmptyRow();
    }

    /**
     * The title is CONFIRMATION_TITLE when the KSeF option is on and the document was not sent to
     * KSeF. Otherwise it is the number caption chosen in the constructor, and the document number
     * always follows.
     */
    private void createInvoiceNumber(PrintSection pageheader) throws Exception {
        PrintRow row7 = pageheader.createRow();
        boolean printKSeF = mPrintOptions.isPrintKSeF();
        boolean sentToKsef = mDocument.sentToKsef();
        String textOut = (printKSeF && !sentToKsef ? CONFIRMATION_TITLE : INOVICE_NUMBER_TEXT) + " " + mDocument.getNumber();



        // On Compart, a combined text longer than 34 characters is split into a title row and a
        // number row, both bold and double-wide. 'Potwierdzenie transakcji nr' has 27 characters,
        // so with the space any number of 7 or more characters splits. 'Faktura nr' needs a number
        // of at least 24.
        if (textOut.length() >34 && _isCompart) {
            TextField.Builder label7 = new TextField.Builder(row7);
            label7.value(printKSeF && !sentToKsef ? CONFIRMATION_TITLE : INOVICE_NUMBER_TEXT).widthChar(67).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
            row7.add(label7.build());
            PrintRow row8 = pageheader.createRow();
            TextField.Builder label8 = new TextField.Builder(row8);
            label8.value(mDocument.getNumber()).widthChar(67).alignText(PrintElement.ALIGN_LEFT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
            row8.add(label8.build());

        } else {
            TextField.Builder label7 = new TextField.Builder(row7);
            label7.value((printKSeF && !sentToKsef ? CONFIRMATION_TITLE : INOVICE_NUMBER_TEXT) + " " + mDocument.getNumber()).widthChar(_isCompart ? 67 : -1).alignText(_isCompart ? 0 : 2).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.DOUBLE_WIDE);
            row7.add(label7.build());

        }

        // Optional ORYGINAŁ / KOPIA line at CPI12, set off by an empty row above it.
        if (mPrintOptions.isPrintTitleOrginalOrCopyt()) {
            pageheader.createEmptyRow(true);
            PrintRow row9 = pageheader.createRow();
            row9.setFontDensity(PrintElement.CPI12);
            TextField.Builder label9 = new TextField.Builder(row9);
            label9.value("ORYGINAŁ / KOPIA").widthChar(_isCompart ? 67 : -1).alignText(PrintElement.ALIGN_CENTER);

            row9.add(label9.build());
        }
        pageheader.createEmptyRow(true);
    }

    /**
     * Lays out seller and buyer in two columns, then payment form, due date, bank, account,
     * delivery address and warehouse rows. All of these print only on the first page. When the
     * payer differs from the document's customer, the customer fills the right column under
     * 'Odbiorca'. The payer's rows are then threaded down the right side of the later rows under
     * 'Nabywca/płatnik', tracked by tableRecipientRow.
     */
    private void createSellerRecipient(PrintSection pageheader) throws Exception {
        // Columns are 30 characters on Compart and 39 otherwise, and the right column starts two
        // characters later, at 32 or 41.
        int width = _isCompart ? 30 : 39;
        int xPos = width + 2;
        // The seller is a throwaway Customer filled from the company data, so
        // createCustomerAdressColumn can format it like a buyer. Tax payer 1 makes it print the
        // NIP line.
        Customer seller = new Customer();
        seller.prepareNew();
        seller.setFullName(this.mCompany.getCompanyFullName());
        seller.setNip(this.mCompany.getNip());
        seller.setTaxPayer(1);
        seller.setPostalCode(this.mCompany.getPostalCode());
        seller.setCity(this.mCompany.getCity());
        seller.setStreet(this.mCompany.getStreet());
        seller.setLocumNumber(this.mCompany.getLocumNumber());
        seller.setBdoNumber(this.mCompany.getBdoNumber());

        Customer recipient = mDocument.getCustomer();
        Customer payer = Customer.find(mDocument.getPayerId());
        // Treated as the same only when both customers are found and their ids compare equal.
        boolean sameCustomerAndPayer = recipient != null && payer != null && recipient.getCustomerId().compareTo(payer.getCustomerId()) == 0;

        List<String> sellerRows = new ArrayList<>();
        List<String> recipientRows = new ArrayList<>();
        String custometTitle = RECIPIENT_PAYER_TEXT;
        List<String> recipientAdressesRows = new ArrayList<>();
        // If they differ, the payer's wrapped name and address go into recipientAdressesRows
        // first. payer is then pointed at the recipient, so the right column built below shows the
        // recipient.
        if (sameCustomerAndPayer) {
            custometTitle = RECIPIENT_PAYER_TEXT;
        } else {
            custometTitle = RECIPIENT_TEXT;
            textToRows(recipientAdressesRows, payer.getFullName(), width, 3);

            createCustomerAdressColumn(recipientAdressesRows, payer);
            payer =recipient;
        }

        // Names are wrapped to the column width by textToRows.
        textToRows(sellerRows, seller.getFullName(), width, 3);
        textToRows(recipientRows, payer.getFullName(), width, 3);

        PrintRow row1 = pageheader.createRow();
        row1.setPrintOnlyOnFirstPage(true);
        TextField.Builder label1 = new TextField.Builder(row1);
        label1.value(SELLER_TEXT).widthChar(width).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
        row1.add(label1.build());

        TextField.Builder value1 = new TextField.Builder(row1);
        value1.value(custometTitle).widthChar(width).xPosChar(xPos).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
        row1.add(value1.build());
        // Non-Compart printers print the wrapped names as their own rows in font style 1, then
        // clear both lists so the address rows follow in style 0. On Compart the lists are kept,
        // so names and addresses print together in a single style-0 pass.
        if (!_isCompart) {
            createPrintColumns(pageheader, sellerRows, recipientRows, _isCompart ? width + 3 : width, 1);
            sellerRows.clear();
            recipientRows.clear();
        }

        createCustomerAdressColumn(sellerRows, seller);
        createCustomerAdressColumn(recipientRows, payer);

        createPrintColumns(pageheader, sellerRows, recipientRows, width, 0);

        pageheader.createEmptyRow();

        PaymentForm paymentForm = PaymentForm.find(mDocument.getPaymentFormId());

        PrintRow row2 = pageheader.createRow();
        row2.setPrintOnlyOnFirstPage(true);
        // 'Sposób zapłaty:' has 15 characters, so the label takes 16 and the form name gets 23, or
        // 14 on Compart. A missing form prints a blank.
        int labelPaymentWidth = PAYMENT_FORM_TEXT.length() + 1;

        TextField.Builder label2 = new TextField.Builder(row2);
        label2.value(PAYMENT_FORM_TEXT + " ").widthChar(labelPaymentWidth).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        row2.add(label2.build());

        TextField.Builder value2 = new TextField.Builder(row2);
        value2.value(paymentForm != null ? paymentForm.getName() : " ").widthChar(width - labelPaymentWidth);
        row2.add(value2.build());

        // The payer block heading shares this row, in the right column, only when a separate payer
        // exists.
        if (recipientAdressesRows.size()>0) {
            TextField.Builder recep = new TextField.Builder(row2);
            recep.value(RECIPIENT_PAYER_TEXT).widthChar(width).xPosChar(xPos).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.UNDERLINE).addFontOption(PrintElement.ITALIC);
            row2.add(recep.build());
        }

        PrintRow row3 = pageheader.createRow();
        row3.setPrintOnlyOnFirstPage(true);

        // The term text and due date appear only for a positive term. The row itself is created
        // either way so the first payer line can sit on it.
        if ((this.mDocument.getPaymentTerm()).intValue() > 0) {
            String paymentTermText = String.format(PAYMENT_TERM_TEXT, this.mDocument.getPaymentTerm()) + " ";


            TextField.Builder label3 = new TextField.Builder(row3);
            label3.value(paymentTermText);
            row3.add(label3.build());

            DateTimeField.Builder value3 = new DateTimeField.Builder(row3);
            if (mDocument.getPaymentDate() != null)
                value3.value(mDocument.getPaymentDate());
            else
                value3.value("");
            row3.add(value3.build());
        }

        // tableRecipientRow counts the payer rows already placed. Each later row takes the next
        // one, and any left over print after the delivery address.
        int tableRecipientRow = 0;
        if (recipientAdressesRows.size()>0) {
            TextField.Builder value3 = new TextField.Builder(row3);
            value3.value(recipientAdressesRows.get(0)).widthChar(width).xPosChar(xPos).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row3.add(value3.build());
            tableRecipientRow++;
        }


        PrintRow row12 = pageheader.createRow();
        row12.setPrintOnlyOnFirstPage(true);

        // 'Bank' plus a space takes 5 characters. The bank name is wrapped to the column width
        // minus 5, and its continuation lines start at column 5 under the name.
        int labelBanfWidth = BANK_TEXT.length() + 1;

        TextField.Builder label12 = new TextField.Builder(row12);
        label12.value(BANK_TEXT + " ").addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        row12.add(label12.build());

        List<String> bankRows = new ArrayList<>();
        String bankName = this.mCompany.getBankName();
        textToRows(bankRows,  bankName, width - labelBanfWidth, 0);


        if (bankRows.size() > 0) {
            TextField.Builder value12 = new TextField.Builder(row12);
            value12.value(bankRows.get(0)).widthChar(width - labelBanfWidth);
            row12.add(value12.build());
        }


        if (recipientAdressesRows.size() > tableRecipientRow) {
            TextField.Builder value12 = new TextField.Builder(row12);
            value12.value(recipientAdressesRows.get(tableRecipientRow)).widthChar(width).xPosChar(xPos).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row12.add(value12.build());
            tableRecipientRow++;
        }


        for (int i = 1; i < bankRows.size(); i++) {
            PrintRow row13 = pageheader.createRow();
            row13.setPrintOnlyOnFirstPage(true);

            TextField.Builder value13 = new TextField.Builder(row13);
            value13.value(bankRows.get(i)).widthChar(width - labelBanfWidth);
            value13.xPosChar(labelBanfWidth);
            row13.add(value13.build());

            if (recipientAdressesRows.size() > tableRecipientRow) {
                TextField.Builder value14 = new TextField.Builder(row13);
                value14.value(recipientAdressesRows.get(tableRecipientRow)).widthChar(width);
                value14.xPosChar(xPos);
                // Beside bank continuation lines, only payer rows with an index below 3 stay bold
                // italic.
                if (tableRecipientRow < 3)
                    value14.addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
                row13.add(value14.build());

                tableRecipientRow++;

            }

        }

        PrintRow row14 = pageheader.createRow();
        row14.setPrintOnlyOnFirstPage(true);

        // 'Nr konta ' takes 9 characters, leaving 30 for the account number, or 21 on Compart.
        int labelBankAccountWidth = BANK_ACCOUNT_TEXT.length() + 1;

        TextField.Builder label14 = new TextField.Builder(row14);
        label14.value(BANK_ACCOUNT_TEXT + " ").addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
        row14.add(label14.build());

        TextField.Builder value14 = new TextField.Builder(row14);
        value14.value(this.mCompany.getAccountNumber()).widthChar(width - labelBankAccountWidth);
        row14.add(value14.build());

        if (recipientAdressesRows.size() > tableRecipientRow) {
            TextField.Builder value14a = new TextField.Builder(row14);
            value14a.value(recipientAdressesRows.get(tableRecipientRow)).widthChar(width).xPosChar(xPos).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row14.add(value14a.build());
            tableRecipientRow++;
        }


        Integer deliveryAddressId = mDocument.getDeliveryAddressId();

        // The delivery row appears only when the document has a delivery address id. It is written
        // as 'postal city, street' with the flat number joined as in createCustomerAdressColumn,
        // in 35 characters (50 minus the 15-character label).
        if (deliveryAddressId != null) {
            PrintRow row15 = pageheader.createRow();
            row15.setPrintOnlyOnFirstPage(true);

            int labelDeliveryAdressWidth = DELIVERY_ADDRESS_TEXT.length() + 1;

            TextField.Builder label15 = new TextField.Builder(row15);
            label15.value(DELIVERY_ADDRESS_TEXT + " ").addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);

            row15.add(label15.build());

            TextField.Builder value15 = new TextField.Builder(row15);
            DeliveryAddress deliveryAddress = DeliveryAddress.find(deliveryAddressId);
            String deliveryText = "";
            deliveryText += deliveryAddress.getPostalCode() + " ";
            deliveryText += deliveryAddress.getCity() + ", ";
            // A street ending in a digit with a non-empty flat number gives 'Długa 5/3'. Otherwise
            // a space joins them, as in 'Rynek 3'.
            boolean streetIsNumber = deliveryAddress.getStreet().trim().matches("^.*\\d$") && deliveryAddress.getLocumNumber() != null && !deliveryAddress.getLocumNumber().isEmpty();
            deliveryText += (streetIsNumber) ? deliveryAddress.getStreet().trim() : deliveryAddress.getStreet();
            deliveryText += (streetIsNumber) ? "/" + deliveryAddress.getLocumNumber() : " " + (deliveryAddress.getLocumNumber() != null ? deliveryAddress.getLocumNumber() : "");
            value15.value(deliveryText).widthChar(50 - labelDeliveryAdressWidth);
            row15.add(value15.build());
        }

        // Payer rows not yet placed beside left-column rows are printed here, in the right column
        // and without bold.
        for (int j = tableRecipientRow; j < recipientAdressesRows.size(); j++) {
            PrintRow row16 = pageheader.createRow();
            row16.setPrintOnlyOnFirstPage(true);
            TextField.Builder value15 = new TextField.Builder(row16);
            value15.value(recipientAdressesRows.get(j)).widthChar(width);
            value15.xPosChar(xPos);

            row16.add(value15.build());


        }

        pageheader.createEmptyRow(true);

        // The warehouse document description is wrapped to twice the column width, 78 or 60,
        // across the full line.
        if (this.mPrintOptions.isPrintWarehouseDocument()) {
            PrintRow row17 = pageheader.createRow();
            row17.setPrintOnlyOnFirstPage(true);
            TextField.Builder label17 = new TextField.Builder(row17);
            label17.value(WAREHOUSE_DOCUMENTS_TEXT).addFontOption(PrintElement.BOLD).addFontOption(PrintElement.ITALIC);
            row17.add(label17.build());

            PrintRow row18 = pageheader.createRow();
            row18.setPrintOnlyOnFirstPage(true);
            HorizontalLine.Builder line18 = new HorizontalLine.Builder(row18);
            line18.value("-").widthChar(_isCompart ? 67 : -1);
            row18.add(line18.build());

            String warehouseDocumentsDescription = this.mDocument.getWarehouseDocumentsDescription();
            List<String> warehouseRows = new ArrayList<>();
            textToRows(warehouseRows, warehouseDocumentsDescription, width * 2, 0);

            for (String row19Value : warehouseRows) {
                PrintRow row19 = pageheader.createRow();
                row19.setPrintOnlyOnFirstPage(true);
                TextField.Builder value19 = new TextField.Builder(row19);
                value19.value(row19Value)
                        .addFontOption(PrintElement.NORMAL);
                row19.add(value19.build());
            }
        }
    }

    /**
     * Each item prints on two lines, and the captions mirror them. Two caption rows cover Lp,
     * name, code, quantity and unit, and three more cover the price and worth columns, all between
     * dashed lines. The widths here must match those in createDetailRow or the columns drift
     * apart.
     */
    private void createDetailsTableHeader(PrintSection printHeader) throws Exception {

        int productNameWidth = _isCompart ? 35 : 43;
        int priceNetWorthWidth = _isCompart ? 10 : 12;
        int priceColumnWidth = _isCompart ? 10 : 11;
        int quantityWidth = !_isCompart ? 9 : 6;
        int taxNameWidth = 4;
        int pkwiuWidth = _isCompart ? 6 : 14;
        int unitValueWidth = _isCompart ? 5 : 7;
        PrintRow row20 = printHeader.createRow();

        HorizontalLine.Builder line20 = new HorizontalLine.Builder(row20);
        line20.value("-").widthChar(_isCompart ? 67 : -1);
        row20.add(line20.build());

        String[] rowIndexRows = splitRows(DETAIL_ROWINDEX_TEXT, "\n", 3);
        String[] productNameRows = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", 3);
        String[] pkwiu = splitRows(DETAIL_PKWIU_TEXT, "\n", 3);
        String[] cn = splitRows(DETAIL_CN_TEXT, "\n", 3);
        String[] quantityRows = splitRows(DETAIL_QUANTITY_TEXT, "\n", 3);
        String[] measureUnitRows = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", 3);
        String[] netPriceRows = splitRows(DETAIL_NET_PRICE_TEXT, "\n", 3);
        String[] grossPriceRows = splitRows(DETAIL_GROSS_PRICE_TEXT, "\n", 3);
        String[] discountRows = splitRows(DETAIL_DISCOUNT_TEXT, "\n", 3);
        String[] netPriceCDiscountRows = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", 3);
        String[] grossPriceCDiscountRows = splitRows(DETAIL_GROSS_PRICE_DISCOUNT_TEXT, "\n", 3);
        String[] worthNetRows = splitRows(DETAIL_WORTH_NET_TEXT, "\n", 3);
        String[] taxValueRows = splitRows(DETAIL_TAX_VALUE_TEXT, "\n", 3);
        String[] worthTaxRows = splitRows(DETAIL_WORTH_TAX_TEXT, "\n", 3);
        String[] worthGrossRows = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", 3);


        for (int i = 0; i < 2; i++) {
            PrintRow row21 = printHeader.createRow();
            addTableColum(row21, rowIndexRows[i], 3, PrintElement.ALIGN_LEFT);

            String name = productNameRows[i];
            // On the second caption line, the name column shows the index caption when an index
            // print mode is set, naming the line printed under each product.
            if (i == 1) {
                switch (mPrintOptions.getIndexPrintMode()) {
                    case KPrintCatalogueIndex:
                        name = CATALOG_INDEX_TEXT;
                        break;
                    case KPrintTradeIndex:
                        name = TRADE_INDEX_TEXT;
                        break;
                }
            }

            addTableColum(row21, name, productNameWidth, PrintElement.ALIGN_CENTER, "|");

            // PKWiU takes precedence: the CN column appears only when PKWiU is off. Both use the
            // same width, 6 or 14.
            if (mPrintOptions.isPrintPKWiU()) {
                addTableColum(row21, pkwiu[i], pkwiuWidth, PrintElement.ALIGN_CENTER, "|");
            } else if (mPrintOptions.isPrintCNCode()) {
                addTableColum(row21, cn[i], pkwiuWidth, PrintElement.ALIGN_CENTER, "|", PrintElement.TYPE_COLUMN_HEADER);
            }


            addTableColum(row21, quantityRows[i], quantityWidth, PrintElement.ALIGN_CENTER, "|");


            addTableColum(row21, measureUnitRows[i], unitValueWidth, PrintElement.ALIGN_CENTER, "|");
        }

        for (int i = 0; i < 3; i++) {
            PrintRow row25 = printHeader.createRow();

            // With discounts on, a pre-discount price column and a 6-wide discount column come
            // before the final price. Net or gross captions follow the price form.
            if (mPrintOptions.isPrintDiscount()) {
                addTableColum(row25, mPriceForm == PriceForm.KNetto ? netPriceRows[i] : grossPriceRows[i], priceColumnWidth, PrintElement.ALIGN_CENTER);
                addTableColum(row25, discountRows[i], 6, PrintElement.ALIGN_CENTER, "|");
            }


            addTableColum(row25, mPriceForm == PriceForm.KNetto ? netPriceCDiscountRows[i] : grossPriceCDiscountRows[i], priceColumnWidth, PrintElement.ALIGN_CENTER, mPrintOptions.isPrintDiscount() ? "|" : null);


            addTableColum(row25, worthNetRows[i], priceNetWorthWidth, PrintElement.ALIGN_CENTER, "|");


            addTableColum(row25, taxValueRows[i], taxNameWidth, PrintElement.ALIGN_CENTER, "|");

            addTableColum(row25, worthTaxRows[i], 10, PrintElement.ALIGN_CENTER, "|");

            addTableColum(row25, worthGrossRows[i], priceNetWorthWidth, PrintElement.ALIGN_CENTER, "|");
        }

        PrintRow row26 = printHeader.createRow();
        HorizontalLine.Builder line26 = new HorizontalLine.Builder(row26);
        line26.value("-").widthChar(_isCompart ? 67 : -1);
        row26.add(line26.build());
    }

    /**
     * Prints every detail in list order, then a dashed line that closes the item table.
     */
    private void createDetailsTableRows(PrintSection printBody) throws Exception {

        for (DocumentDetail detail : this.mDocument.getDocumentDetailsList()) {
            DocumentDetail documentDetail = detail;
            createDetailRow(printBody, documentDetail);
        }

        PrintRow row27 = printBody.createRow();
        HorizontalLine.Builder line27 = new HorizontalLine.Builder(row27);
        line27.value("-").widthChar(_isCompart ? 67 : -1);
        row27.add(line27.build());
    }

    /**
     * The first line holds Lp, the first name row, an optional code, the quantity and the unit.
     * Any further name rows go under the name column, then comes the price line. Name rows are
     * built from the wrapped full name plus name2, then the selected index cut to the column
     * width, then the flattened remarks.
     */
    private void createDetailRow(PrintSection printBody, DocumentDetail detail) throws Exception {

        int productNameWidth = _isCompart ? 35 : 43;
        // Number of decimal places for quantities, read from ParameterManager for each row.
        Integer ilosc_par = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

        int descriptionWidth = _isCompart ? 35 : 43;

        Product product = detail.getProductWarehouse().getProduct();
        PrintRow row39 = printBody.createRow();


        addTableColum(row39, detail.getDocumentPos(), 3, PrintElement.ALIGN_RIGHT, "");

        String productName = product.getFullNameWithParameterCheck();

        // name2 is appended after a space only when the option is on and the value is present.
        if (mPrintOptions.isPrintProductName2() && product.getName2() != null) {
            productName += " ";
            productName += product.getName2();
        }

        List<String> productNameRows = new ArrayList<>();
        textToRows(productNameRows, productName, descriptionWidth, 0);

        switch (mPrintOptions.getIndexPrintMode()) {
            case KPrintCatalogueIndex:
                productNameRows.add(substring(product.getCatalogIndex(), 0, descriptionWidth));
                break;
            case KPrintTradeIndex:
                productNameRows.add(substring(product.getTradeIndex(), 0, descriptionWidth));
                break;
        }

        if (mPrintOptions.isPrintDetailRemarks()) {
            String remarks = detail.getRemarks();
            if (remarks != null) {

                // CRLF is replaced before LF so each line break becomes exactly one space.
                remarks = remarks.replace("\r\n", " ");
                remarks = remarks.replace("\n", " ");

                textToRows(productNameRows, remarks, descriptionWidth, 0);
            }
        }

//nazwa
        addTableColum(row39, productNameRows.get(0), productNameWidth, PrintElement.ALIGN_LEFT, " ");

        if (mPrintOptions.isPrintPKWiU()) {
            String pkwiu = product.getPKWIU();
            addTableColum(row39, pkwiu, _isCompart ? 6 : 14, _isCompart ? 2 : 4, " ");
        } else if (mPrintOptions.isPrintCNCode()) {
            String cn_code = product.getCN_Code();
            addTableColum(row39, cn_code, _isCompart ? 6 : 14, _isCompart ? 2 : 4, " ");
        }

        // The stored quantity is divided by the conversion rate at DECIMAL128 precision before
        // rounding, so 12 with a rate of 4 prints as 3. A zero rate makes BigDecimal.divide throw
        // ArithmeticException.
        addTableColum(row39, Conversion.trimTrailingZeros(DocumentMath.roundToText(detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128), ilosc_par)),
                !_isCompart ? 9 : 6, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row39, MeasureUnit.find(detail.getUnitId()).getName(), _isCompart ? 5 : 7, PrintElement.ALIGN_LEFT, " ");

        if (productNameRows.size() > 1) {
            for (int i = 1; i < productNameRows.size(); i++) {
                PrintRow row40 = printBody.createRow();
                // Continuation rows leave the 3-wide Lp cell empty so the name stays in its
                // column.
                addTableColum(row40, "", 3, PrintElement.ALIGN_RIGHT);
                addTableColum(row40, productNameRows.get(i), productNameWidth, PrintElement.ALIGN_LEFT, " ");
            }
        }


        PrintRow row41 = printBody.createRow();

        if (mPrintOptions.isPrintDiscount()) {
            addTableColum(row41, ValueFormatter.getStringValue(mPriceForm == PriceForm.KNetto ? detail.getNetPrice()
                    : detail.getGrossPrice(), "C"), _isCompart ? 10 : 11, PrintElement.ALIGN_RIGHT, null);

            // A null discount total prints as zero.
            BigDecimal discountTotal = detail.getDiscountTotal();
            addTableColum(row41, ValueFormatter.getStringValue(
                    ((discountTotal == null) ? BigDecimal.ZERO : discountTotal), "C"), 6, PrintElement.ALIGN_RIGHT, " ");

        }
      addTableColum(row41, ValueFormatter.getStringValue(mPriceForm == PriceForm.KNetto ? detail.getNetPriceAllDiscounts()
          : detail.getGrossPriceAllDiscounts(), "C"),
         _isCompart ? 10 : 11, PrintElement.ALIGN_RIGHT, !mPrintOptions.isPrintDiscount() ? null :" ");


//wartosc netto
        addTableColum(row41, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), _isCompart ? 10 : 12, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row41, detail.getTaxCode(), 4, PrintElement.ALIGN_RIGHT, " ");


//wartosc podatku
        BigDecimal taxWorth = detail.getWorthGrossAllDiscounts().subtract(detail.getWorthNetAllDiscounts(), MathContext.DECIMAL128);

        // Line tax is derived as gross minus net after all discounts, rounded to 2 places. For
        // example, 123.00 minus 100.00 gives 23.00.
        taxWorth = DocumentMath.roundToBigDecimal(taxWorth, 2);
        addTableColum(row41, ValueFormatter.getStringValue(taxWorth, "C"), 10, PrintElement.ALIGN_RIGHT, " ");


        addTableColum(row41, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), _isCompart ? 10 : 12, PrintElement.ALIGN_RIGHT, " ");
    }

    /**
     * worthNet is set only for KNetto and worthGross only for KBrutto, so at most one total shows
     * and the other cell gets null. The label cell is 30 wide with discount columns or 11 without,
     * and 3 less on Compart.
     */
    private void createDetailsTableSummary(PrintSection printBody) throws Exception {
        PrintRow row46 = printBody.createRow();
        BigDecimal worthNet = mPriceForm == PriceForm.KNetto ? this.mDocument.getWorthNet() : null;
        BigDecimal worthGross = mPriceForm == PriceForm.KBrutto ? this.mDocument.getWorthGross() : null;
        int width = mPrintOptions.isPrintDiscount() ? 30 : 11;

        addTableColum(row46, SUM_WORTH_TEXT, _isCompart ? width - 3 : width, PrintElement.ALIGN_RIGHT, "");


        addTableColum(row46, ValueFormatter.getStringValue(worthNet, "C"), 12, PrintElement.ALIGN_RIGHT, " ");

        // The rate and tax cells are left empty so the worth columns line up with the tax table
        // below.
        addTableColum(row46, null, 4, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row46, null, _isCompart ? 8 : 10, PrintElement.ALIGN_RIGHT, " ");

        addTableColum(row46, ValueFormatter.getStringValue(worthGross, "C"), _isCompart ? 10 : 12, PrintElement.ALIGN_RIGHT, " ");
    }

    /**
     * One row per tax entry in list order, then the OGÓŁEM row and a dashed line.
     */
    private void createTaxTable(PrintSection printBody) throws Exception {
        for (DocumentTax docTax : this.mDocument.getDocumentTaxList()) {

            createTaxRow(printBody, docTax);
        }
        createTaxTableSummary(printBody);
        PrintRow line = printBody.createRow();
        HorizontalLine.Builder hr = new HorizontalLine.Builder(line);

        hr.value("-").widthChar(_isCompart ? 67 : -1);
        line.add(hr.build());
    }

    /**
     * Prints one rate's net, rate code, tax and gross, in the same columns and widths as the
     * OGÓŁEM row.
     */
    private void createTaxRow(PrintSection table, DocumentTax docTax) throws Exception {

        PrintRow row52 = table.createRow();
        int width = mPrintOptions.isPrintDiscount() ? 30 : 11;
        addTableColum(row52, null, _isCompart ? width - 3 : width, PrintElement.ALIGN_RIGHT, "");
        addTableColum(row52, ValueFormatter.getStringValue(docTax.getWorthNet(), "C"), 12, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row52, docTax.getTaxCode(), 4, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row52, ValueFormatter.getStringValue(docTax.getWorthTax(), "C"), _isCompart ? 8 : 10, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row52, ValueFormatter.getStringValue(docTax.getWorthGross(), "C"), _isCompart ? 10 : 12, PrintElement.ALIGN_RIGHT, " ");

    }

    private void createTaxTableSummary(PrintSection printBody) throws Exception {
        // Total tax comes from document gross minus net, rounded to 2 places, not from summing the
        // rate rows. For example, 1230.00 minus 1000.00 gives 230.00.
        BigDecimal taxWorthSum = DocumentMath.roundToBigDecimal(this.mDocument.getWorthGross().subtract(this.mDocument.getWorthNet(), MathContext.DECIMAL128), 2);

        PrintRow row51 = printBody.createRow();
        int width = mPrintOptions.isPrintDiscount() ? 30 : 11;

        addTableColum(row51, TOTAL_TEXT, _isCompart ? width - 3 : width, PrintElement.ALIGN_RIGHT, "");


        addTableColum(row51, ValueFormatter.getStringValue(this.mDocument.getWorthNet(), "C"), 12, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row51, NULL_TAX_TEXT, 4, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row51, ValueFormatter.getStringValue(taxWorthSum, "C"), _isCompart ? 8 : 10, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row51, ValueFormatter.getStringValue(this.mDocument.getWorthGross(), "C"), _isCompart ? 10 : 12, PrintElement.ALIGN_RIGHT, " ");
    }

    /**
     * Prints DO ZAPŁATY with the full gross value and the amount in words. It then adds either the
     * remaining amount or a paid-in-cash note, or neither.
     */
    private void createToPay(PrintSection printFooter) throws Exception {
        BigDecimal toPayWorth = null;
        String toPayTitle = null;

        PrintRow row54 = printFooter.createRow();
        row54.addFontOption(PrintElement.BOLD);
        row54.addFontOption(PrintElement.UNDERLINE);
        row54.addFontOption(PrintElement.DOUBLE_WIDE);

        TextField.Builder value54 = new TextField.Builder(row54);
        value54.value(TO_PAY_TEXT + " ");
        row54.add(value54.build());

        TextField.Builder value541 = new TextField.Builder(row54);
        value541.value(ValueFormatter.getStringValue(this.mDocument.getWorthGross(), "C"));
        row54.add(value541.build());

        TextField.Builder value542 = new TextField.Builder(row54);
        value542.value(" zł");
        row54.add(value542.build());

        PrintRow row541 = printFooter.createRow();
        row541.addFontOption(PrintElement.ITALIC);

        AmountToWords atw = new AmountToWords();
        // The gross value is converted to double for AmountToWords.
        String inWords = atw.ToWords((this.mDocument.getWorthGross()).doubleValue(), false);

        TextField.Builder value5411 = new TextField.Builder(row541);
        value5411.value(IN_WORDS_TEXT + " ");
        row541.add(value5411.build());

        List<String> inWordsRows = new ArrayList<>();
        // Words are wrapped to 71 characters (79 minus the 8 of 'Słownie:'). The first line shares
        // the label's row, and each later line gets a new italic row.
        textToRows(inWordsRows, inWords, 79 - IN_WORDS_TEXT.length(), 0);

        int index = 1;
        for (String text : inWordsRows) {

            if (index != 1) {
                row541 = printFooter.createRow();
                row541.addFontOption(PrintElement.ITALIC);
            }
            TextField.Builder value5412 = new TextField.Builder(row541);
            value5412.value(text);
            row541.add(value5412.build());

            index++;
        }

        // the remaining amount is printed only for an unpaid document with partial payments
        boolean hasPayments = (this.mDocument.getPaid() == null || this.mDocument.getPaid().intValue() == 0) &&
                this.mDocument.getWorthPayments().compareTo(BigDecimal.ZERO) > 0 &&
                this.mDocument.getWorthGross().compareTo(this.mDocument.getWorthPayments()) != 0;
        // compareTo ignores scale, so 500.00 and 500.0 count as equal. Gross 500.00 with payments
        // of 200.00 prints 300.00 remaining, while payments equal to gross print no remainder.
        if (hasPayments) {
            toPayWorth = DocumentMath.roundToBigDecimal(this.mDocument.getWorthGross().subtract(this.mDocument.getWorthPayments(), MathContext.DECIMAL128), 2);
            toPayTitle = LEFT_TO_PAY_TEXT + " ";
        } else if (this.mDocument.getPaid() != null && this.mDocument.getPaid().intValue() == 1 && this.mDocument.isPaidByCash() && this.mDocument.getPaymentTerm().intValue() == 0) {
            toPayTitle = PAID_BY_CASH_TEXT;
        }
        if (toPayTitle != null) {
            PrintRow row55 = printFooter.createRow();
            TextField.Builder value55 = new TextField.Builder(row55);
            // Font option 1 is used when an amount follows and 0 for the cash note.
            value55.value(toPayTitle).addFontOption(toPayWorth == null ? 0 : 1);
            row55.add(value55.build());


            if (toPayWorth != null) {
                NumericField.Builder value551 = new NumericField.Builder(row55);
                value551.value(toPayWorth, 2);
                row55.add(value551.build());
            }
        }
    }

    /**
     * Two columns of dotted lines with the buyer signature and receipt date captions. Below them
     * comes one centred, full-width line for the person who issued the document.
     */
    private void createSignatures(PrintSection printFooter) throws Exception {
        printFooter.createEmptyRow();
        printFooter.createEmptyRow();

        // Compart uses a longer dotted line in narrower 35-character cells, and other printers use
        // 40-character cells.
        String line = _isCompart ? "..............................." : "............................";

        int lineWidth = _isCompart ? 35 : 40;
        PrintRow row56 = printFooter.createRow();
        addTableColum(row56, line, lineWidth, PrintElement.ALIGN_CENTER);
        addTableColum(row56, line, lineWidth, PrintElement.ALIGN_CENTER);

        PrintRow row57 = printFooter.createRow();
        row57.addFontOption(PrintElement.ITALIC);
        addTableColum(row57, RECIPIENT_SIGNATURE_TEXT1, lineWidth, PrintElement.ALIGN_CENTER);
        addTableColum(row57, RECEIPT_DATE_TEXT, lineWidth, PrintElement.ALIGN_CENTER);

        PrintRow row58 = printFooter.createRow();
        row58.addFontOption(PrintElement.ITALIC);
        // Second caption line. Its right cell is a blank placeholder.
        addTableColum(row58, RECIPIENT_SIGNATURE_TEXT2, lineWidth, PrintElement.ALIGN_CENTER);
        addTableColum(row58, " ", !_isCompart ? lineWidth : 35, PrintElement.ALIGN_CENTER);


        printFooter.createEmptyRow();
        printFooter.createEmptyRow();

        PrintRow row59 = printFooter.createRow();
        addTableColum(row59, line, 80, PrintElement.ALIGN_CENTER);

        PrintRow row50 = printFooter.createRow();
        row50.addFontOption(PrintElement.ITALIC);
        addTableColum(row50, SELLER_SIGNATURE_TEXT, 80, PrintElement.ALIGN_CENTER);

        printFooter.createEmptyRow();
    }

    /**
     * Prints remarks one row per line: carriage returns are dropped and the text is split on LF.
     * String.split drops trailing empty strings, so 'A\r\nB\n\n' gives two rows.
     */
    private void createDocumentRemarks(PrintSection printFooter) throws Exception {
        boolean printRemarks = mPrintOptions.isDocumentRemarks();


        if (printRemarks && mDocument.getRemarks() != null) {
            String[] lines = mDocument.getRemarks().replace("\r", "").split("\n");
            for (String line : lines) {
                PrintRow row = printFooter.createRow();
                TextField.Builder textField = new TextField.Builder(row);
                textField.value(line);
                row.add(textField.build());

            }
        }
    }

    /**
     * Pairs two lists row by row into two columns, filling the shorter side with null. Every row
     * prints only on the first page.
     */
    private void createPrintColumns(PrintSection pageHeader, List<String> rows1, List<String> rows2, int width, int fontStyle) throws Exception {
        int rowCount = Math.max(rows1.size(), rows2.size());

        for (int i = 0; i < rowCount; i++) {

            String text1 = rows1.size() > i ? rows1.get(i) : null;
            String text2 = rows2.size() > i ? rows2.get(i) : null;

            PrintRow row22 = pageHeader.createRow();
            row22.setPrintOnlyOnFirstPage(true);
            TextField.Builder value22 = new TextField.Builder(row22);
            value22.value(text1).widthChar(width).fontOptions(fontStyle);
            // Compart shifts both columns 3 characters right, and the right column starts at width
            // plus 2, plus that shift.
            value22.xPosChar(_isCompart ? 3 : 0);
            row22.add(value22.build());


            // The right cell is skipped only on the last row when it has no text. With 4 left rows
            // and 2 right rows, the third row gets an empty right cell and the fourth gets none.
            if (text2 != null || i != rowCount - 1) {
                TextField.Builder value23 = new TextField.Builder(row22);
                value23.value(text2).widthChar(width).xPosChar(2 + width + (_isCompart ? 3 : 0)).fontOptions(fontStyle);
                row22.add(value23.build());
            }
        }

    }

    /**
     * Appends three rows (street with flat number, postal code with city, then NIP or PESEL), plus
     * a BDO row when enabled. Null address parts become empty strings.
     */
    private void createCustomerAdressColumn(List<String> addressesRows, Customer customer) throws Exception {
        String street = customer.getStreet() == null ? "" : customer.getStreet();
        String locumNumber = customer.getLocumNumber() == null ? "" : customer.getLocumNumber();
        String postalCode = customer.getPostalCode() == null ? "" : customer.getPostalCode();
        String city = customer.getCity() == null ? "" : customer.getCity();
        String bdo = customer.getBdoNumber();

        // The flat number is joined with '/' only when the trimmed street ends in a digit and the
        // flat number is not empty. An empty street and flat number yield a single space.
        boolean streetIsNumber = street.trim().matches("^.*\\d$") && !Objects.equals(locumNumber, "");
        addressesRows.add((streetIsNumber ? street.trim() : street) + (streetIsNumber ? "/" + locumNumber : " " + locumNumber));
        addressesRows.add(postalCode + " " + city);

        String payerIdText = "";
        String payerId = "";
        // Tax payer 1 selects NIP and any other value PESEL. A missing number prints the label
        // alone.
        if (customer.getTaxPayer() == 1) {
            payerIdText = NIP_TEXT;
            payerId = customer.getNip();

        } else {
            payerIdText = PESEL_TEXT;
            payerId = customer.getPesel();
        }
        addressesRows.add(payerIdText + " " + (payerId != null ? payerId : ""));

        // The BDO row needs the PrintDBONumber parameter, defaulting to 1, to equal 1 and the
        // customer to have a BDO number.
        boolean PrintDBONumber = ParameterManager.getInteger(ParameterType.PrintDBONumber, 1) == 1;
        if (PrintDBONumber) {
            if (bdo != null) {
                addressesRows.add(BDO_NUMBER_TEXT + bdo);
            }
        }

    }
}
