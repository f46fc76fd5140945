/*
 * Prints a stored sales document on a fiscal printer, as a receipt (paragon) or an invoice
 * (faktura). It uses one of two device drivers, chosen by the protocol passed to the constructor:
 * FiscalPrinter for THERMAL and FiscalPrinterPosnetProtocol for POSNET. print() loads the document
 * and its lines, picks the receipt or invoice path, and each path calls initPrinter, sends the
 * header, the lines and the closing data, and then ends the transaction. Every step returns false
 * on failure and leaves a Polish text in the message field for getMessage(). An open transaction
 * is cancelled whenever a later step fails.
 */
package pl.zallatia.android.wapromobile.printing.prints;

import ZallaTia.Common.ValueFormatter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager;
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit;
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm;
import pl.zallatia.android.wapromobile.entity.document.Document;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.entity.document.DocumentMath;
import pl.zallatia.android.wapromobile.entity.document.DocumentType;
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType;
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration;
import pl.zallatia.android.wapromobile.printing.PrinterProtocol;
import pl.zallatia.android.wapromobile.printing.fiskalPrinter.FiscalPrinter;
import pl.zallatia.android.wapromobile.printing.fiskalPrinter.FiscalPrinterPosnetProtocol;
import pl.zallatia.android.wapromobile.printing.fiskalPrinter.ReceiptPrintError;
import pl.zallatia.android.wapromobile.repository.DocumentContextType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.connection.IConnection;

public class FiscalDocumentPrint {
    //region Constants of messages

    private static final String MSG_COMUNICATION_ERROR = "Błąd komunikacji z drukarką fiskalną";
    private static final String MSG_NO_PAPER = "Brak papieru";
    private static final String MSG_ERROR_DEVICE = "Błąd mechanizmu drukującego";
    private static final String MSG_ERROR_HEADER = "Błąd transmisji nagłówka";
    private static final String MSG_ERROR_IN_POS = "Błąd w %d pozycji (%s).";
    private static final String MSG_EMPTY_CODE_VAT = "Brak definicji kodu dla stawki VAT = %s";
    private static final String MSG_ERROR_STOPKA = "Błąd transmisji stopki";
    private static final String MSG_NOT_DETAILS = "Brak pozycji na paragonie";
    private static final String MSG_EMPTY_VAT = "Brak definicji stawek VAT dla drukarki fiskalnej";
    private static final String MSG_ONLY_INVOICE = "Dla danego typu drukarki można drukowac tylko faktury.";
    private static final String TEXT_PAYMENT_FORM = "Sposób zapłaty";
    private static final String TEXT_PAYMENT_DATE = "Termin: %d dni upływa";

    //endregion

    private static final String CRLF_STRING = "\r\n";

    /**
     * Configuration of the current print. It is set by initPrinter and also by
     * printInvoiceHeaderPosnet, and later read by the buyer, number and sign-field steps, so it
     * must be assigned before those steps run.
     */
    private PrinterConfiguration _printerConfig = null;

    private IConnection _connection;

    private PrinterProtocol _protocol;

    /**
     * Loaded by getDocument and shared by every print step. The detail list is read once here, and
     * both line printers walk it in the same order.
     */
    private Document _document = null;
    private List<DocumentDetail> _docDetails = null;

    /**
     * Only the driver that matches _protocol is created in initPrinter, so the other field stays
     * null for the whole print.
     */
    private FiscalPrinter _printer = null;
    private FiscalPrinterPosnetProtocol _printerPosnet = null;

    /**
     * Last error text for the caller; each failing step overwrites it, so after a failed print it
     * holds the message of the last step that set one.
     */
    private String message;

    private HashMap<String, String> m_taxCodes;

    /**
     * Only stores the connection and protocol; no device I/O happens until print() reaches
     * initPrinter.
     */
    public FiscalDocumentPrint(IConnection connection, PrinterProtocol protocol) {
        _connection = connection;
        _protocol = protocol;
        m_taxCodes = new HashMap<String, String>();
    }

