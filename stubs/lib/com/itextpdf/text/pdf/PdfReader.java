// Stand-in of iText 5's PdfReader, handing on to OpenPDF's PdfReader.
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader extends com.lowagie.text.pdf.PdfReader {
    public PdfReader(String filename) throws IOException {
        super(filename);
    }

    public PdfReader(byte[] pdf) throws IOException {
        super(pdf);
    }
}
