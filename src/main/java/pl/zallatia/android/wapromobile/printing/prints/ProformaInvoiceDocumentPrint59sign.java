/*
 * Builds a printable pro forma invoice for one order document as an ordered series of print
 * sections. `create` runs `init` first, because every builder reads the loaded order (`mDocument`)
 * and its price form (`mPriceForm`). The sections follow in this order: the page header with the
 * company, issue date, title, parties and bank data; the item table header and rows; the totals;
 * the tax breakdown; the amount to pay with signatures; and the remarks with the company footer.
 * The price form decides whether net or gross prices fill the price columns. The header blocks use
 * 59-character lines, and the table rows reuse fixed column widths so that the values line up
 * under their headings.
 */
package pl.zallatia.android.wapromobile.printing.prints;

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

public class ProformaInvoiceDocumentPrint59sign extends PrintBase
{
    /**
     * Trade-document options cast from the constructor argument; they switch optional columns,
     * index rows, remarks and the original/copy line.
     */
    private final PrintOptionsTradeDoc mPrintOptions;
    /**
     * The order being printed. It is set only in `init` and read by every section builder
     * afterwards.
     */
    private DocumentOrderBL mDocument;
    /**
     * Price form of the order, resolved in `init`. The `KNetto`/`KBrutto` comparisons below choose
     * between net and gross values and labels.
     */
    private PriceForm mPriceForm;

    public ProformaInvoiceDocumentPrint59sign(PrintOptionsBase printOptions)
    {
        super(printOptions);
        // The cast throws `ClassCastException` when options of another type are passed, so this
        // print needs trade-document options.
        mPrintOptions = (PrintOptionsTradeDoc) printOptions;
    }
    // ---------------------------------------------------------------------------------------------

    private static final String DETAIL_ROWINDEX_TEXT = "Lp";
    private static final String DETAIL_PRODUCT_NAME_TEXT = "Nazwa towaru lub usługi";
    private static final String CATALOG_INDEX_TEXT = "\\Indeks kat.";
    private static final String TRADE_INDEX_TEXT = "\\Indeks han.";
    private static final String DETAIL_CN_CODE_TEXT = "CN";
    private static final String DETAIL_PKWIU_TEXT = "PKWiU";
    private static final String DETAIL_QUANTITY_TEXT = "Ilość";
    private static final String DETAIL_MEASURE_UNIT_TEXT = "J.m.";
    private static final String DETAIL_GROSS_PRICE_TEXT = "Cena brutto\nbez rabatu\n(zł)";
    private static final String DETAIL_NET_PRICE_TEXT = "C.netto b.R\\N)";
    private static final String DETAIL_DISCOUNT_TEXT = "R\\N";
    private static final String DETAIL_GROSS_PRICE_DISCOUNT_TEXT = "Cena jedn.\nbrutto\n(zł)";
    private static final String DETAIL_NET_PRICE_DISCOUNT_TEXT = "C.netto";
    private static final String DETAIL_TAX_VALUE_TEXT = "PTU";
    private static final String DETAIL_WORTH_NET_TEXT = "W.netto";
    private static final String DETAIL_WORTH_TAX_TEXT = "Podatek";
    private static final String DETAIL_WORTH_GROSS_TEXT = "W.brutto";
    private static final String SUM_WORTH_TEXT = "RAZEM:";
    private static final String TOTAL_TEXT = "OGÓŁEM:";
    private static final String NULL_TAX_TEXT = "XX";
    private static final String TO_PAY_TEXT = "DO ZAPŁATY:";
    private static final String IN_WORDS_TEXT = "Słownie:";
    private static final String PAID_BY_CASH_TEXT = "ZAPŁACONO GOTÓWKĄ";
    private static final String LEFT_TO_PAY_TEXT = "POZOSTAŁO DO ZAPŁATY:";
    private static final String RECIPIENT_SIGNATURE_TEXT1 = "podpis i pieczęć osoby upoważnionej";
    private static final String RECIPIENT_SIGNATURE_TEXT2 = "do wystawienia faktury";

    /**
     * Labels for the page header, the party blocks and the tax-identifier lines.
     */
    private static final String INOVICE_NUMBER_TEXT = "Faktura PRO Forma wg zam. nr";
    private static final String ISSUE_DATE_TEXT = "Data wystawienia:";
    private static final String BANK_TEXT = "Bank";
    private static final String BANK_ACCOUNT_TEXT = "Nr konta:";
    private static final String NIP_TEXT = "NIP:";
    private static final String PESEL_TEXT = "PESEL:";
    private static final String ORIGINAL_COPY_TEXT = "ORYGINAŁ / KOPIA";
    private static final String SELLER_TEXT = "Sprzedawca/podatnik";
    private static final String RECIPIENT_TEXT = "Odbiorca";
    private static final String RECIPIENT_PAYER_TEXT = "Nabywca";
// ---------------------------------------------------------------------------------------------