    /**
     * Resolves the configuration, loads its preferences and builds the driver for _protocol,
     * returning the driver's init() result. THERMAL and POSNET are the only protocols that can
     * succeed; None and any other value return false without creating a driver.
     */
    private boolean initPrinter(PrinterConfiguration printerConfiguration) {
        _printerConfig = printerConfiguration;

        // A null argument falls back to the fiscal configuration (second constructor argument
        // true), read from the application context.
        if (printerConfiguration == null) {
            _printerConfig = new PrinterConfiguration(Application.getInstance().getApplication().getApplicationContext(), true);
        }

        if (_printerConfig != null) {
            _printerConfig.loadPreferences();
        }

        // The code page is used only by the POSNET driver; the thermal driver is built with a
        // fixed 1 instead.
        int codePage = _printerConfig.getCodePage();

        if (_protocol == PrinterProtocol.None) {
            return  false;
        } else if (_protocol == PrinterProtocol.THERMAL) {
            _printer = new FiscalPrinter(_connection, 1);
            return _printer.init();
        } else if (_protocol == PrinterProtocol.POSNET) {
            _printerPosnet = new FiscalPrinterPosnetProtocol(_connection, codePage);
            return _printerPosnet.init();
        }
        return false;
    }

    private void setMessage(String errorMsg) {
        message = errorMsg;
    }

    public String getMessage(){
        return message;
    }

    /**
     * Looks up the trade document by id. Returns false without a message when no document is
     * found, and false with MSG_NOT_DETAILS when it has no lines. On success both _document and
     * _docDetails are filled for the later steps.
     */
    private boolean getDocument(Integer documentId) throws Exception {
        boolean result = false;

        _document = Document.find(documentId, DocumentContextType.TradeDocument);

        result = _document != null;

        if (result) {
            _docDetails = _document.getDocumentDetailsList();
            result = _docDetails.size() > 0;

            if (!result) {
                setMessage(MSG_NOT_DETAILS);
            }
        }
        return result;
    }

    /**
     * Maps a VAT rate string to a printer tax letter: "23" and "22" give A, "7" and "8" give B,
     * "5" gives C, "0" gives D, and "ZW" and "-1" give E. Any other value, such as "3", falls back
     * to A. The argument must be non-null, because equals is called on it.
     */
    private String GetTaxCode(String tax) {
        String result = "A";

        if (tax.equals("23")) result = "A";
        else if (tax.equals("22")) result = "A";
        else if (tax.equals("7")) result = "B";
        else if (tax.equals("8")) result = "B";
        else if (tax.equals("5")) result = "C";
        else if (tax.equals("0")) result = "D";
        else if (tax.equals("ZW")) result = "E";
        else if (tax.equals("-1")) result = "E";

        return result;

    }

    /**
     * Entry point for printing one document. Both configurations are loaded up front: invoices use
     * the fiscal one when its getFiscalOptionsForFV flag is set, and the non-fiscal one otherwise.
     * Receipts always use the fiscal one.
     */
    public boolean print(Integer documentId) throws Exception {
        PrinterConfiguration fiscalPrinterConfiguration = new PrinterConfiguration(Application.getInstance().getApplication().getApplicationContext(), true);
        fiscalPrinterConfiguration.loadPreferences();

        PrinterConfiguration unfiscalPrinterConfiguration = new PrinterConfiguration(Application.getInstance().getApplication().getApplicationContext(), false);
        unfiscalPrinterConfiguration.loadPreferences();

        boolean result = false;

        result = getDocument(documentId);

        if (result) {
            DocumentType documentType = DocumentType.getType(_document.getType());
            // The protocol decides which path runs for the same document type. A protocol other
            // than THERMAL or POSNET returns false and leaves the message unchanged.
            switch (documentType) {
                case Paragon:
                    if (_protocol == PrinterProtocol.THERMAL)
                        result = printReceipt(documentId, fiscalPrinterConfiguration);
                    else if (_protocol == PrinterProtocol.POSNET)
                        result = printReceiptPosnet(fiscalPrinterConfiguration);
                    else
                        result = false;
                    break;
                case Faktura:
                    if (_protocol == PrinterProtocol.THERMAL) {
                        if (fiscalPrinterConfiguration.getFiscalOptionsForFV())
                            result = printInvoice(documentId, fiscalPrinterConfiguration);
                        else
                            result = printInvoice(documentId, unfiscalPrinterConfiguration);
                    } else if (_protocol == PrinterProtocol.POSNET) {
                        if (fiscalPrinterConfiguration.getFiscalOptionsForFV())
                            result = printInvoicePosnet(fiscalPrinterConfiguration);
                        else
                            result = printInvoicePosnet(unfiscalPrinterConfiguration);
                    } else {
                        result = false;
                    }
                    break;
                // Any type other than receipt or invoice is refused with MSG_ONLY_INVOICE, and
                // nothing is sent to the printer.
                default:
                    result = false;
                    setMessage(MSG_ONLY_INVOICE);
            }
        }

        return result;
    }

