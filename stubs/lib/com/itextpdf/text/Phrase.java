// Stand-in of iText 5's Phrase, handing on to OpenPDF's Phrase.
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {
    public Phrase(String text) {
        super(text);
    }

    public Phrase(String text, com.lowagie.text.Font font) {
        super(text, font);
    }
}
