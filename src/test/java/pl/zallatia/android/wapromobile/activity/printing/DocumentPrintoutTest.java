package pl.zallatia.android.wapromobile.activity.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration;
import pl.zallatia.android.wapromobile.printing.PrinterType;
import pl.zallatia.android.wapromobile.utils.Conversion;
import pl.zallatia.android.wapromobile.utils.connection.ConnectionType;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;
import pl.zallatia.android.wapromobile.utils.preferences.EmailPref;
import stubs.servers.PrinterListener;
import stubs.servers.SmtpSink;

/** The order ZO/1/06/2025 from the order list: printed to a PDF file, mailed to the mail server, printed on a Wi-Fi printer (stand-ins on this machine);
 *  the invoice FV/1/06/2025 from the trade list printed to a PDF file. */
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
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setNetworkId(1);
        shadowOf(network).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) dashboard.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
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
