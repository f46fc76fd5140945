// Stand-in of ksoap2's SoapEnvelope: writes and reads the SOAP 1.1/1.2 envelope and header; the body is left to subclasses.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public Object bodyIn, bodyOut;
    public Element[] headerOut;
    public String encodingStyle, env, enc;
    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    public String xsd = "http://www.w3.org/2001/XMLSchema";
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
        env = version == VER12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
        enc = version == VER12 ? "http://www.w3.org/2003/05/soap-encoding" : "http://schemas.xmlsoap.org/soap/encoding/";
    }

    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, null, "Envelope");
        p.nextTag();
        // Any Header in the answer is only skipped and kept nowhere in this stub, unlike ksoap2,
        // whose SoapEnvelope reads the header elements into its headerIn field.
        if ("Header".equals(p.getName())) {
            for (int depth = 1; depth > 0; ) {
                int e = p.next();
                depth += e == XmlPullParser.START_TAG ? 1 : e == XmlPullParser.END_TAG ? -1 : 0;
            }
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, null, "Body");
        parseBody(p);
    }

    public void write(XmlSerializer w) throws IOException {
        w.setPrefix("i", xsi);
        w.setPrefix("d", xsd);
        w.setPrefix("c", enc);
        w.setPrefix("v", env);
        w.startTag(env, "Envelope");
        w.startTag(env, "Header");
        if (headerOut != null)
            for (Element e : headerOut) e.write(w);
        w.endTag(env, "Header");
        w.startTag(env, "Body");
        writeBody(w);
        w.endTag(env, "Body");
        w.endTag(env, "Envelope");
    }

    /** Called on the Body start tag; sets bodyIn. */
    protected abstract void parseBody(XmlPullParser p) throws IOException, XmlPullParserException;

    protected abstract void writeBody(XmlSerializer w) throws IOException;
}
