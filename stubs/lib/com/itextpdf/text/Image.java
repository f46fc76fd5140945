// Stand-in of iText 5's Image, holding an OpenPDF Image built from image file bytes.
package com.itextpdf.text;

import java.io.IOException;

public class Image {
    public final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] imageBytes) throws BadElementException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(imageBytes));
        } catch (com.lowagie.text.BadElementException e) {
            throw new BadElementException(e);
        }
    }

    public void scaleAbsolute(float width, float height) {
        image.scaleAbsolute(width, height);
    }
}
