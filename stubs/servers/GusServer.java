// Stand-in of the GUS REGON registry SOAP service (BIR 1.1, UslugaBIRzewnPubl): log in, search by NIP, full report, log out, answered from its own small data.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GusServer {
    static final String NS = "http://CIS/BIR/PUBL/2014/07", ACTION = NS + "/IUslugaBIRzewnPubl/";
    static final String[] FIELDS = {"Nip", "Regon", "Nazwa", "Wojewodztwo", "Powiat", "Gmina", "Miejscowosc", "KodPocztowy", "Ulica",
            "NrNieruchomosci", "NrLokalu", "Typ", "SilosID", "DataZakonczeniaDzialalnosci", "MiejscowoscPoczty", "dataRozpoczeciaDzialalnosci"};
    /** One row per registered unit (a NIP may have several), columns as FIELDS. */
    static final String[][] UNITS = {
            {"5260001246", "012345675", "HURTOWNIA PRZYKŁADOWA SPÓŁKA Z OGRANICZONĄ ODPOWIEDZIALNOŚCIĄ", "MAZOWIECKIE", "m. st. Warszawa", "Mokotów",
                    "Warszawa", "02-583", "ul. Testowa", "12", "3", "P", "6", "", "Warszawa", "2005-03-14"},
            {"7770001111", "140001235", "Jan Nowak Usługi Transportowe", "WIELKOPOLSKIE", "Poznań", "Poznań", "Poznań", "61-001", "ul. Próbna",
                    "7", "", "F", "1", "", "Poznań", "2012-06-01"},
            {"9510002221", "360007894", "Anna Kowalska Gospodarstwo Rolne", "POMORSKIE", "kartuski", "Żukowo", "Banino", "80-297", "",
                    "14", "", "F", "2", "2019-12-31", "Banino", "2010-04-01"},
            {"9510002221", "220004565", "Anna Kowalska Sklep Spożywczy", "POMORSKIE", "Gdańsk", "Gdańsk", "Gdańsk", "80-001", "ul. Długa",
                    "5", "1", "F", "1", "", "Gdańsk", "2015-09-01"},
    };
    static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("GUS stand-in: http://127.0.0.1:" + port + "/wsBIR/UslugaBIRzewnPubl.svc");
    }

    public static AutoCloseable start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", GusServer::handle);
        s.start();
        return () -> s.stop(0);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Node body = f.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
            Node op = body.getFirstChild();
            while (!(op instanceof Element)) op = op.getNextSibling();
            String name = op.getLocalName(), result;
            // A session stays valid here until Wyloguj removes it, with no idle expiry; the real
            // service also ends sessions on its own.
            boolean inSession = SESSIONS.contains(String.valueOf(ex.getRequestHeaders().getFirst("sid")));
            switch (name) {
                case "Zaloguj":
                    // Any non-empty user key opens a session here, whereas the real service gives
                    // an empty result for a key it does not accept.
                    result = arg(op, "pKluczUzytkownika").isEmpty() ? "" : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
                    if (!result.isEmpty()) SESSIONS.add(result);
                    break;
                case "DaneSzukajPodmioty":
                    result = inSession ? search(arg(op, "Nip").replaceAll("\\D", "")) : error("7", "Brak sesji. Sesja wygasła lub przekazano nieprawidłową wartość nagłówka sid.");
                    break;
                case "DanePobierzPelnyRaport":
                    result = inSession ? report(arg(op, "pRegon"), arg(op, "pNazwaRaportu")) : error("7", "Brak sesji. Sesja wygasła lub przekazano nieprawidłową wartość nagłówka sid.");
                    break;
                case "Wyloguj":
                    result = String.valueOf(SESSIONS.remove(arg(op, "pIdentyfikatorSesji")));
                    break;
                default:
                    throw new IllegalArgumentException("Nieznana operacja " + name);
            }
            String env = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
                    + "<a:Action s:mustUnderstand=\"1\">" + ACTION + name + "Response</a:Action></s:Header><s:Body><" + name + "Response xmlns=\"" + NS
                    + "\"><" + name + "Result>" + esc(result) + "</" + name + "Result></" + name + "Response></s:Body></s:Envelope>";
            // Like the real service, the envelope travels as the root part of an MTOM (multipart/related) answer.
            String b = "uuid:" + UUID.randomUUID();
            send(ex, 200, "multipart/related; type=\"application/xop+xml\"; start=\"<http://tempuri.org/0>\"; boundary=\"" + b
                    + "\"; start-info=\"application/soap+xml\"", "--" + b + "\r\nContent-ID: <http://tempuri.org/0>\r\nContent-Transfer-Encoding: 8bit\r\n"
                    + "Content-Type: application/xop+xml;charset=utf-8;type=\"application/soap+xml;charset=utf-8\"\r\n\r\n" + env + "\r\n--" + b + "--\r\n");
        } catch (Exception e) {
            send(ex, 500, "application/soap+xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault>"
                    + "<s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"pl\">" + esc(String.valueOf(e.getMessage()))
                    + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
        }
    }

    static String search(String nip) {
        StringBuilder sb = new StringBuilder();
        for (String[] u : UNITS)
            if (u[0].equals(nip)) {
                sb.append("\r\n  <dane>");
                for (int i = 0; i < FIELDS.length - 1; i++) {
                    sb.append("\r\n    ").append(tag(FIELDS[i], u[i]));
                    if (i == 0) sb.append("\r\n    <StatusNip />");
                }
                sb.append("\r\n  </dane>");
            }
        return sb.length() == 0 ? error("4", "Nie znaleziono podmiotu dla podanych kryteriów wyszukiwania.") : "<root>" + sb + "\r\n</root>";
    }

    static String report(String regon, String reportName) {
        // Every report name other than BIR11OsPrawna is answered as the fiz_ report, with only
        // five fields; the real service has a separate report for each name and returns many more
        // fields.
        String p = "BIR11OsPrawna".equals(reportName) ? "praw_" : "fiz_";
        for (String[] u : UNITS)
            if (u[1].equals(regon) && (p.equals("praw_") == u[11].equals("P")))
                return "<root>\r\n  <dane>\r\n    " + tag(p + "regon9", u[1]) + tag(p + "nip", u[0]) + tag(p + "nazwa", u[2])
                        + tag(p + "dataRozpoczeciaDzialalnosci", u[15]) + tag(p + "dataZakonczeniaDzialalnosci", u[13]) + "\r\n  </dane>\r\n</root>";
        return error("4", "Nie znaleziono podmiotu dla podanych kryteriów wyszukiwania.");
    }

    static String error(String code, String messagePl) {
        return "<root>\r\n  <dane>\r\n    " + tag("ErrorCode", code) + tag("ErrorMessagePl", messagePl) + "\r\n  </dane>\r\n</root>";
    }

    static String tag(String name, String value) {
        return value.isEmpty() ? "<" + name + " />" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String arg(Node op, String localName) {
        Node n = ((Element) op).getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