    @Override
    public void create(Integer documentId) throws Exception
    {
        // Must run before the section builders, which all dereference `mDocument` and
        // `mPriceForm`.
        init(documentId);
        setFontDensity(PrintElement.CPI17);
        // Sections are added in call order, so these calls fix the order of the printed parts:
        // header, table, totals, tax table, payment, and remarks with the footer.
        createPageHeader();
        createPrintHeader();
        createPrintBody();
        createPrintFooter();
        createPrintFooter1();
        createPrintFooter2();
        createPrintFooter3();
    }
    // ---------------------------------------------------------------------------------------------

    private void init(Integer documentId) throws Exception
    {
        mDocumentId = documentId;
        // The order is loaded in the order-document context and cast to the order type; the cast
        // of a null result passes, and the next line rejects it.
        mDocument = (DocumentOrderBL) Document.find(mDocumentId, DocumentContextType.OrderDocument);
        Validate.notNull(mDocument);

        // Print metadata takes the document number and customer name, so the document must have a
        // customer here.
        setMetaData(mDocument.getNumber(), mDocument.getCustomer().getName());
        // Resolved once here and then used by the header, rows and totals to pick net or gross
        // figures.
        mPriceForm = PriceForm.getPriceForm(mDocument.getPriceForm());
    }
    // ---------------------------------------------------------------------------------------------

