// Stand-in of ksoap2's SoapSerializationEnvelope: writes a SoapObject as the SOAP body and reads the answer back into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Properties without their own namespace take the namespace of their parent (.NET services). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (p.nextTag() != XmlPullParser.START_TAG) return;
        SoapObject o = (SoapObject) read(p, true);
        if ("Fault".equals(o.getName())) throw new IOException("SOAP Fault: " + o);
        bodyIn = o;
    }

    /** Reads the element at its start tag: an element with child elements becomes a SoapObject, else its text. */
    private Object read(XmlPullParser p, boolean asObject) throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String ns = p.getNamespace(), name = p.getName();
                o.addProperty(ns, name, read(p, false));
            } else if (e == XmlPullParser.TEXT) text.append(p.getText());
        }
        return asObject || o.getPropertyCount() > 0 ? o : text.toString();
    }

    @Override
    protected void writeBody(XmlSerializer w) throws IOException {
        if (bodyOut instanceof SoapObject) write(w, (SoapObject) bodyOut);
    }

    private void write(XmlSerializer w, SoapObject o) throws IOException {
        w.startTag(o.getNamespace(), o.getName());
        for (Object[] p : o.properties) {
            if (p[2] instanceof SoapObject) {
                write(w, (SoapObject) p[2]);
                continue;
            }
            String ns = p[0] != null ? (String) p[0] : dotNet ? o.getNamespace() : "";
            w.startTag(ns, (String) p[1]);
            if (p[2] != null) w.text(p[2].toString());
            w.endTag(ns, (String) p[1]);
        }
        w.endTag(o.getNamespace(), o.getName());
    }
}
