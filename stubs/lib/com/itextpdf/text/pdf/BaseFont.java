// Stand-in of iText 5's BaseFont: the font encoding names, as OpenPDF's BaseFont has them.
package com.itextpdf.text.pdf;

public class BaseFont {
    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
}