    /**
     * Prints a receipt over POSNET in a fixed order: header, lines, buyer NIP, payment form,
     * transaction end, additional info, then endAddInfo. Each step runs only if every earlier one
     * succeeded, so the first failure skips the rest.
     */
    private boolean printReceiptPosnet(PrinterConfiguration printerConfiguration) throws Exception {
        boolean result = true;

        try {
            if (!prepareTaxCodes()) {
                result = false;
                setMessage(MSG_EMPTY_VAT);
            }

            if (result) {
                result = initPrinter(printerConfiguration);
            }

            if (result) {
                result = printReceiptHeaderPosnet();
            }

            if (result) {
                result = printLinesDataPosnet();
            }

            if (result) {
                result = printBuyerNipDataPosnet();
            }

            if (result) {
                result = printPaymentFormDataPosnet();
            }

            if (result) {
                result = printTransactionEndPosnet();
            }

            if (result) {
                result = printAdditionalInfoPosnet();
            }

            if (result) {
                result = _printerPosnet.endAddInfo();
            }

            // A false result from any step cancels the open transaction on the device, so a partly
            // printed receipt is not left open.
            if (!result)
                _printerPosnet.printTransactionCancel();
        } catch (Exception e) {
            _printerPosnet.printTransactionCancel();
            throw e;
        }
        return result;
    }

    /**
     * Invoice variant of the POSNET flow: header, buyer data, invoice number, lines, payment form
     * and date, then transaction end. It has no NIP or additional-info steps, and it cancels on a
     * false result or an exception just as the receipt flow does.
     */
    private boolean printInvoicePosnet(PrinterConfiguration printerConfiguration) throws Exception {
        boolean result = true;

        try {
            if (!prepareTaxCodes()) {
                result = false;
                setMessage(MSG_EMPTY_VAT);
            }
            if (result) {
                result = initPrinter(printerConfiguration);
            }
            if (result) {
                result = printInvoiceHeaderPosnet(printerConfiguration);
            }
            if (result) {
                result = printInvoiceBuyerDataPosnet();
            }
            if (result) {
                result = printInvoiceNumberDataPosnet();
            }
            if (result) {
                result = printLinesDataPosnet();
            }
            if (result) {
                result = printPaymentFormDateFV();
            }
            if (result) {
                result = printTransactionEndPosnet();
            }

            if (!result)
                _printerPosnet.printTransactionCancel();
        } catch (Exception e) {
            _printerPosnet.printTransactionCancel();
            throw e;
        }
        return result;
    }

