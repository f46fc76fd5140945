// Stand-in of iText 5's BadElementException, handing on to OpenPDF: an element (here an image) that cannot be built.
package com.itextpdf.text;

public class BadElementException extends DocumentException {
    public BadElementException(Exception cause) {
        super(cause);
    }
}
