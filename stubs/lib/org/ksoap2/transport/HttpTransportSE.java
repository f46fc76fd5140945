// Stand-in of ksoap2's HttpTransportSE: posts the envelope as SOAP over HTTP(S) and parses the answer into it.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
    protected final String url;
    protected final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    /**
     * Returns nothing in this stub, unlike ksoap2's HttpTransportSE, whose call with a header list
     * returns the HTTP headers of the answer as a list of HeaderProperty.
     */
    public void call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        XmlSerializer w = new KXmlSerializer();
        w.setOutput(body, "UTF-8");
        envelope.write(w);
        w.flush();

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            if (envelope.version == SoapEnvelope.VER12) {
                c.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
            } else {
                c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                c.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
            }
            if (headers != null)
                for (Object o : headers) {
                    HeaderProperty h = (HeaderProperty) o;
                    if (h != null && h.getValue() != null) c.setRequestProperty(h.getKey(), h.getValue());
                }
            c.setFixedLengthStreamingMode(body.size());
            try (OutputStream os = c.getOutputStream()) {
                body.writeTo(os);
            }
            int code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) throw new IOException("HTTP " + code);
            parseResponse(envelope, getUnZippedInputStream(is));
        } finally {
            c.disconnect();
        }
    }

    /** Hook for reading the raw answer; no compression is asked for, so the stream is passed on as is. */
    protected InputStream getUnZippedInputStream(InputStream inputStream) throws IOException {
        return inputStream;
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(is, null);
        envelope.parse(p);
        is.close();
    }
}
