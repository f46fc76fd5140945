/*
 * Looks up a company record by tax number through a SOAP web service. It runs a three-call session
 * of login, search and logout on background threads. checkByNIP checks the network, builds a SOAP
 * 1.2 envelope and sends the first request. Each response goes to proceed, which advances
 * _methodName and sends the next request on a fresh thread. _sid, _envelope, _actualResponse and
 * _methodName are shared across these steps. Search fields are cut out of the result text by
 * string splitting and exposed through getters, and the logout step copies the regon into the
 * customer.
 */
package pl.zallatia.android.opt.domain.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.zallatia.android.wapromobile.entity.customer.Customer;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;

public class GUSClient {
    /**
     * NS qualifies the request elements and their properties, DAT qualifies the search parameter
     * fields, and WSA qualifies the To and Action addressing headers.
     */
    private final String NS = "http://CIS/BIR/PUBL/2014/07";
    private final String WSA = "http://www.w3.org/2005/08/addressing";
    private final String DAT = "http://CIS/BIR/PUBL/2014/07/DataContract";
    private final String NSG = "http://CIS/BIR/2014/07";
    /**
     * Read once from app preferences in the constructor; it is both the transport target and the
     * text of the To header.
     */
    private final String EndpointURL;
    private final String ProductionClientKey = "YOUR_GUS_CLIENT_KEY";
    /**
     * The current method name is appended to this prefix to form the Action header of each call.
     */
    private final String ActionURL = "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/";

    /**
     * _sid is empty before login, is set from the login result, is sent as the "sid" HTTP header
     * on every call and is nulled after logout; _nip is the search key.
     */
    private String _sid = "", _nip;
    private SoapObject _actualResponse;
    private SoapSerializationEnvelope _envelope;
    private Context _ctx;
    private Customer _customer;
    /**
     * These are written on worker threads and read through getters possibly from another thread;
     * volatile makes each write visible there. _methodName is the current state of the call chain.
     */
    private volatile String _methodName, _regon, _statusNip, _nazwa, _wojewodztwo, _powiat, _gmina,
            _miejscowosc, _kodPocztowy, _ulica, _nrNieruchomosci, _nrLokalu,
            _typ, _silosID, _dataZakonczeniaDzialalnosci, _miejscowoscPoczty;

    public GUSClient(Context context, Customer customer) {
        _ctx = context;
        EndpointURL = new AppConfigurationPref(context).getGusUrl();
        _customer = customer;
    }

    /**
     * True means only that the chain was started; the results arrive later and asynchronously, so
     * getters can return null until the search step has run.
     */
    public boolean checkByNIP(String supplierNIP) throws Exception {
        if (supplierNIP == null) {
            return false;
        }

        // Must be stored before start, because prepareSoap reads _nip when it builds the search
        // request.
        _nip = supplierNIP;
        if (checkIConnection()) { //TODO do sprawdzenia czy wgl pobiera dane przy braku połączenia
            setupEnvelope();
            start();
            return true;
        } else {
            return false;
        }
    }

    private void setupEnvelope() {
        // One envelope serves all three calls of a lookup; each step replaces its headers and
        // body.
        _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        _envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        _envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
        _methodName = "Zaloguj";
    }

    private boolean checkIConnection() {
        boolean result = false;
        // The offline branch shows a Toast, so this is expected to run on a thread with a Looper,
        // such as the main thread.
        ConnectivityManager connectivityManager = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        boolean isOnline = activeNetworkInfo != null && connectivityManager.getActiveNetworkInfo().isConnected();

        if (!isOnline)
            Toast.makeText(_ctx, "Brak połączenia z siecią", Toast.LENGTH_LONG).show();
        else
            result = true;

        return result;
    }

    /**
     * Each call runs on a new thread, and proceed then runs on that same worker thread. An
     * exception is printed and swallowed, which stops the chain with _methodName unchanged.
     */
    private void doTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List headerList = new ArrayList();
                headerList.add(new HeaderProperty("sid", _sid));