    private void createPageHeader() throws Exception
    {
        PrintSection section = new PrintSection(this, (byte) 0x01);
        addSection(section);
        // The company header goes first. The issue date, title and party blocks follow within the
        // same section.
        createCompanyPageHeader(section, (byte) 0x03, false);
        createIssuePlaceDate(section);
        createInvoiceNumber(section);
        createSellerRecipient(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintHeader() throws Exception
    {
        // The table heading gets its own section, kept together so its four rows stay on one page.
        PrintSection section = new PrintSection(this, (byte) 0x03);
        section.setKeepTogether(true);
        section.setFontDensity(PrintElement.CPI17);
        addSection(section);
        createDetailsTableHeader(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintBody() throws Exception
    {
        PrintSection section = new PrintSection(this, (byte) 0x04);
        // The item rows go in a separate section built right after the heading section, with
        // `setPrintHeaderOnNewPage` switched on.
        section.setPrintHeaderOnNewPage(true);
        section.setFontDensity(PrintElement.CPI17);
        addSection(section);
        createDetailsTableRows(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintFooter() throws Exception
    {
        // The totals row is kept together in its own section, apart from the tax table that
        // follows.
        PrintSection section = new PrintSection(this, (byte) 0x05);
        section.setKeepTogether(true);
        section.setFontDensity(PrintElement.CPI17);
        addSection(section);
        createDetailsTableSummary(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintFooter1() throws Exception
    {
        // Tax breakdown section. Unlike the totals, it is not set to keep together.
        PrintSection section = new PrintSection(this, (byte) 0x05);
        section.setFontDensity(PrintElement.CPI17);
        addSection(section);
        createTaxTable(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintFooter2() throws Exception
    {
        // Payment amount, amount in words and signature lines share one section without an
        // explicit font density.
        PrintSection section = new PrintSection(this, (byte) 0x05);
        addSection(section);
        createToPay(section);
        createSignatures(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintFooter3() throws Exception
    {
        PrintSection section = new PrintSection(this, (byte) 0x05);
        addSection(section);
        createDocumentRemarks(section);
        createCompanyPrintFooter(section, (byte) 0x03, false);
        // Two calls add the trailing blank lines at the end of the footer section.
        addTwoEmptyLineToEnd(section);
        addTwoEmptyLineToEnd(section);
    }
    // ---------------------------------------------------------------------------------------------

    private void createIssuePlaceDate(PrintSection section) throws Exception
    {
        final int ISSUE_DATE_WIDTH = 12;
        // The label takes 59 - 12 = 47 characters and the date 12, so the two right-aligned fields
        // fill the 59-character line.
        final int ISSUE_TEXT_WIDTH = 59 - ISSUE_DATE_WIDTH;
        PrintRow row;
        TextField textField;
        DateTimeField dateTimeField;

        row = section.createRow();
        row.addFontOption(PrintElement.BOLD);

        textField = new TextField.Builder(row)
                .value(ISSUE_DATE_TEXT)
                .widthChar(ISSUE_TEXT_WIDTH)
                .alignText(PrintElement.ALIGN_RIGHT)
                .build();
        row.add(textField);

        DateTimeField.Builder dateBuilder = new DateTimeField.Builder(row);
        // A missing issue date gives an empty value, so the row keeps its date-width field blank
        // instead of failing.
        dateBuilder = (mDocument.getIssueDate() != null) ? dateBuilder.value(mDocument.getIssueDate()) : dateBuilder.value("");
        dateTimeField = dateBuilder
                .format("yyyy<date_sep>MM<date_sep>dd")
                .widthChar(ISSUE_DATE_WIDTH)
                .alignText(PrintElement.ALIGN_RIGHT)
                .build();
        row.add(dateTimeField);
        section.createEmptyRow();
    }
    // ---------------------------------------------------------------------------------------------

    private void createInvoiceNumber(PrintSection section) throws Exception
    {
        PrintRow row;
        TextField textField;

        row = section.createRow();
        // The title joins the heading text and the order number, printed bold and double-wide,
        // centred over the full width.
        textField = new TextField.Builder(row)
                .value(INOVICE_NUMBER_TEXT + " " + mDocument.getNumber())
                .widthChar(-1)
                .alignText(PrintElement.ALIGN_CENTER)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.DOUBLE_WIDE)
                .build();
        row.add(textField);

        // The original/copy line is optional and printed at CPI12 between blank rows; without it,
        // only the closing blank row follows the title.
        if (mPrintOptions.isPrintTitleOrginalOrCopyt())
        {
            section.createEmptyRow(true);
            row = section.createRow();
            row.setFontDensity(PrintElement.CPI12);
            textField = new TextField.Builder(row)
                    .value(ORIGINAL_COPY_TEXT)
                    .widthChar(-1)
                    .alignText(PrintElement.ALIGN_CENTER)
                    .build();
            row.add(textField);
        }
        section.createEmptyRow(true);
    }
    // ---------------------------------------------------------------------------------------------

    private void createSellerRecipient(PrintSection section) throws Exception
    {
        // From here on, the section density is CPI17 for the party and bank blocks.
        section.setFontDensity(PrintElement.CPI17);
        // The seller is assembled as an unsaved `Customer` from the base class's company data, so
        // it can go through the same address formatting as the buyer. Its taxpayer flag of 1 makes
        // its last line the NIP.
        Customer customerSeller = new Customer();
        customerSeller.prepareNew();
        customerSeller.setFullName(mCompany.getCompanyFullName());
        customerSeller.setNip(mCompany.getNip());
        customerSeller.setTaxPayer(1);
        customerSeller.setPostalCode(mCompany.getPostalCode());
        customerSeller.setCity(mCompany.getCity());
        customerSeller.setStreet(mCompany.getStreet());
        customerSeller.setLocumNumber(mCompany.getLocumNumber());

        boolean onePerson = false;
        Customer recipientCustomer = mDocument.getCustomer();
        // Recipient and payer are treated as one party only when both exist and their customer IDs
        // compare equal. A document without a separate payer has its recipient as the payer.
        Customer payerCustomer = Customer.find(mDocument.getPayerId());
        if (payerCustomer == null)
            payerCustomer = recipientCustomer;
        if (recipientCustomer != null && payerCustomer != null)
            onePerson = recipientCustomer.getCustomerId().compareTo(payerCustomer.getCustomerId()) == 0;

        List<String> sellerRows = new ArrayList<>();
        List<String> recipientRows = new ArrayList<>();
        List<String> recipentAdressRows = new ArrayList<>();
        String recipientSubject;

        // When the recipient and payer are the same party, a single block is printed under the
        // payer heading. Otherwise the payer's name and address rows are collected now and printed
        // after the recipient block.
        if(onePerson)
        {
            recipientCustomer = payerCustomer;
            recipientSubject = RECIPIENT_PAYER_TEXT;
        }
        else
        {
            // `recipentAdressRows` is filled only in this branch. `createCustomerAdressColumn`
            // always adds at least the NIP/PESEL line, so the payer block at the size check prints
            // exactly when the parties differ.
            textToRows(recipentAdressRows, payerCustomer.getFullName(), 59, 0);
            createCustomerAdressColumn(recipentAdressRows,payerCustomer,59);
            recipientSubject = RECIPIENT_TEXT;
        }

        // Names are wrapped to the 59-character line before printing; each wrapped piece becomes
        // its own row.
        textToRows(sellerRows, customerSeller.getFullName(), 59, 0);
        textToRows(recipientRows, recipientCustomer.getFullName(), 59, 0);

        final PrintRow detailRow = section.createRow();
        // Party and bank rows are marked first-page-only, so they are not repeated on later pages.
        detailRow.setPrintOnlyOnFirstPage(true);
        final TextField txtCustomer = new TextField.Builder(detailRow)
                .value(SELLER_TEXT)
                .widthChar(59)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.UNDERLINE)
                .addFontOption(PrintElement.ITALIC)
                .build();
        detailRow.add(txtCustomer);

        // Name rows are printed with font option 1 and address rows with 0. The same list is
        // cleared and reused for the address.
        createPrintColumns(section, sellerRows, 59, 1);
        sellerRows.clear();
        createCustomerAdressColumn(sellerRows, customerSeller, 59);
        createPrintColumns(section, sellerRows, 59, 0);

        section.createEmptyRow();

        final PrintRow recipentRow = section.createRow();
        recipentRow.setPrintOnlyOnFirstPage(true);
        final TextField recipient = new TextField.Builder(recipentRow)
                .value(recipientSubject)
                .widthChar(59)
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.UNDERLINE)
                .addFontOption(PrintElement.ITALIC)
                .build();
        recipentRow.add(recipient);

        // The recipient block uses the same pattern: heading, name rows with option 1, then
        // address rows. When `onePerson` is true, this block shows the payer under the payer
        // heading.
        createPrintColumns(section, recipientRows, 59, 1);
        recipientRows.clear();
        createCustomerAdressColumn(recipientRows, recipientCustomer, 59);
        createPrintColumns(section, recipientRows, 59, 0);
        section.createEmptyRow();

        // Printed only when payer rows were collected above, which means the payer differs from
        // the recipient.
        if(recipentAdressRows.size() > 0)
        {
            final PrintRow dataReciverRow = section.createRow();
            dataReciverRow.setPrintOnlyOnFirstPage(true);
            final TextField dataReceiverSubject = new TextField.Builder(dataReciverRow)
                    .value(RECIPIENT_PAYER_TEXT)
                    .widthChar(59)
                    .addFontOption(PrintElement.BOLD)
                    .addFontOption(PrintElement.UNDERLINE)
                    .addFontOption(PrintElement.ITALIC)
                    .build();
            dataReciverRow.add(dataReceiverSubject);
            for(int i = 0; recipentAdressRows.size() > i; i++)
            {
                final PrintRow detailRow1 = section.createRow();
                detailRow1.setPrintOnlyOnFirstPage(true);
                final TextField txtReceiverName = new TextField.Builder(detailRow1)
                        .value(recipentAdressRows.get(i))
                        .widthChar(59)
                        .addFontOption(PrintElement.BOLD)
                        .addFontOption(PrintElement.ITALIC)
                        .build();
                detailRow1.add(txtReceiverName);
            }
            section.createEmptyRow();
        }


        PrintRow detailRow2 = section.createRow();
        detailRow2.setPrintOnlyOnFirstPage(true);
        // `BANK_WIDTH` is 4 + 1 = 5, so the bank name wraps at 59 - 5 = 54 characters.
        final int BANK_WIDTH = BANK_TEXT.length() + 1;
        final TextField txtBankSubject = new TextField.Builder(detailRow2)
                .value(BANK_TEXT + " ")
                .addFontOption(PrintElement.BOLD)
                .addFontOption(PrintElement.ITALIC)
                .build();
        detailRow2.add(txtBankSubject);

        List<String> bankNames = new ArrayList<>();
        textToRows(bankNames, mCompany.getBankName(), 59 - BANK_WIDTH, 0);
        if (bankNames.size() > 0)
        {
            final TextField txtBankName = new TextField.Builder(detailRow2)
                    .value(bankNames.get(0))
                    .widthChar(59 - BANK_WIDTH)
                    .build();
            detailRow2.add(txtBankName);
        }
        // Wrapped rows after the first start at column 5, which lines them up under the first
        // piece of the bank name rather than under the label.
        for (int i = 1; i < bankNames.size(); i++)
        {
            detailRow2 = section.createRow();
            detailRow2.setPrintOnlyOnFirstPage(true);
            final TextField txtBankName = new TextField.Builder(detailRow2)
                    .value(bankNames.get(i))
                    .widthChar(59 - BANK_WIDTH)
                    .xPosChar(BANK_WIDTH)
                    .build();
            detailRow2.add(txtBankName);
        }

         detailRow2 = section.createRow();
         detailRow2.setPrintOnlyOnFirstPage(true);
         // "Nr konta:" is 9 characters, so the width is 10 and the account number gets 49
         // characters, printed at CPI12.
         final int BANK_ACCOUNT_WIDTH = BANK_ACCOUNT_TEXT.length() + 1;
         final TextField txtBankAccountText = new TextField.Builder(detailRow2)
                 .value(BANK_ACCOUNT_TEXT + " ")
                 .addFontOption(PrintElement.BOLD)
                 .addFontOption(PrintElement.ITALIC)
                 .build();
         detailRow2.add(txtBankAccountText);

         final TextField txtBankAccountNumber = new TextField.Builder(detailRow2)
                 .value(mCompany.getAccountNumber())
                 .widthChar(59 - BANK_ACCOUNT_WIDTH)
                 .fontDensity(PrintElement.CPI12)
                 .build();
         detailRow2.add(txtBankAccountNumber);

         section.createEmptyRow(true);
    }
    // ---------------------------------------------------------------------------------------------

    private void createDetailsTableHeader(PrintSection section) throws Exception
    {
        PrintRow row;
        HorizontalLine horizontalLine;
        final byte MAX_ROW_WIDTH = 3;
        // Only element [0] of each split array is used below; the split is limited by
        // `MAX_ROW_WIDTH` of 3.
        String[] rowIndex = splitRows(DETAIL_ROWINDEX_TEXT, "\n", MAX_ROW_WIDTH);
        String[] productName = splitRows(DETAIL_PRODUCT_NAME_TEXT, "\n", MAX_ROW_WIDTH);
        String[] cnCode = splitRows(DETAIL_CN_CODE_TEXT, "\n", MAX_ROW_WIDTH);
        String[] pkwiu = splitRows(DETAIL_PKWIU_TEXT, "\n", MAX_ROW_WIDTH);
        String[] quantity = splitRows(DETAIL_QUANTITY_TEXT, "\n", MAX_ROW_WIDTH);
        String[] measureUnit = splitRows(DETAIL_MEASURE_UNIT_TEXT, "\n", MAX_ROW_WIDTH);
        String[] netPriceDiscount = splitRows(DETAIL_NET_PRICE_TEXT, "\n", MAX_ROW_WIDTH);
        String[] grossPrice = splitRows(DETAIL_GROSS_PRICE_TEXT, "\n", MAX_ROW_WIDTH);
        String[] discount = splitRows(DETAIL_DISCOUNT_TEXT, "\n", MAX_ROW_WIDTH);
        String[] netPrice = splitRows(DETAIL_NET_PRICE_DISCOUNT_TEXT, "\n", MAX_ROW_WIDTH);
        String[] grossPriceDiscount = splitRows(DETAIL_GROSS_PRICE_DISCOUNT_TEXT, "\n", MAX_ROW_WIDTH);
        String[] worthNet = splitRows(DETAIL_WORTH_NET_TEXT, "\n", MAX_ROW_WIDTH);
        String[] taxValue = splitRows(DETAIL_TAX_VALUE_TEXT, "\n", MAX_ROW_WIDTH);
        String[] worthTax = splitRows(DETAIL_WORTH_TAX_TEXT, "\n", MAX_ROW_WIDTH);
        String[] worthGross = splitRows(DETAIL_WORTH_GROSS_TEXT, "\n", MAX_ROW_WIDTH);

        row = section.createRow();
        horizontalLine = new HorizontalLine.Builder(row).value("-").widthChar(-1).build();
        row.add(horizontalLine);

        row = section.createRow();
        // The heading spans four rows plus two rules. Row 1 holds Lp (3), name (40) and optionally
        // CN/PKWiU (14). Row 2 holds quantity (9), unit (8) and optionally price before discount
        // (13) and discount (8). Row 3 holds price (11), net worth (13), tax code (5), tax (12)
        // and gross worth (13). Detail rows use the same widths.
        addTableColum(row, rowIndex[0], 3, PrintElement.ALIGN_LEFT);

        String prodName = productName[0];
        // Catalogue or trade index mode appends the matching label to the name heading. Any other
        // mode leaves the heading as the plain name.
        switch (mPrintOptions.getIndexPrintMode())
        {
            case KPrintCatalogueIndex:
                prodName += CATALOG_INDEX_TEXT;
                break;
            case KPrintTradeIndex:
                prodName += TRADE_INDEX_TEXT;
                break;
        }

        addTableColum(row, prodName, 40, PrintElement.ALIGN_CENTER, "|");

        // CN takes priority. PKWiU prints only when CN is off, and the two never share the
        // 14-character column.
        if (mPrintOptions.isPrintCNCode())
            addTableColum(row, cnCode[0], 14, PrintElement.ALIGN_CENTER, "|");
        else if (mPrintOptions.isPrintPKWiU())
            addTableColum(row, pkwiu[0], 14, PrintElement.ALIGN_CENTER, "|");

        row = section.createRow();
        addTableColum(row, quantity[0], 9, PrintElement.ALIGN_CENTER);
        addTableColum(row, measureUnit[0], 8, PrintElement.ALIGN_CENTER, "|");

        if(mPrintOptions.isPrintDiscount())
        {
            // In net form the column is titled with the net label, otherwise with the gross label.
            // Both sit in the 13-character price column.
            String str = (mPriceForm == PriceForm.KNetto) ? netPriceDiscount[0] : grossPrice[0];
            addTableColum(row, str, 13, PrintElement.ALIGN_CENTER, "|");
            addTableColum(row, discount[0], 8, PrintElement.ALIGN_CENTER, "|");
        }
        row = section.createRow();
        // The same net-or-gross choice applies to the discounted unit price heading, matching the
        // value in `createDetailRow`.
        String pri = (mPriceForm == PriceForm.KNetto) ? netPrice[0] : grossPriceDiscount[0];
        addTableColum(row, pri, 11, PrintElement.ALIGN_CENTER, null);

        addTableColum(row, worthNet[0], 13, PrintElement.ALIGN_CENTER, "|");
        addTableColum(row, taxValue[0], 5, PrintElement.ALIGN_CENTER, "|");
        addTableColum(row, worthTax[0], 12, PrintElement.ALIGN_CENTER, "|");
        addTableColum(row, worthGross[0],13, PrintElement.ALIGN_CENTER, "|");
        row = section.createRow();

        horizontalLine = new HorizontalLine.Builder(row).value("-").widthChar(-1).build();
        row.add(horizontalLine);
    }
    // ---------------------------------------------------------------------------------------------

    private void createDetailsTableRows( PrintSection section) throws Exception
    {
        PrintRow row;
        HorizontalLine horizontalLine;

        // One block of rows per document line, then a closing rule under the last item.
        for(DocumentDetail detail : mDocument.getDocumentDetailsList())
            createDetailRow(section, detail);

        row = section.createRow();
        horizontalLine = new HorizontalLine.Builder(row).value("-").widthChar(-1).build();
        row.add(horizontalLine);

    }
    // ---------------------------------------------------------------------------------------------

    private void createDetailRow( PrintSection section, DocumentDetail detail) throws Exception
    {
        // Product data reaches the row through the line's product-warehouse link.
        Product product = detail.getProductWarehouse().getProduct();

        PrintRow row = section.createRow();
        // The quantity precision is read from the parameters for each line and used when rounding
        // the converted quantity.
        final Integer QUANTITY_DECIMALS = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
        addTableColum(row, detail.getDocumentPos(),  3, PrintElement.ALIGN_RIGHT, "");

        // The name optionally gets `name2` appended, is wrapped to 40 characters, and may be
        // followed by one index row cut to 40 characters and by remark rows. Row 0 goes beside the
        // position number, and the rest go on continuation rows.
        String prodName = product.getFullNameWithParameterCheck();
        if ((mPrintOptions.isPrintProductName2())&&(product.getName2() != null))
            prodName = prodName + " " + product.getName2();
        List<String> prod = new ArrayList<>();
        textToRows(prod, prodName, 40, 0);

        switch (mPrintOptions.getIndexPrintMode())
        {
            case KPrintCatalogueIndex:
                prod.add(substring(product.getCatalogIndex(), 0, 40));
                break;
            case KPrintTradeIndex:
                prod.add(substring(product.getTradeIndex(), 0, 40));
                break;
        }

        if (mPrintOptions.isPrintDetailRemarks())
        {
            String remarks = detail.getRemarks();
            if (remarks != null)
            {
                // Remark line breaks become spaces, so the remarks wrap as one paragraph within
                // the 40-character name column.
                textToRows(prod, remarks.replace("\r\n", " ").replace("\n", " "), 40, 0);
            }
        }
        addTableColum(row, prod.get(0), 40, PrintElement.ALIGN_LEFT, " ");

        if (mPrintOptions.isPrintCNCode())
            addTableColum(row, product.getCN_Code(), 14,  PrintElement.ALIGN_RIGHT, " ");
        else if (mPrintOptions.isPrintPKWiU())
            addTableColum(row, product.getPKWIU(), 14,  PrintElement.ALIGN_RIGHT, " ");

        // Continuation rows leave the 3-character position column blank, so the text stays under
        // the name column.
        if (prod.size() > 1)
        {
            for (int i = 1; i < prod.size(); ++i)
            {
                row = section.createRow();
                addTableColum(row, "", 3,  PrintElement.ALIGN_RIGHT);
                addTableColum(row, prod.get(i), 40,  PrintElement.ALIGN_LEFT, " ");
            }
        }

        row = section.createRow();
        // The quantity is divided by the line's conversion rate at `DECIMAL128` precision, rounded
        // to the parameter's decimal places and trimmed; for example, 12 with a rate of 4 gives 3
        // before formatting.
        String sq = Conversion.trimTrailingZeros(DocumentMath.roundToText((detail.getQuantity().divide(detail.getConversionRate(), MathContext.DECIMAL128)), QUANTITY_DECIMALS));
        addTableColum(row, sq, 9, PrintElement.ALIGN_RIGHT);
        // The unit name comes from a lookup by unit id and needs that unit to exist.
        addTableColum(row, MeasureUnit.find(detail.getUnitId()).getName(), 8,  PrintElement.ALIGN_LEFT, " ");
        if (mPrintOptions.isPrintDiscount())
        {
            // The price before discount follows the price form: net price for net documents, gross
            // price otherwise.
            BigDecimal val = (mPriceForm == PriceForm.KNetto) ? detail.getNetPrice() : detail.getGrossPrice();
            addTableColum(row, ValueFormatter.getStringValue(val, "C"), 13,  PrintElement.ALIGN_RIGHT, " ");
            BigDecimal totalDiscount = detail.getDiscountTotal();
            // A missing discount total prints as zero rather than leaving the column empty.
            addTableColum(row, ValueFormatter.getStringValue((totalDiscount == null) ? BigDecimal.ZERO : totalDiscount, "C"), 8,  PrintElement.ALIGN_RIGHT, " ");
        }

        row = section.createRow();
        // The third row mirrors the third heading row: discounted unit price (11), net worth (13),
        // tax code (5), tax (12) and gross worth (13).
        addTableColum(row, ValueFormatter.getStringValue((mPriceForm == PriceForm.KNetto) ? detail.getNetPriceAllDiscounts() : detail.getGrossPriceAllDiscounts(), "C"), 11,  PrintElement.ALIGN_RIGHT, null);

        addTableColum(row, ValueFormatter.getStringValue(detail.getWorthNetAllDiscounts(), "C"), 13,  PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row, detail.getTaxCode(), 5,  PrintElement.ALIGN_RIGHT, " ");
        // The line's tax is derived as gross minus net worth after all discounts, rounded to 2
        // places; for example, 123.00 - 100.00 gives 23.00.
        addTableColum(row, ValueFormatter.getStringValue(DocumentMath.roundToBigDecimal(detail.getWorthGrossAllDiscounts().subtract(detail.getWorthNetAllDiscounts(), MathContext.DECIMAL128), 2), "C"), 12,  PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row, ValueFormatter.getStringValue(detail.getWorthGrossAllDiscounts(), "C"), 13,  PrintElement.ALIGN_RIGHT, " ");
    }
    // ---------------------------------------------------------------------------------------------

    private void createDetailsTableSummary(PrintSection section) throws Exception
    {
        PrintRow row = section.createRow();

        // Only the total matching the price form is filled in. The other total is passed to the
        // formatter as null, so net documents show net worth and gross documents show gross worth.
        BigDecimal worthNet = (mPriceForm == PriceForm.KNetto) ? mDocument.getWorthNet() : null;
        BigDecimal worthGross = (mPriceForm == PriceForm.KBrutto) ? mDocument.getWorthGross() : null;

        // The label takes the 11-character price column, so the figures fall under the net and
        // gross worth columns.
        addTableColum(row, SUM_WORTH_TEXT, 11, PrintElement.ALIGN_RIGHT, "");
        addTableColum(row, ValueFormatter.getStringValue(worthNet, "C"), 13, PrintElement.ALIGN_RIGHT, " ");
        // The tax-code (5) and tax (12) columns get null values, which keeps the gross total
        // aligned in its 13-character column.
        addTableColum(row, null, 2, 5, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row, null, 2, 12, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row, ValueFormatter.getStringValue(worthGross, "C"), 13, PrintElement.ALIGN_RIGHT, " ");
    }
    // ---------------------------------------------------------------------------------------------

    private void createTaxTable(PrintSection section) throws Exception
    {
        HorizontalLine horizontalLine;
        PrintRow row;

        // One row per tax entry of the document, then the grand-total row and a closing rule.
        for(DocumentTax documentTax : mDocument.getDocumentTaxList())
            createTaxRow(section, documentTax);

        createTaxTableSummary(section);
        row = section.createRow();
        horizontalLine = new HorizontalLine.Builder(row).value("-").widthChar(-1).build();
        row.add(horizontalLine);
    }
    // ---------------------------------------------------------------------------------------------

    private void createTaxRow(PrintSection section, DocumentTax tax) throws Exception
    {
            PrintRow row = section.createRow();
            // A blank 11-character cell shifts the tax figures under the worth, tax-code, tax and
            // gross columns of the item table.
            addTableColum(row, null, 11, PrintElement.ALIGN_RIGHT, "");
            addTableColum(row, ValueFormatter.getStringValue(tax.getWorthNet(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row, tax.getTaxCode(), 5, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row, ValueFormatter.getStringValue(tax.getWorthTax(), "C"), 12, PrintElement.ALIGN_RIGHT, " ");
            addTableColum(row, ValueFormatter.getStringValue(tax.getWorthGross(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
    }
    // ---------------------------------------------------------------------------------------------

    private void createTaxTableSummary(PrintSection section) throws Exception
    {
        PrintRow row;
        BigDecimal bigDecimal;

        // The total tax is derived as gross minus net, rounded to 2 places, rather than summed
        // from the tax rows; for example, 246.00 - 200.00 gives 46.00.
        bigDecimal = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthNet(), MathContext.DECIMAL128), 2);

        row = section.createRow();
        addTableColum(row, TOTAL_TEXT, 11, PrintElement.ALIGN_RIGHT, "");
        addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthNet(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
        // The totals row shows a fixed marker in the rate column, since it covers all rates.
        addTableColum(row, NULL_TAX_TEXT, 5, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row, ValueFormatter.getStringValue((bigDecimal), "C"), 12, PrintElement.ALIGN_RIGHT, " ");
        addTableColum(row, ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"), 13, PrintElement.ALIGN_RIGHT, " ");
    }
    // ---------------------------------------------------------------------------------------------

    private void createToPay(PrintSection section) throws Exception
    {
        TextField textField;
        NumericField numeric;
        PrintRow row;

        // The amount due is the document's gross worth, built from three fields (label, amount,
        // currency suffix) on one bold, underlined, double-wide row.
        row = section.createRow();
        row.addFontOption(PrintElement.BOLD);
        row.addFontOption(PrintElement.UNDERLINE);
        row.addFontOption(PrintElement.DOUBLE_WIDE);

        textField = new TextField.Builder(row)
                .value(TO_PAY_TEXT + " ")
                .build();
        row.add(textField);

        textField = new TextField.Builder(row)
                .value(ValueFormatter.getStringValue(mDocument.getWorthGross(), "C"))
                .build();
        row.add(textField);

        textField = new TextField.Builder(row)
                .value(" zł")
                .build();
        row.add(textField);

        row = section.createRow();
        row.addFontOption(PrintElement.ITALIC);

        AmountToWords atw = new AmountToWords();
        // The amount in words comes from the gross worth converted to `double`.
        String slownie = atw.ToWords(mDocument.getWorthGross().doubleValue(), false);

        textField = new TextField.Builder(row)
                .value(IN_WORDS_TEXT + " ")
                .build();
        row.add(textField);

        List<String> lines = new ArrayList<>();
        // The words wrap at 57 - 8 = 49 characters. The first piece shares the row with the label,
        // and later pieces each get a new italic row.
        textToRows(lines, slownie, 57 - IN_WORDS_TEXT.length(), 0);

        boolean isFirstRow = true;
        for (String value : lines)
        {
            if (!isFirstRow)
            {
                row = section.createRow();
                row.addFontOption(PrintElement.ITALIC);
            }

            textField = new TextField.Builder(row)
                    .value(value)
                    .build();
            row.add(textField);
            isFirstRow = false;
        }

        String label = null;
        BigDecimal amount = null;

        // The remaining amount is printed only for unpaid documents with a partial payment
        if (((mDocument.getPaid() != null) && (mDocument.getPaid() != 0))
                || (mDocument.getWorthPayments().compareTo(BigDecimal.ZERO) <= 0)
                || (mDocument.getWorthGross().compareTo(mDocument.getWorthPayments()) == 0))
        {
            // This inner check adds the paid-by-cash line only for a document marked paid with
            // flag 1, paid by cash and with a zero payment term. In every other case in this
            // branch, no extra line is printed.
            if ((mDocument.getPaid() != null) && (mDocument.getPaid() == 1) && (mDocument.isPaidByCash()) && (mDocument.getPaymentTerm() == 0))
            {
                label = PAID_BY_CASH_TEXT;
            }
        }
        else
        {
            // This branch covers an unpaid flag (null or 0), positive payments and payments
            // different from gross. For example, gross 100.00 with payments 40.00 prints 60.00
            // after the label.
            amount = DocumentMath.roundToBigDecimal(mDocument.getWorthGross().subtract(mDocument.getWorthPayments(), MathContext.DECIMAL128), 2);
            label = LEFT_TO_PAY_TEXT + " ";
        }

        if (label != null)
        {
            row = section.createRow();

            textField = new TextField.Builder(row)
                    .value(label)
                    .addFontOption((amount == null) ? 0 : 1)
                    .build();
            row.add(textField);

            if (amount != null)
            {
                numeric = new NumericField.Builder(row)
                        .value(amount, 2)
                        .build();
                row.add(numeric);
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    private void createSignatures(PrintSection section) throws Exception
    {
        PrintRow row;
        section.createEmptyRow();
        section.createEmptyRow();

        row = section.createRow();
        // Signature area: two blank rows, a dotted line, then two italic caption rows, all centred
        // in 59 characters.
        addTableColum(row, ".........................", 59, PrintElement.ALIGN_CENTER);

        row = section.createRow();
        row.addFontOption(PrintElement.ITALIC);
        addTableColum(row, RECIPIENT_SIGNATURE_TEXT1, 59, PrintElement.ALIGN_CENTER);
        row = section.createRow();
        row.addFontOption(PrintElement.ITALIC);
        addTableColum(row, RECIPIENT_SIGNATURE_TEXT2, 59, PrintElement.ALIGN_CENTER);
        section.createEmptyRow();
    }
    // ---------------------------------------------------------------------------------------------

    private void createDocumentRemarks(PrintSection section) throws Exception
    {
        TextField textField;
        PrintRow row;

        if (mPrintOptions.isDocumentRemarks() && (mDocument.getRemarks() != null))
        {
            // Carriage returns are removed and the text is split on line feeds. Each line becomes
            // one unwrapped row, and trailing empty lines are dropped by `String.split`.
            String[] lines = mDocument.getRemarks().replace("\r","").split("\n");
            for(String line : lines)
            {
                row = section.createRow();
                textField = new TextField.Builder(row).value(line).build();
                row.add(textField);
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    private void createPrintColumns(PrintSection section, List<String> data, int width, int fontOptions) throws Exception
    {
        // A null list prints nothing. Otherwise each string becomes one first-page-only row of the
        // given width and font options.
        if(data == null) return;

        for(int i = 0; i < data.size(); i++)
        {
            final PrintRow detailRow = section.createRow();
            detailRow.setPrintOnlyOnFirstPage(true);
            final TextField txtName = new TextField.Builder(detailRow)
                    .value(i < data.size() ? data.get(i) : "")
                    .widthChar(width)
                    .fontOptions(fontOptions)
                    .build();
            detailRow.add(txtName);
        }
    }
    /**
     * Appends the street with the premises number, then the postal code with the city, each
     * wrapped to `width`. It then adds one identifier line: NIP when the taxpayer flag is 1,
     * otherwise PESEL.
     */
    private void createCustomerAdressColumn(List<String> stringList, Customer customer, int width)
    {
        // Null address parts become empty strings, so the joined lines never contain "null" and at
        // least a single space is wrapped.
        String street = (customer.getStreet() == null) ? "" : customer.getStreet();
        String place = (customer.getLocumNumber() == null) ? "" : customer.getLocumNumber();
        String postCode = (customer.getPostalCode() == null) ? "" : customer.getPostalCode();
        String city = (customer.getCity() == null) ? "" : customer.getCity();

        textToRows(stringList, street + " " + place, width, 0);
        textToRows(stringList, postCode + " " + city, width, 0);

        String nIp = (customer.getNip() != null) ? customer.getNip() : "";
        String pEsel = (customer.getPesel() != null) ? customer.getPesel() : "";
        // The identifier line is always added, so each call contributes at least one row even when
        // every address field is empty.
        String nIpPesel = (customer.getTaxPayer() == 1) ? NIP_TEXT + " " + nIp : PESEL_TEXT + " " + pEsel;
        stringList.add(nIpPesel);
    }
    // ---------------------------------------------------------------------------------------------
}
