// Stand-in of iText 5's Paragraph, handing on to OpenPDF's Paragraph.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph implements Element {
    public Paragraph(float leading) {
        super(leading);
    }

    public Paragraph(float leading, String text, com.lowagie.text.Font font) {
        super(leading, text, font);
    }
}