                // parseResponse is overridden so that text around the SOAP envelope is removed
                // before parsing; namespace processing is on so the envelope parser can match
                // qualified names.
                HttpTransportSE httpTransport = new HttpTransportSE(EndpointURL) {
                    @Override
                    protected void parseResponse(SoapEnvelope soapEnvelope, InputStream inputStream) throws XmlPullParserException, IOException {
                        XmlPullParser xpp = new KXmlParser();
                        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                        inputStream = cropResponse(inputStream);
                        xpp.setInput(inputStream, null);
                        soapEnvelope.parse(xpp);
                        // This closes the cropped copy; cropResponse has already read the original
                        // stream to its end.
                        inputStream.close();
                    }
                };

                try {
                    // The SOAPAction argument is left empty because the action travels in the WSA
                    // Action header.
                    httpTransport.call("", _envelope, headerList);
                    _actualResponse = (SoapObject) _envelope.bodyIn;
                    proceed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    private void start() throws Exception {
        prepareSoap();
        doTask();
    }

    /**
     * The header is rebuilt for every call because the Action value depends on the current
     * _methodName.
     */
    private void prepareHeader() {
        List headers = new ArrayList();

        Element newTo = new Element().createElement(WSA, "To");
        newTo.addChild(Node.TEXT, EndpointURL);
        headers.add(newTo);

        Element newAction = new Element().createElement(WSA, "Action");
        newAction.addChild(Node.TEXT, ActionURL + _methodName);
        headers.add(newAction);

        _envelope.headerOut = new Element[headers.size()];
        headers.toArray(_envelope.headerOut);
    }

    /**
     * The header is built first, then a body matching _methodName; "Done" matches no case, but
     * proceed never builds a request in that state.
     */
    private void prepareSoap() throws Exception {
        prepareHeader();

        SoapObject request = new SoapObject(NS, _methodName);
        switch (_methodName) {
            case "Zaloguj":
                request.addProperty(NS, "pKluczUzytkownika", ProductionClientKey);
                break;
            case "DaneSzukajPodmioty":
                // The search nests Nip inside a parameters object in the DAT namespace.
                SoapObject parameters = new SoapObject(NS, "pParametryWyszukiwania");
                parameters.addProperty(DAT, "Nip", _nip);
                request.addSoapObject(parameters);
                break;
            case "Wyloguj":
                request.addProperty(NS, "pIdentyfikatorSesji", _sid);
                // loadValues has already filled _regon during the search step, so the customer
                // gets it here, on the worker thread.
                _customer.setRegon(_regon);
                break;
        }
        _envelope.setOutputSoapObject(request);
    }

    // Steps through the session: Zaloguj -> DaneSzukajPodmioty -> Wyloguj -> Done
    private void proceed() throws Exception {
        switch (_methodName) {
            case "Zaloguj":
                // With no result, the session was refused and the chain ends.
                if (_actualResponse.getPropertyAsString("ZalogujResult") != null) {
                    _sid = _actualResponse.getPropertyAsString("ZalogujResult");
                    _methodName = "DaneSzukajPodmioty";
                } else {
                    _methodName = "Done";
                }
                break;
            case "DaneSzukajPodmioty":
                if(!isOnlyOneSection()){
                    cropDataToSingleSection();
                }
                loadValues();
                _methodName = "Wyloguj";
                break;
            case "Wyloguj":
                _sid = null;
                _envelope = null;
                _methodName = "Done";
                break;
        }
        // "Done" ends the chain; otherwise the next request is built and sent, so one lookup makes
        // at most three calls.
        if (!Objects.equals(_methodName, "Done")) {
            prepareSoap();
            doTask();
        }
    }

    /**
     * Splitting on "<dane>" gives two pieces for one record: for "<root><dane>x</dane></root>" the
     * pieces are "<root>" and "x</dane></root>". More than two pieces means several records.
     */
    public boolean isOnlyOneSection(){
        String[] sections = _actualResponse.getPropertyAsString("DaneSzukajPodmiotyResult").split("<dane>");
        if(sections.length > 2){
            return false;
        }
        return true;
    }

    private  void cropDataToSingleSection(){
        // Dropping the root tags and splitting on the closing tag leaves one piece per record.
        String[] sections = _actualResponse.getPropertyAsString("DaneSzukajPodmiotyResult").replace("<root>", "").replace("</root>", "").split("</dane>");
        chooseDataRow(sections);

    }

    private String chooseDataRow(String[] dane){
        return "";
    }

    private boolean checkNipStatus(){
        if(Objects.equals(_statusNip, "")){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Each findValue call searches the whole result text again.
     */
    private void loadValues() {
        _regon = findValue("Regon");
        _statusNip = findValue("StatusNip");
        _nazwa = findValue("Nazwa");
        _wojewodztwo = findValue("Wojewodztwo");
        _powiat = findValue("Powiat");
        _gmina = findValue("Gmina");
        _miejscowosc = findValue("Miejscowosc");
        _kodPocztowy = findValue("KodPocztowy");
        _ulica = findValue("Ulica");
        _nrNieruchomosci = findValue("NrNieruchomosci");
        _nrLokalu = findValue("NrLokalu");
        _typ = findValue("Typ");
        _silosID = findValue("SilosID");
        _dataZakonczeniaDzialalnosci = findValue("DataZakonczeniaDzialalnosci");
        _miejscowoscPoczty = findValue("MiejscowoscPoczty");
    }

    /**
     * Uses plain string search, not XML parsing. A self-closing tag or an absent name gives "".
     * Otherwise it returns the text between the first opening tag and the next closing tag: for
     * "<Regon>123</Regon>", splitting on "<Regon>" and then on "</Regon>" gives "123".
     */
    private String findValue(String property) {
        String response = _actualResponse.getPropertyAsString("DaneSzukajPodmiotyResult");
        String result = "";
        if (response != null) {
            if (response.contains("<" + property + " />")) {
                return result;
            }

            if (!response.contains(property)) {
                return result;
            }

            String[] splitted = response.split("<" + property + ">");
            result = splitted[1].split("</" + property + ">")[0];
        }
        return result;
    }

    // Keeps only the <s:Envelope>...</s:Envelope> part of the raw response
    private InputStream cropResponse(InputStream inputStream) {
        // The "\\A" delimiter makes the whole stream a single token, and an empty stream gives "".
        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        // The text after the first opening tag gets its prefix back, then is cut at the first
        // closing tag, which is re-added. "junk<s:Envelope a>b</s:Envelope>tail" becomes
        // "<s:Envelope a>b</s:Envelope>".
        result = "<s:Envelope" + result.split("<s:Envelope")[1];
        result = result.split("</s:Envelope")[0] + "</s:Envelope>";
        // The parser gets a null encoding, so it detects the encoding from these UTF-8 bytes.
        inputStream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
        return inputStream;
    }

    public String getRegon() {
        return _regon;
    }

    public String getStatusNip() {
        return _statusNip;
    }

    public String getNazwa() {
        return _nazwa;
    }

    public String getWojewodztwo() {
        return _wojewodztwo;
    }

    public String getPowiat() {
        return _powiat;
    }

    public String getGmina() {
        return _gmina;
    }

    public String getMiejscowosc() {
        return _miejscowosc;
    }

    public String get_kodPocztowy() {
        return _kodPocztowy;
    }

    /**
     * Every occurrence of "ul. " is removed, not only a leading one: "ul. Polna" becomes "Polna".
     */
    public String getUlica() {
        return _ulica.replace("ul. ", "");
    }

    public String getNrNieruchomosci() {
        return _nrNieruchomosci;
    }

    public String getNrLokalu() {
        return _nrLokalu;
    }

    public String getTyp() {
        return _typ;
    }

    public String getSilosID() {
        return _silosID;
    }

    public String getDataZakonczeniaDzialalnosci() {
        return _dataZakonczeniaDzialalnosci;
    }

    public String getMiejscowoscPoczty() {
        return _miejscowoscPoczty;
    }
}
