// Stand-in of iText 5's PdfWriter, handing on to OpenPDF's PdfWriter; keeps its Document for the page events.
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;

public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {
    Document document;

    private PdfWriter(com.lowagie.text.pdf.PdfDocument pdf, OutputStream os) {
        super(pdf, os);
    }

    public static PdfWriter getInstance(Document document, OutputStream os) throws DocumentException {
        com.lowagie.text.pdf.PdfDocument pdf = new com.lowagie.text.pdf.PdfDocument();
        document.addDocListener(pdf);
        PdfWriter writer = new PdfWriter(pdf, os);
        try {
            pdf.addWriter(writer);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
        writer.document = document;
        return writer;
    }
}
