// Stand-in of iText 5's PdfStamper, handing on to OpenPDF's PdfStamper (adds content over the pages of an existing PDF).
package com.itextpdf.text.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfStamper extends com.lowagie.text.pdf.PdfStamper {
    public PdfStamper(PdfReader reader, OutputStream os) throws IOException {
        super(reader, os);
    }
}
