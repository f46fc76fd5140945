// Stand-in of iText 5's PdfCopy, handing on to OpenPDF's PdfCopy (joins pages of existing PDFs).
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;

public class PdfCopy extends com.lowagie.text.pdf.PdfCopy {
    public PdfCopy(Document document, OutputStream os) {
        super(document, os);
    }
}
