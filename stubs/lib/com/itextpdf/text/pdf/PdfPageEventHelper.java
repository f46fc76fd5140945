// Stand-in of iText 5's PdfPageEventHelper over OpenPDF's page events: passes the end of a page on with this package's writer and document.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

public class PdfPageEventHelper extends com.lowagie.text.pdf.PdfPageEventHelper {
    @Override
    public void onEndPage(com.lowagie.text.pdf.PdfWriter writer, com.lowagie.text.Document document) {
        onEndPage((PdfWriter) writer, ((PdfWriter) writer).document);
    }

    public void onEndPage(PdfWriter writer, Document document) {
    }
}
