// Stand-in of iText 5's Document, handing on to OpenPDF's Document; failures come out as this package's DocumentException.
package com.itextpdf.text;

public class Document extends com.lowagie.text.Document {
    public Document() {
    }

    public Document(com.lowagie.text.Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }

    @Override
    public boolean add(com.lowagie.text.Element element) throws DocumentException {
        try {
            return super.add(element);
        } catch (com.lowagie.text.DocumentException e) {
            throw DocumentException.of(e);
        }
    }
}
