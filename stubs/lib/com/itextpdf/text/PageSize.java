// Stand-in of iText 5's PageSize, handing on to OpenPDF's page sizes.
package com.itextpdf.text;

public class PageSize {
    public static final com.lowagie.text.Rectangle A4 = com.lowagie.text.PageSize.A4;
}
