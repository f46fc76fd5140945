// Stand-in of iText 5's PdfPCell, handing on to OpenPDF's PdfPCell.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {
    public PdfPCell() {
    }

    public PdfPCell(com.lowagie.text.Phrase phrase) {
        super(phrase);
    }

    public PdfPCell(Image image) {
        super(image.image);
    }

    public PdfPCell(Image image, boolean fit) {
        super(image.image, fit);
    }

    public PdfPCell(com.lowagie.text.pdf.PdfPTable table) {
        super(table);
    }
}
