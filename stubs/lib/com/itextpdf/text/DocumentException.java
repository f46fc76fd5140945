// Stand-in of iText 5's DocumentException, handing on to OpenPDF (com.lowagie.text): an OpenPDF DocumentException raised through this stand-in.
package com.itextpdf.text;

public class DocumentException extends com.lowagie.text.DocumentException {
    public DocumentException(Exception cause) {
        super(cause);
    }

    static DocumentException of(com.lowagie.text.DocumentException e) {
        return e instanceof DocumentException ? (DocumentException) e : new DocumentException(e);
    }
}
