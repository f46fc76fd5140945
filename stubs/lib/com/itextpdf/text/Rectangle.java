// Stand-in of iText 5's Rectangle, handing on to OpenPDF's Rectangle (its border constants).
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {
    public Rectangle(float width, float height) {
        super(width, height);
    }
}
