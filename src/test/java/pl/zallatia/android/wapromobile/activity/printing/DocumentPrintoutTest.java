package pl.zallatia.android.wapromobile.activity.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityData;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.activity.WindowType;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.printing.export.MLP112PrinterExporter;
import pl.zallatia.android.wapromobile.printing.export.PCL3Exporter;
import pl.zallatia.android.wapromobile.printing.export.PCL5Exporter;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBarcodeCompart;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintElement;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintRow;
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection;
import pl.zallatia.android.wapromobile.printing.printbuilder.TextField;
import pl.zallatia.android.wapromobile.printing.printer.GraphicPrinterModelType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;
import pl.zallatia.android.wapromobile.utils.connection.ConnectionType;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;
import pl.zallatia.android.wapromobile.utils.preferences.EmailPref;
import stubs.servers.PrinterListener;
import stubs.servers.SmtpSink;

/** The order ZO/1/06/2025 from the order list: printed to a PDF file, mailed to the mail server, printed on a Wi-Fi printer (stand-ins on this machine);
 *  the invoice FV/1/06/2025 from the trade list printed to a PDF file, on a graphic Wi-Fi printer and on the fiscal Bluetooth printer set in the settings;
 *  a receipt on that printer with the POSNET protocol. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPrintoutTest {
    @Rule
    public TemporaryFolder _files = new TemporaryFolder();

    @Test
    public void orderPrintedToPdfFileHoldsItsLines() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
        config.setPrinterType(PrinterType.KPdfFilePrintout.getValue());
        config.save();
        UserSteps.press(fromOrders(dashboard, "Drukuj", "Drukuj ofertę"), "Drukuj");
        File dir = Configuration.getDictionaryForPrintToTextFile();
        assertTrue(UserSteps.waitUntil(() -> pdfText(dir).contains("136,80")));
        String text = pdfText(dir);
        assertTrue(text, text.contains("ZO/1/06/2025") && text.contains("Sok pomarańczowy 100% 1 l"));
    }

    /** The print screen turned (so made anew) before "Drukuj" still prints the order checked on the list. */
    @Test
    public void orderPrintedToPdfFileAfterThePrintScreenTurns() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
        config.setPrinterType(PrinterType.KPdfFilePrintout.getValue());
        config.save();
        Activity list = UserSteps.tap(dashboard, "Zamówienia");
        View row = UserSteps.find(list, "ZO/1/06/2025");
        while (!row.hasOnLongClickListeners())
            row = (View) row.getParent();
        row.performLongClick();
        UserSteps.tapInDialog("Drukuj");
        UserSteps.tapInDialog("Drukuj ofertę");
        Activity options = Robolectric.buildActivity(PrintOptionsActivity.class, UserSteps.nextStarted(list)).setup().recreate().get();
        UserSteps.press(options, "Drukuj");
        File dir = Configuration.getDictionaryForPrintToTextFile();
        assertTrue(UserSteps.waitUntil(() -> pdfText(dir).contains("ZO/1/06/2025")));
    }

    /** The cloud print page asking a screen given no file to print for its content gets none, not an error. */
    @Test
    public void cloudPrintWithoutFileGivesEmptyContent() {
        Activity dashboard = UserSteps.dashboard();
        EntityData data = new EntityData();
        Entity parameter = new Entity(EntityType.Parameter.getValue());
        data.setValue(parameter, "Title", "Dokument z androida");
        data.setValue(parameter, "Type", "application/pdf");
        ((WaproMobileApplication) dashboard.getApplication()).addContainerData(WindowType.PrinterOptions.getValue(), data);
        Activity cloud = Robolectric.buildActivity(CloudPrintActivity.class).setup().get();
        Object page = shadowOf((WebView) cloud.findViewById(R.id.webview)).getJavascriptInterface("AndroidPrintDialog");
        assertEquals("", ((CloudPrintActivity.PrintDialogJavaScriptInterface) page).getContent());
    }

    /** A pro forma invoice of an order with no separate payer (PayerId 0) shows its customer as the buyer. */
    @Test
    public void proformaOfOrderWithoutPayerPrintedToPdfFile() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        DatabaseQueryHelper.ExecuteUpdate("UPDATE dbo_Document SET PayerId = 0 WHERE Number = 'ZO/1/06/2025'");
        PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
        config.setPrinterType(PrinterType.KPdfFilePrintout.getValue());
        config.save();
        UserSteps.press(fromOrders(dashboard, "Drukuj", "Drukuj fakturę proforma"), "Drukuj");
        File dir = Configuration.getDictionaryForPrintToTextFile();
        assertTrue("no pro forma printed", UserSteps.waitUntil(() -> pdfText(dir).contains("Nabywca")));
        String text = pdfText(dir);
        assertTrue(text, text.contains("Hurtownia Zefir"));
    }

    /** An invoice prints its payment form with the seller and the buyer. */
    @Test
    public void invoicePrintedToPdfFileHoldsItsPaymentForm() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
        config.setPrinterType(PrinterType.KPdfFilePrintout.getValue());
        config.save();
        UserSteps.press(fromList(dashboard, "Handel", "FV/1/06/2025", "Drukuj"), "Drukuj");
        File dir = Configuration.getDictionaryForPrintToTextFile();
        assertTrue(UserSteps.waitUntil(() -> pdfText(dir).contains("33,35")));
        String text = pdfText(dir);
        assertTrue(text, text.contains("FV/1/06/2025") && text.contains("Gotówka"));
    }

    /** The goods issue WZ/1/06/2025 (12 szt.) prints its total quantity in the summary row. */
    @Test
    public void goodsIssuePrintedToPdfFileHoldsItsTotalQuantity() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
        config.setPrinterType(PrinterType.KPdfFilePrintout.getValue());
        config.save();
        UserSteps.press(fromList(dashboard, "Magazyn", "WZ/1/06/2025", "Drukuj"), "Drukuj");
        File dir = Configuration.getDictionaryForPrintToTextFile();
        assertTrue(UserSteps.waitUntil(() -> pdfText(dir).contains("RAZEM:")));
        String text = pdfText(dir);
        assertTrue(text, text.contains("RAZEM: 12"));
    }

    @Test
    public void orderMailedAsPdfReachesTheMailServer() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        ConnectivityManager net = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), internet);
        File sink = _files.newFolder();
        int port = freePort();
        try (AutoCloseable server = SmtpSink.start(port, sink.toPath())) {
            EmailPref mail = new EmailPref(dashboard);
            mail.setValue("mail_server", "127.0.0.1");
            mail.setValue("mail_port", String.valueOf(port));
            mail.setValue("mail_login", "jan");
            mail.setValue("mail_haslo", mail.encryptValue("haslo"));
            mail.setValue("mail_from", "Jan Handlowiec");
            mail.setValue("mail_emailFrom", "jan@firma-demo.pl");
            mail.Save();
            AppConfigurationPref app = new AppConfigurationPref(dashboard);
            app.setValue("UseGMail", false);
            app.Save();
            UserSteps.press(UserSteps.tap(fromOrders(dashboard, "Wyślij", "Wyślij ofertę"), "Dalej"), "Wyślij");
            assertTrue(UserSteps.waitUntil(() -> sink.list().length > 0));
            MimeMessage message = new MimeMessage((Session) null, new FileInputStream(sink.listFiles()[0]));
            assertEquals("biuro@zefir.pl", message.getAllRecipients()[0].toString());
            assertEquals("ZO/1/06/2025", message.getSubject());
            String pdf = ((Multipart) message.getContent()).getBodyPart(1).getFileName();
            assertTrue(pdf, pdf.endsWith(".pdf"));
        }
    }

    /** Printed in the code page set for the printer (here IBM 852, the default is Windows-1250). */
    @Test
    public void orderPrintedOverWifiReachesThePrinterInItsCodePage() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        wifiOn(dashboard);
        File out = _files.newFolder();
        int port = freePort();
        try (AutoCloseable printer = PrinterListener.start(port, out.toPath())) {
            PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
            config.setPrinterType(PrinterType.KTextA4.getValue());
            config.setConnectionType(ConnectionType.WIFI.getValue());
            config.setDeviceIpAddress("127.0.0.1");
            config.setDevicePort(port);
            config.setCodePage(Conversion.IBM_CP_852);
            config.save();
            UserSteps.press(fromOrders(dashboard, "Drukuj", "Drukuj ofertę"), "Drukuj");
            assertTrue(UserSteps.waitUntil(() -> printout(out).contains("136,80")));
            String text = printout(out);
            assertTrue(text, text.contains("Zamówienie nr ZO/1/06/2025") && text.contains("Sok pomarańczowy 100% 1 l"));
        }
    }

    /** "Graficzna A4" needs its model, chosen on the settings' printer tab with the Wi-Fi printer's address. */
    @Test
    public void invoicePrintedOnGraphicPrinterSetInSettings() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        wifiOn(dashboard);
        File out = _files.newFolder();
        int port = freePort();
        try (AutoCloseable printer = PrinterListener.start(port, out.toPath())) {
            Activity settings = printerSettings(dashboard);
            UserSteps.below(settings, "Typ drukarki", Spinner.class).setSelection(PrinterType.KGraphicA4.getValue());
            UserSteps.below(settings, "Model drukarki graficznej", Spinner.class).setSelection(3); // HP PCL5
            UserSteps.below(settings, "Połączenie", Spinner.class).setSelection(ConnectionType.WIFI.getValue());
            UserSteps.below(settings, "Adres IP drukarki", EditText.class).setText("127.0.0.1");
            UserSteps.below(settings, "Port drukarki", EditText.class).setText(String.valueOf(port));
            UserSteps.press(settings, settings.getString(R.string.save));
            UserSteps.press(fromList(dashboard, "Handel", "FV/1/06/2025", "Drukuj"), "Drukuj");
            assertTrue(UserSteps.waitUntil(() -> printout(out).contains("33,35")));
            String text = printout(out);
            assertTrue(text, text.contains("FV/1/06/2025") && text.contains("29,49"));
        }
    }

    /** The PJL job that a PCL5 printout opens with "@PJL JOB" is closed with "@PJL EOJ" at its end. */
    @Test
    public void invoicePrintedOnPcl5PrinterEndsItsPjlJob() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        wifiOn(dashboard);
        File out = _files.newFolder();
        int port = freePort();
        try (AutoCloseable printer = PrinterListener.start(port, out.toPath())) {
            PrinterConfiguration config = new PrinterConfiguration(dashboard, false);
            config.setPrinterType(PrinterType.KGraphicA4.getValue());
            config.setPrinterGraphicModelType(GraphicPrinterModelType.PCL5.getValue());
            config.setConnectionType(ConnectionType.WIFI.getValue());
            config.setDeviceIpAddress("127.0.0.1");
            config.setDevicePort(port);
            config.save();
            UserSteps.press(fromList(dashboard, "Handel", "FV/1/06/2025", "Drukuj"), "Drukuj");
            assertTrue(UserSteps.waitUntil(() -> printout(out).endsWith("\r\n\u001B%-12345X")));
            String text = printout(out);
            assertTrue(text, text.endsWith("\u001B%-12345X@PJL EOJ\r\n\u001B%-12345X"));
        }
    }

    /** The fiscal printer (THERMAL protocol, paired over Bluetooth) set in the settings alone fiscalizes the invoice once;
     *  the test plays the printer on the Bluetooth socket. A WZ is refused on that printer. */
    @Test
    public void invoicePrintedOnFiscalPrinterSetInSettings() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // answers ENQ (0x05) "command done, transaction open" (0x66), DLE (0x10) "no error" (0x70)
        Thread printer = fiscalPrinter(dashboard, received, b -> b == 0x05 ? new byte[] {0x66} : b == 0x10 ? new byte[] {0x70} : null);
        try {
            fiscalPrinterInSettings(dashboard, 1); // THERMAL
            UserSteps.press(fromList(dashboard, "Handel", "FV/1/06/2025", "Drukuj"), "Drukuj");
            fiscalize(dashboard);
            assertTrue(UserSteps.waitUntil(() -> Integer.valueOf(1).equals(DatabaseQueryHelper.ExecuteScalar("SELECT PrintCount FROM dbo_Document WHERE Number = 'FV/1/06/2025'"))));
            String text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(text, text.contains("FV/1/06/2025") && text.contains("Czekolada mleczna 100 g\r1.5 szt.\rB/4.9/7.35/")
                    && text.contains("Woda mineralna 1,5 l\r6. szt.\rA/2.5/15.0/") && text.contains("33.35/33.35/"));
            UserSteps.press(fromList(dashboard, "Magazyn", "WZ/1/06/2025", "Drukuj"), "Drukuj");
            ShadowLooper.idleMainLooper();
            ArrayList<View> refusal = new ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(refusal, "Na wybranej drukarce można drukować tylko faktury i paragony.", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, refusal.size());
        } finally {
            printer.interrupt();
        }
    }

    /** A receipt (a copy of the invoice's rows made for the run) on the fiscal printer with the POSNET protocol set in the settings alone:
     *  the printer echoes each command framed with the POSNET checksum, the app reads the echoes back and accepts them. */
    @Test
    public void receiptPrintedOnPosnetPrinterSetInSettings() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        String invoice = "Type, Status, WarehouseId, CustomerId, PayerId, UserId, Number, IssueDate, SellDate, IssuePlace, CreateDate, PriceForm, PaymentFormId, PaymentTerm, PaymentDate, Discount, WorthNet, WorthGross, WorthPayments, Paid, ContactId, RemoteDelFlag, PrintCount, NumberValue, CurrencySymbol, CurrencyConverter, CreatorUserId, FullIssueDate";
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_Document (DocumentId, " + invoice + ") SELECT 5, "
                + invoice.replace("Type,", "2,").replace("Number,", "'PA/1/06/2025',") + " FROM dbo_Document WHERE DocumentId = 1");
        String lines = "DocumentPos, ProductUniqueId, WarehouseId, ProductType, StockChange, TaxCode, TaxValue, NetPrice, GrossPrice, Discount, DiscountTotal, NetPriceDiscount, GrossPriceDiscount, Quantity, Reserved, UnitId, ConversionRate, WorthNet, WorthGross, PriceType, BaseQuantity, Realised";
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_DocumentDetail (DocumentDetailId, TradeDocumentId, DocumentId, " + lines + ") SELECT DocumentDetailId + 10, 5, 5, "
                + lines + " FROM dbo_DocumentDetail WHERE TradeDocumentId = 1");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread printer = fiscalPrinter(dashboard, received, b -> b == 0x03 ? posnetAnswer(received.toByteArray()) : null);
        try {
            fiscalPrinterInSettings(dashboard, 2); // POSNET
            UserSteps.press(fromList(dashboard, "Handel", "PA/1/06/2025", "Drukuj"), "Drukuj");
            fiscalize(dashboard);
            assertTrue(UserSteps.waitUntil(() -> "Drukowanie zakończone powodzeniem.".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(1, DatabaseQueryHelper.ExecuteScalar("SELECT PrintCount FROM dbo_Document WHERE Number = 'PA/1/06/2025'"));
            String text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(text, text.contains("trline\tnaWoda mineralna 1,5 l\tvt0\tpr250\til6.0\t#") && text.contains("trend\tto3335\t")
                    && text.contains("#PA/1/06/2025\t#"));
        } finally {
            printer.interrupt();
        }
    }

    /** On the COMPART MLP-112i receipt printer each printed line ends with its line break. */
    @Test
    public void compartPrintoutEndsEachLineWithALineBreak() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PrintBase print = oneRowPrint(row -> new TextField.Builder(row).value("Woda mineralna").build());
        PrintRow total = print.getSections().get(0).createRow();
        total.add(new TextField.Builder(total).value("Razem").build());
        String text = compartPrintout(print, dashboard);
        assertTrue(text, text.matches("(?s).*Woda mineralna *\r\n.*Razem *\r\n.*"));
    }

    /** The text after an EAN-13 barcode in the same row is printed on the COMPART MLP-112i receipt printer. */
    @Test
    public void compartPrintoutHoldsTheTextAfterABarcode() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PrintBase print = oneRowPrint(row -> new PrintBarcodeCompart.Builder(row).barcodeText("5901234123457").build(),
                row -> new TextField.Builder(row).value("Woda mineralna").build());
        String text = compartPrintout(print, dashboard);
        assertTrue(text, text.contains("Woda mineralna"));
    }

    /** A bitmap with a transparent background prints no dots for it on the COMPART MLP-112i receipt printer. */
    @Test
    public void compartPrintoutLeavesTransparentBitmapPixelsBlank() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        Bitmap logo = Bitmap.createBitmap(8, 24, Bitmap.Config.ARGB_8888);
        String text = compartPrintout(oneRowPrint(row -> new PrintElement.Builder(row).bitmap(logo).build()), dashboard);
        String image = "\u001B*!\u0008\u0000";
        assertTrue(text, text.contains(image));
        assertEquals(new String(new char[24]), text.substring(text.indexOf(image) + image.length(), text.indexOf(image) + image.length() + 24));
    }

    /** A row with text before a bitmap exports on a PCL3 printer and keeps its text. */
    @Test
    public void pcl3PrintoutHoldsTheTextBeforeABitmap() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PCL3Exporter exporter = new PCL3Exporter(textThenBitmapPrint(), dashboard);
        exporter.export();
        assertTrue(String.join("", exporter.getLines()).contains("Kod KSeF"));
    }

    /** A row with text before a bitmap keeps its text on a PCL5 printer. */
    @Test
    public void pcl5PrintoutHoldsTheTextBeforeABitmap() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        PCL5Exporter exporter = new PCL5Exporter(textThenBitmapPrint(), dashboard);
        exporter.export();
        assertTrue(String.join("", exporter.getLines()).contains("Kod KSeF"));
    }

    /** A tap on a paired printer in the Bluetooth device list leaves the screen free while Bluetooth restarts, then hands back its address. */
    @Test
    public void pairedPrinterTappedHandsBackItsAddressWithoutHoldingTheScreen() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        Activity devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = UserSteps.views(devices, ListView.class).get(0);
        long start = System.nanoTime();
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        long heldMs = (System.nanoTime() - start) / 1_000_000;
        assertTrue("the screen was held " + heldMs + " ms", heldMs < 1000);
        assertTrue(UserSteps.waitUntil(devices::isFinishing));
        assertEquals("00:11:22:33:44:55", shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    /** One row: the text "Kod KSeF", then a 24 x 24 white bitmap. */
    private static PrintBase textThenBitmapPrint() throws Exception {
        Bitmap code = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        code.eraseColor(0xFFFFFFFF);
        return oneRowPrint(row -> new TextField.Builder(row).value("Kod KSeF").build(), row -> new PrintElement.Builder(row).bitmap(code).build());
    }

    /** A print of one section with one row holding the elements made by the given functions, in turn. */
    @SafeVarargs
    private static PrintBase oneRowPrint(Function<PrintRow, PrintElement>... elements) throws Exception {
        PrintBase print = new PrintBase(null) {
            @Override
            public void create(Integer documentId) {
            }
        };
        PrintSection section = new PrintSection(print, PrintSection.PRINT_BODY);
        print.addSection(section);
        PrintRow row = section.createRow();
        for (Function<PrintRow, PrintElement> element : elements)
            row.add(element.apply(row));
        return print;
    }

    /** The bytes sent to a COMPART MLP-112i printer for the print, read as ISO 8859-1. */
    private static String compartPrintout(PrintBase print, Context context) throws Exception {
        MLP112PrinterExporter exporter = new MLP112PrinterExporter(print, context, false);
        exporter.setIsCompart(true);
        exporter.export();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : exporter.getBytes(0))
            out.write(block);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A POSNET printer's answer to the frame that ends the bytes (STX, command, TAB, fields, '#', checksum, ETX): the command's name and TAB
     *  framed with their checksum when the frame's own checksum is right, else an error frame. */
    private static byte[] posnetAnswer(byte[] sent) {
        int start = sent.length - 1;
        while (sent[start] != 0x02)
            start--;
        String frame = new String(sent, start + 1, sent.length - start - 2, StandardCharsets.ISO_8859_1);
        String payload = frame.substring(0, frame.length() - 5);
        String reply = frame.endsWith("#" + posnetChecksum(payload)) ? payload.substring(0, payload.indexOf('\t') + 1) : "ERR\t?1\t";
        return ("\u0002" + reply + "#" + posnetChecksum(reply) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The POSNET frame checksum: CRC-16 CCITT (polynomial 0x1021, start 0) of the bytes between STX and '#', four upper-case hex digits. */
    private static String posnetChecksum(String payload) {
        int crc = 0;
        for (byte b : payload.getBytes(StandardCharsets.ISO_8859_1)) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
        }
        return String.format("%04X", crc);
    }

    /** A fiscal printer "POSNET Thermal HS" paired over Bluetooth, played on its socket: keeps what the app sends and after each byte
     *  writes back what the answer function gives for it (null: nothing). */
    private static Thread fiscalPrinter(Activity dashboard, ByteArrayOutputStream received, Function<Integer, byte[]> answer) throws Exception {
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("POSNET Thermal HS");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        OutputStream answers = shadowOf(socket).getInputStreamFeeder();
        Thread printer = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    if (sent.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int b = sent.read();
                    received.write(b);
                    byte[] reply = answer.apply(b);
                    if (reply != null) {
                        answers.write(reply);
                        answers.flush();
                    }
                }
            } catch (Exception e) {
                // the test ended
            }
        });
        printer.setDaemon(true);
        printer.start();
        return printer;
    }

    /** The settings' fiscal section: Posnet termiczna with the protocol (1 THERMAL, 2 POSNET) at the paired printer's address, invoices on it. */
    private static void fiscalPrinterInSettings(Activity dashboard, int protocol) {
        Activity settings = printerSettings(dashboard);
        UserSteps.below(settings, "Typ drukarki fiskalnej", Spinner.class).setSelection(1); // Posnet termiczna
        UserSteps.below(settings, "Protokół drukarki fiskalnej", Spinner.class).setSelection(protocol);
        UserSteps.below(settings, "Adres Bluetooth drukarki fiskalnej", EditText.class).setText("00:11:22:33:44:55");
        UserSteps.find(settings, "Drukuj faktury na drukarce fiskalnej").performClick();
        UserSteps.press(settings, settings.getString(R.string.save));
    }

    /** Answers the print screen's questions: fiscalize, and the document is not of today. */
    private static void fiscalize(Activity dashboard) {
        UserSteps.tapInDialog(dashboard.getString(R.string.TAK));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        UserSteps.tapInDialog(dashboard.getString(R.string.TAK));
    }

    /** The settings from the dashboard, on the printer tab. */
    private static Activity printerSettings(Activity dashboard) {
        Activity settings = UserSteps.tap(dashboard, dashboard.getString(R.string.AppSettings));
        View tab = UserSteps.find(settings, "Drukarka");
        while (!tab.hasOnClickListeners())
            tab = (View) tab.getParent();
        tab.performClick();
        return settings;
    }

    private static void wifiOn(Activity dashboard) {
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setNetworkId(1);
        shadowOf(network).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) dashboard.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
    }

    /** Orders, a long press on the order, the menu item and its sub-item: the screen that opens. */
    private static Activity fromOrders(Activity dashboard, String item, String subItem) {
        return fromList(dashboard, "Zamówienia", "ZO/1/06/2025", item, subItem);
    }

    /** The tile's list, a long press on the document, the menu items in turn: the screen that opens. */
    private static Activity fromList(Activity dashboard, String tile, String number, String... items) {
        Activity list = UserSteps.tap(dashboard, tile);
        View row = UserSteps.find(list, number);
        while (!row.hasOnLongClickListeners())
            row = (View) row.getParent();
        row.performLongClick();
        for (String item : items)
            UserSteps.tapInDialog(item);
        Activity next = UserSteps.open(UserSteps.nextStarted(list));
        shadowOf(next.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        return next;
    }

    /** The text of the first page of the PDF file in the folder, or "" while there is none whole. */
    private static String pdfText(File dir) {
        try {
            return new PdfTextExtractor(new PdfReader(dir.listFiles()[0].getPath())).getTextFromPage(1);
        } catch (Exception e) {
            return "";
        }
    }

    /** The bytes the printer got, read in IBM 852. */
    private static String printout(File dir) throws Exception {
        File[] jobs = dir.listFiles();
        return jobs.length == 0 ? "" : new String(Files.readAllBytes(jobs[0].toPath()), Charset.forName("IBM852"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
