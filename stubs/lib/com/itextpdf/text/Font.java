// Stand-in of iText 5's Font, handing on to OpenPDF's Font (style constants NORMAL, BOLD...).
package com.itextpdf.text;

public class Font extends com.lowagie.text.Font {
    Font(com.lowagie.text.Font font) {
        super(font);
    }
}
