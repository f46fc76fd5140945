// Stand-in of the EU VIES checkVat SOAP service: answers valid/invalid for VAT numbers from its own small list.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ViesServer {
    static final String NS = "urn:ec.europa.eu:taxud:vies:services:checkVat:types";
    static final String COUNTRIES = "AT BE BG CY CZ DE DK EE EL ES FI FR HR HU IE IT LT LU LV MT NL PL PT RO SE SI SK XI";
    /** Registered numbers: country, number, name, address. */
    static final String[][] REGISTERED = {
            {"PL", "5260001246", "HURTOWNIA PRZYKŁADOWA SPÓŁKA Z OGRANICZONĄ ODPOWIEDZIALNOŚCIĄ", "UL. TESTOWA 12/3\n02-583 WARSZAWA"},
            {"PL", "7770001111", "JAN NOWAK USŁUGI TRANSPORTOWE", "UL. PRÓBNA 7\n61-001 POZNAŃ"},
            {"PL", "7010002139", "SKLEP SPOŻYWCZY POD LIPĄ JAN KOWALSKI", "UL. LIPOWA 5\n00-001 WARSZAWA"},
            {"DE", "123456789", "Beispiel Handels GmbH", "Musterstraße 1\n10115 Berlin"},
            {"CZ", "12345678", "Vzorová obchodní s.r.o.", "Vzorová 10\n110 00 Praha"},
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        start(port);
        System.out.println("VIES stand-in: http://127.0.0.1:" + port + "/taxation_customs/vies/services/checkVatService");
    }

    public static AutoCloseable start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ViesServer::handle);
        s.start();
        return () -> s.stop(0);
    }

    static void handle(HttpExchange ex) throws IOException {
        String env = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Header/><env:Body>", end = "</env:Body></env:Envelope>";
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = f.newDocumentBuilder().parse(ex.getRequestBody());
            if (d.getElementsByTagNameNS("*", "checkVat").getLength() == 0) throw new IllegalArgumentException("INVALID_INPUT");
            String country = arg(d, "countryCode").toUpperCase(), number = arg(d, "vatNumber").toUpperCase().replaceAll("[^0-9A-Z+*]", "");
            if (number.startsWith(country)) number = number.substring(country.length());
            if (!COUNTRIES.contains(country) || country.length() != 2 || number.isEmpty()) throw new IllegalArgumentException("INVALID_INPUT");
            String[] hit = null;
            // Validity comes only from the fixed REGISTERED list. The real VIES asks each member
            // state's registry and can also fault with errors such as MS_UNAVAILABLE, which this
            // stub never sends.
            for (String[] r : REGISTERED)
                if (r[0].equals(country) && r[1].equals(number)) hit = r;
            send(ex, 200, env + "<ns2:checkVatResponse xmlns:ns2=\"" + NS + "\"><ns2:countryCode>" + country + "</ns2:countryCode><ns2:vatNumber>"
                    + esc(number) + "</ns2:vatNumber><ns2:requestDate>" + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-ddxxx"))
                    + "</ns2:requestDate><ns2:valid>" + (hit != null) + "</ns2:valid><ns2:name>" + (hit != null ? esc(hit[2]) : "---")
                    + "</ns2:name><ns2:address>" + (hit != null ? esc(hit[3]) : "---") + "</ns2:address></ns2:checkVatResponse>" + end);
        } catch (Exception e) {
            // The stub sends every failure as INVALID_INPUT or an exception message with faultcode
            // env:Server, so it never imitates the real service's other fault strings.
            send(ex, 500, env + "<env:Fault><faultcode>env:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></env:Fault>" + end);
        }
    }

    static String arg(Document d, String localName) {
        Node n = d.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