    /**
     * Sends the invoice header with an empty header text. It also sets _printerConfig, which the
     * buyer, number and sign-field steps read afterwards.
     */
    private boolean printInvoiceHeaderPosnet(PrinterConfiguration printerConfiguration) throws UnsupportedEncodingException, InterruptedException {
        _printerConfig = printerConfiguration;

        if (printerConfiguration == null) {
            _printerConfig = new PrinterConfiguration(Application.getInstance().getApplication().getApplicationContext(), true);
        }

        boolean result = true;

        Integer fontOther = 1;
        Integer fontServicing = 0;
        // The flag is the configured invoice copy count minus one, kept within 0..9. For example,
        // 3 copies give 2, while 0 copies (-1) and 12 copies (11) both give 0.
        Integer HeaderFooterFlag = _printerConfig.getPrintCopyFaktura() - 1;
        if (HeaderFooterFlag < 0 || HeaderFooterFlag > 9)
            HeaderFooterFlag = 0;

        String header = "";

        result = _printerPosnet.printInvoiceHeader(header, HeaderFooterFlag, fontOther, fontServicing, 0);

        if (result) {
            result = true;
        } else {
            setMessage("Błąd transmisji nagłówka faktury" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Opens a POSNET receipt with the fixed font choices below. On failure the message combines a
     * fixed text with the driver's own error.
     */
    private boolean printReceiptHeaderPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;
        int fontServicing = 1;
        int fontDescriptive = 0;
        result = _printerPosnet.printReceiptHeader(fontServicing, fontDescriptive);

        if (result) {
            result = true;
        } else {
            setMessage("Błąd transmisji nagłówka paragonu" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Sends the buyer's name, NIP and one-line address at the buyer position taken from the
     * configuration. Null customer fields are treated as empty strings.
     */
    private boolean printInvoiceBuyerDataPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;

        Customer customer = _document.getCustomer();

        // Name fallback: the trimmed full name, then the trimmed short name, and "BRAK DANYCH"
        // when both are empty.
        String buyerName = customer.getFullName() == null ? "" : customer.getFullName().trim();
        buyerName = buyerName.isEmpty() ? customer.getName() == null ? "" : customer.getName().trim() : buyerName;
        buyerName = buyerName.isEmpty() ? "BRAK DANYCH" : buyerName;
        String address = "";
        String NIP = customer.getNip() == null ? "" : customer.getNip().trim();

        // The address reads "street number, postal city", for example "Lipowa 5, 00-001 Warszawa".
        // When street and number are both empty the comma is left out, but the joining space
        // stays, giving " 00-001 Warszawa".
        address = (customer.getStreet() == null ? "" : customer.getStreet().trim()) + " " + (customer.getLocumNumber() == null ? "" : customer.getLocumNumber().trim());
        address += (address.trim().isEmpty() ? "" : ", ") + (customer.getPostalCode() == null ? "" : customer.getPostalCode().trim()) + " " + (customer.getCity() == null ? "" : customer.getCity().trim());

        Integer positionBuyer = _printerConfig.getPositionBuyer();
        result = _printerPosnet.printBuyerData(buyerName, NIP, address, positionBuyer, -1);

        if (result) {
            result = true;
        } else {
            setMessage("Błąd transmisji danych nabywcy" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Sends the document number unchanged, at the number position from _printerConfig, so
     * printInvoiceHeaderPosnet must have run first.
     */
    private boolean printInvoiceNumberDataPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;

        Integer position = _printerConfig.getPositionNumber();
        String number = _document.getNumber();
        result = _printerPosnet.printNumberData(number, position, -1);

        if (result) {
            result = true;
        } else {
            setMessage("Błąd transmisji numeru faktury" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Closes the POSNET transaction with a total and a receipt sum.
     */
    private boolean printTransactionEndPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;

        double totalAmount = 0;
        double receiptSum = 0;

        // The total is the payments value when it is positive, and the gross value otherwise. For
        // example, payments 0 and gross 123.45 give 123.45.
        totalAmount = _document.getWorthPayments().doubleValue() > 0 ? _document.getWorthPayments().doubleValue() : _document.getWorthGross().doubleValue();
        // Only receipts pass the total as the receipt sum; invoices send 0 there.
        if (DocumentType.getType(_document.getType().intValue()) == DocumentType.Paragon)
            receiptSum = totalAmount;

        result = _printerPosnet.printTransactionEnd(totalAmount, receiptSum);

        if (result) {
            result = true;
        } else {
            setMessage("Błąd podczas zakończenia transakcji" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Adds two extra description lines to a POSNET receipt, both with description number 25: the
     * payment-term text and then the document number.
     */
    private boolean printAdditionalInfoPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;
        int descNo;

        String invoiceNumber = _document.getNumber();
        // The number is cut to 40 characters and prefixed with '#'. For example, "PA 12/2024"
        // becomes "#PA 12/2024".
        invoiceNumber = String.format("#%s", invoiceNumber.length() > 40 ? invoiceNumber.substring(0, 40) : invoiceNumber);

        // The term goes through %d, so getPaymentTerm must give an integral value. A term of 14
        // gives "Termin: 14 dni upływa " followed by the payment date.
        String paymentTermText = String.format(TEXT_PAYMENT_DATE, _document.getPaymentTerm()) + " ";
        paymentTermText += Conversion.DateToStr(_document.getPaymentDate());

        descNo = 25;
        result = _printerPosnet.printAdditionalInfo("" + descNo, paymentTermText);
        if (result) {
            result = true;
        } else {
            setMessage("Błąd podczas transakcji" + "\n" + _printerPosnet.getErrorMessage());
        }

        descNo = 25;
        // The number line is sent even when the term line failed, and any failure makes the method
        // return false.
        if (!_printerPosnet.printAdditionalInfo("" + descNo, invoiceNumber)) {
            result = false;
            setMessage("Błąd podczas transakcji" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Sends the buyer NIP on a receipt only when the trimmed NIP is not empty. A customer without
     * a NIP skips the call, and the step counts as a success.
     */
    private boolean printBuyerNipDataPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;

        Customer customer = _document.getCustomer();

        String NIP = customer.getNip() != null ? customer.getNip().trim() : "";

        // An empty NIP is not an error: result stays true and the receipt continues.
        if (NIP.length() > 0) {
            result = _printerPosnet.printBuyerNipData(NIP);
            if (result) {
                result = true;
            } else {
                setMessage("Błąd transmisji numeru NIP nabywcy" + "\n" + _printerPosnet.getErrorMessage());
            }
        }

        return result;
    }

    /**
     * Sends each document line to the POSNET driver as its name, tax letter, unit price and
     * quantity. The loop condition checks result, so the first rejected line stops the loop.
     */
    private boolean printLinesDataPosnet() throws Exception {
        boolean result = true;
        int calculationPrecision = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

        int count = _docDetails.size();
        // The position shown in error messages is i + 1, so it counts from 1 as on the document.
        for (int i = 0; result && i < count; i++) {
            DocumentDetail docDetail = _docDetails.get(i);

            // Names longer than 40 characters are cut to their first 40.
            String productName = docDetail.getProductWarehouse().getProduct().getName();
            if (productName.length() > 40) {
                productName = productName.substring(0, 40);
            }

            // The quantity is expressed in the line's unit by dividing by the conversion rate with
            // 34-digit precision. For example, 12 with a rate of 6 gives 2.
            BigDecimal quantity = docDetail.getQuantity().divide(docDetail.getConversionRate(), MathContext.DECIMAL128);
            String quantityStr = Conversion.trimTrailingZeros(DocumentMath.roundToText(quantity, calculationPrecision));

            String unit = "";
            String s = "";

            MeasureUnit measureUnit = MeasureUnit.find(docDetail.getUnitId());
            if (measureUnit != null) {
                unit = measureUnit.getName();
                unit = unit.substring(0, unit.length() > 4 ? 4 : unit.length());

                if (!quantityStr.contains("."))
                    quantityStr += ".";

                s = String.format("%s %s", quantityStr, unit);
                if (s.length() > 16)
                    s = s.substring(0, 16);
            }

            // GetTaxCode maps the line's VAT rate to a letter, and unknown rates fall back to A.
            String taxCode = GetTaxCode(docDetail.getTaxCode());

            if (taxCode != "\0") {

                BigDecimal worth = docDetail.getWorthGrossAllDiscounts();
                BigDecimal netPrice = docDetail.getGrossPriceAllDiscounts();

                // The price sent is the gross unit price after all discounts, despite the local
                // name. The quantity goes as a double, so 2.5 is sent as 2.5.
                double price = netPrice.doubleValue();
                double fractQuantity = quantity.doubleValue();

                result = _printerPosnet.printLineData(productName, taxCode, price, fractQuantity);
                if (result) {
                    result = true;
                } else {
                    // The message names the 1-based position and the possibly truncated product
                    // name, followed by the driver's error text.
                    setMessage(String.format(MSG_ERROR_IN_POS, (i + 1), productName) + "\n" + _printerPosnet.getErrorMessage());
                }
            } else {
                result = false;
                setMessage(String.format(MSG_EMPTY_CODE_VAT, docDetail.getTaxCode()));
            }

        }

        return result;
    }

    /**
     * Prints the payment form and payment date as free text lines on a POSNET invoice, and
     * optionally the signature fields. A failed line records its message and the remaining lines
     * are still sent.
     */
    public boolean printPaymentFormDateFV() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;

        // The payment form comes from the cached dictionary by the document's form id. The
        // document's form must be present there, since getName is called on the result.
        PaymentForm paymentForm = (PaymentForm) CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.PaymentForm, _document.getPaymentFormId());
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String paymentDate = sdfDate.format(_document.getPaymentDate());

        // The date is written as yyyy-MM-dd, for example "Termin płatności: 2024-03-15".
        if (!_printerPosnet.printFreeData("Forma płatności: " + paymentForm.getName())) {
            setMessage("Błąd transmisji formy płatności" + "\n" + _printerPosnet.getErrorMessage());
            result = false;
        }

        if (!_printerPosnet.printFreeData("Termin płatności: " + paymentDate)) {
            setMessage("Błąd transmisji daty płatności" + "\n" + _printerPosnet.getErrorMessage());
            result = false;
        }

        // The signature block is printed only when the configuration enables sign fields. It sends
        // two groups of spacer, underline and caption lines, with the formatting markers passed to
        // the driver as they stand.
        if (_printerConfig.getPrintSignFields()) {
            if (!_printerPosnet.printFreeData("&H &H")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("&cImię, nazwisko, podpis osoby uprawnionej&c")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("&cdo odbioru faktury VAT&c")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("&H &H")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("&cImię, nazwisko, podpis osoby uprawnionej&c")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            if (!_printerPosnet.printFreeData("&cdo wystawienia faktury VAT&c")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                result = false;
            }

            // Unlike the lines above, a failure on the closing blank line returns false at once.
            if (!_printerPosnet.printFreeData(" ")) {
                setMessage("Błąd wydruku pól dla podpisów: " + "\n " + _printerPosnet.getErrorMessage());
                return false;
            }
        }

        return result;
    }

    /**
     * Sends the receipt payment with the total worked out as in printTransactionEndPosnet
     * (payments if positive, else gross) and the payment form's name.
     */
    private boolean printPaymentFormDataPosnet() throws UnsupportedEncodingException, InterruptedException {
        boolean result = true;

        PaymentForm paymentForm = (PaymentForm) CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.PaymentForm, _document.getPaymentFormId());
        double totalAmount = 0;

        // This must match the total sent by printTransactionEndPosnet, because both use the same
        // payments-or-gross rule.
        totalAmount = _document.getWorthPayments().doubleValue() > 0 ? _document.getWorthPayments().doubleValue() : _document.getWorthGross().doubleValue();

        result = _printerPosnet.printPaymentFormData(totalAmount, paymentForm.getName(), 0);

        if (result) {
            result = true;
        } else {
            setMessage("Błąd transmisji formy płatności" + "\n" + _printerPosnet.getErrorMessage());
        }

        return result;
    }

    /**
     * Prints a receipt on the thermal driver: it initialises the printer, opens the header with
     * the fixed '0' arguments and null texts, prints the lines, and closes with the receipt
     * footer. Exceptions pass straight to the caller without a cancel.
     */
    private boolean printReceipt(Integer documentId, PrinterConfiguration printerConfiguration) throws Exception {

        boolean result = true;

        if (!prepareTaxCodes()) {
            result = false;
            setMessage(MSG_EMPTY_VAT);
        }

        if (result) {
            result = initPrinter(printerConfiguration);
        }

        if (result) {
            // A header failure records only the fixed MSG_ERROR_HEADER, without the device's error
            // code.
            result = _printer.printReceiptHeader('0', '0', null, null, null);

            if (!result) {
                setMessage(MSG_ERROR_HEADER);
            }
        }

        if (result) {
            result = printLines();
        }

        if (result) {
            result = printTransactionFinish(true);
        }

        // Any false result cancels the open thermal transaction. This relies on initPrinter having
        // created _printer.
        if (!result) {
            _printer.TrsExitCancel();
        }

        return result;
    }

    /**
     * Prints an invoice on the thermal driver. It resolves the configuration, builds a three-line
     * buyer address, sends the invoice header, then the lines, then the short closing form of
     * TrsExit.
     */
    public boolean printInvoice(Integer documentId, PrinterConfiguration printerConfiguration) throws Exception {
        boolean result = true;

        if (!prepareTaxCodes()) {
            result = false;
            setMessage(MSG_EMPTY_VAT);
        }

        PrinterConfiguration correctPrinterConfigurationForFV = null;

        // When no configuration is given, the fiscal one is used if its invoice flag is set, and
        // the non-fiscal one otherwise. This is the same choice print() makes.
        if (printerConfiguration == null) {
            correctPrinterConfigurationForFV = new PrinterConfiguration(Application.getInstance().getApplication().getApplicationContext(), true);
            correctPrinterConfigurationForFV.loadPreferences();
            if (!correctPrinterConfigurationForFV.getFiscalOptionsForFV()) {
                correctPrinterConfigurationForFV = new PrinterConfiguration(Application.getInstance().getApplication().getApplicationContext(), false);
                correctPrinterConfigurationForFV.loadPreferences();
            }
        } else {
            correctPrinterConfigurationForFV = printerConfiguration;
        }

        if (result) {
            result = initPrinter(correctPrinterConfigurationForFV);
        }

        // address[0] holds the full name, address[1] "street number" and address[2] "postal city".
        // Null fields become empty strings, so an empty line still has its single space.
        if (result) {
            int idx = 0;
            Customer customer = _document.getCustomer();

            String[] address = new String[3];
            address[idx++] = customer.getFullName() == null ? "" : customer.getFullName().trim();
            address[idx++] = (customer.getStreet() == null ? "" : customer.getStreet().trim())
                    + " "
                    + (customer.getLocumNumber() == null ? "" : customer.getLocumNumber().trim());
            address[idx] = (customer.getPostalCode() == null ? "" : customer.getPostalCode().trim())
                    + " "
                    + (customer.getCity() == null ? "" : customer.getCity().trim());

            //Jeśli imię nazwisko/nazwa klienta jest zbyt długa przenieś fragment nazwy na kolejną linię.
            if (address[0].length() > 40) {
                // The split is taken within the first 39 characters. Suppose the last space there
                // is at index 30: the name keeps characters 0–29, and text from index 31 is put in
                // front of the street line with ", ". With no space, the cut is made at 39 and no
                // character is dropped.
                int splitPos = address[0].substring(0, 39).lastIndexOf(" ");
                splitPos = splitPos == -1 ? 39 : splitPos;
                String addrPart = address[0].substring(splitPos == 39 ? splitPos : splitPos + 1);
                address[0] = address[0].substring(0, splitPos);
                address[1] = new StringBuilder(addrPart).append(", ").append(address[1]).toString();
            }

            //Jeśli adres klienta jest zbyt duży przenieś fragment na kolejną linie.
            if (address[1].length() > 40) {
                // The street line is wrapped by the same rule into the postal line. The first wrap
                // may have made it longer, so this check must run after the name split.
                int splitPos = address[1].substring(0, 39).lastIndexOf(" ");
                splitPos = splitPos == -1 ? 39 : splitPos;
                String addrPart = address[1].substring(splitPos == 39 ? splitPos : splitPos + 1);
                address[1] = address[1].substring(0, splitPos);
                address[2] = new StringBuilder(addrPart).append(", ").append(address[2]).toString();
            }

            // The NIP line always starts with "NIP: ", so a customer without a NIP still gets the
            // bare label.
            String nip = new StringBuilder("NIP: ").append(customer.getNip() != null ? customer.getNip().trim() : "").toString();
            // The date is formatted with the "DS" pattern and any dots are then turned into
            // dashes.
            String paymentDate = ValueFormatter.formatDateValue((_document.getPaymentDate()), "DS");
            paymentDate = paymentDate.replace(".", "-");
            PaymentForm paymentForm = (PaymentForm) CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.PaymentForm, _document.getPaymentFormId());

            // The header flag is 0 when sign fields are enabled and 1 when they are not.
            int HeaderFooterFlag = correctPrinterConfigurationForFV.getPrintSignFields() ? 0 : 1;

            // The document number is sent with any "FV " text removed, for example "FV 12/2024"
            // becomes "12/2024". The payment form must be in the cached dictionary, because its
            // name is read here.
            result = _printer.printInvoicetHeader(2, 0, 0, 0, 0, HeaderFooterFlag, _document.getNumber().replace("FV ", ""), address, nip, paymentDate, paymentForm.getName(), "", "", "");

            if (!result) {
                setMessage(MSG_ERROR_HEADER);
                _printer.TrsExitCancel();
            }
        }

        if (result) {
            result = printLines();
        }

        if (result) {
            result = printTransactionFinish(false);
        }

        if (!result) {
            _printer.TrsExitCancel();
        }

        return result;
    }

    /**
     * Sends each document line to the thermal driver with its position, name, a "quantity unit"
     * text, tax letter, gross unit price and gross value after discounts. It stops at the first
     * rejected line.
     */
    private boolean printLines() throws Exception {
        boolean result = true;
        int calculationPrecision = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);

        int count = _docDetails.size();
        String unit;

        // The loop condition checks result, so lines after a failure are never sent.
        for (int i = 0; result && i < count; i++) {
            DocumentDetail docDetail = _docDetails.get(i);

            String productName = docDetail.getProductWarehouse().getProduct().getName();
            if (productName.length() > 40) {
                productName = productName.substring(0, 40);
            }

            BigDecimal quantity = docDetail.getQuantity().divide(docDetail.getConversionRate(), MathContext.DECIMAL128);
            String quantityStr = Conversion.trimTrailingZeros(DocumentMath.roundToText(quantity, calculationPrecision));
            String s = "";

            // The quantity text is built only when the unit exists; without a unit an empty text
            // is sent.
            MeasureUnit measureUnit = MeasureUnit.find(docDetail.getUnitId());
            if (measureUnit != null) {
                unit = measureUnit.getName();
                unit = unit.substring(0, unit.length() > 4 ? 4 : unit.length());

                // A decimal point is added when the rounded text has none, and the unit is cut to
                // 4 characters. For example, 2 with "sztuka" gives "2. sztu", and the whole text
                // is cut to 16 characters.
                if (!quantityStr.contains("."))
                    quantityStr += ".";

                s = String.format("%s %s", quantityStr, unit);
                if (s.length() > 16)
                    s = s.substring(0, 16);
            }

            // Only the first character of the mapped code is passed to the driver.
            String taxCode = GetTaxCode(docDetail.getTaxCode());

            if (taxCode != "\0") {
                BigDecimal worth = docDetail.getWorthGrossAllDiscounts();
                BigDecimal netPrice = docDetail.getGrossPriceAllDiscounts();

                // The position number sent is i + 1, so the first line is printed as position 1.
                result = _printer.printReceiptPosition(i + 1, '0', productName, s, taxCode.charAt(0), netPrice.doubleValue(), worth.doubleValue(), 0);

                if (!result) {
                    // The device's own error text, when it reports one, wins over the generic
                    // per-position message.
                    if (!showLastError(_printer)) {
                        setMessage(String.format(MSG_ERROR_IN_POS, (i + 1), productName));
                    }
                }
            } else {
                result = false;
                setMessage(String.format(MSG_EMPTY_CODE_VAT, docDetail.getTaxCode()));
            }

        }

        return result;
    }

    /**
     * Closes a thermal transaction. For receipts it passes the document number, the NIP, the
     * payment-form text and the payment-term text; for invoices only the amounts. Both amounts
     * come from the gross value, not from payments as in the POSNET path.
     */
    private boolean printTransactionFinish(boolean isReceipt) throws Exception {
        boolean result = true;

        // Total and receipt sum are the same gross value, so for example a gross of 99.90 sends
        // 99.90 twice.
        BigDecimal worthGrossForPayment = _document.getWorthGross();
        BigDecimal worthGrossForReceipt = _document.getWorthGross();

        Customer customer = _document.getCustomer();
        String NIP = customer.getNip() != null ? customer.getNip() : "";
        // 52 - faktura dla klienta z NIP, 51 - bez NIP
        int invoiceType = NIP.length() > 0 ? 52 : 51;

        String desc1;
        String desc2;
        double totalAmount = worthGrossForPayment.doubleValue();
        double receiptSum = worthGrossForReceipt.doubleValue();
        double nonTaxedSum = 0.0;

        // The receipt texts match those of the POSNET path: '#' plus the number cut to 40
        // characters, and the term text with the payment date appended.
        if (isReceipt) {
            String invoiceNumber = _document.getNumber();
            invoiceNumber = String.format("#%s", invoiceNumber.length() > 40 ? invoiceNumber.substring(0, 40) : invoiceNumber);

            PaymentForm paymentFormName = PaymentForm.find(_document.getPaymentFormId());
            desc1 = paymentFormName != null ? TEXT_PAYMENT_FORM + " " + paymentFormName.getName() : TEXT_PAYMENT_FORM + " ";

            String paymentTermText = String.format(TEXT_PAYMENT_DATE, _document.getPaymentTerm()) + " ";
            desc2 = paymentTermText += Conversion.DateToStr(_document.getPaymentDate());

            // Here the NIP is not trimmed, so a NIP made of spaces still counts as present when
            // the invoice type is chosen.
            result = _printer.TrsExit('0', (char) invoiceType, '0', '0', '0', "\0", invoiceNumber, NIP, desc1, desc2, totalAmount, receiptSum, nonTaxedSum);
        } else {
            // Invoices close with the short overload, which takes only the amounts.
            result = _printer.TrsExit('0', "\0", totalAmount, receiptSum);
        }

        // When the device reports no specific error, the generic footer message MSG_ERROR_STOPKA
        // is used.
        if (!result) {
            if (!showLastError(_printer)) {
                setMessage(MSG_ERROR_STOPKA);
            }
        }

        return result;
    }

    /**
     * Reads the thermal driver's last error and sets a message for paper-out, printing-mechanism
     * and communication errors. It returns true for any error other than KNoError, so the caller
     * then skips its generic message.
     */
    private boolean showLastError(FiscalPrinter fiscalPrinter) throws InterruptedException {
        boolean result = false;

        ReceiptPrintError receiptPrintError = fiscalPrinter.GetLastError();

        if (receiptPrintError == ReceiptPrintError.ErrPaperOut) {
            setMessage(MSG_NO_PAPER);
        } else if (receiptPrintError == ReceiptPrintError.ErrPrintingMechanism) {
            setMessage(MSG_ERROR_DEVICE);
        } else if (receiptPrintError == ReceiptPrintError.ErrCommunication) {
            setMessage(MSG_COMUNICATION_ERROR);
        }

        // An error outside the three mapped kinds still returns true but leaves the message
        // unchanged, so the caller does not overwrite it.
        result = receiptPrintError != ReceiptPrintError.KNoError;

        return result;
    }

    private boolean prepareTaxCodes() throws Exception {
        return true;
    }
}
