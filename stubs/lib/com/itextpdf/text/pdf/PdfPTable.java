// Stand-in of iText 5's PdfPTable, handing on to OpenPDF's PdfPTable.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Element;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable implements Element {
    public PdfPTable(int numColumns) {
        super(numColumns);
    }

    public PdfPTable(float[] relativeWidths) {
        super(relativeWidths);
    }
}
