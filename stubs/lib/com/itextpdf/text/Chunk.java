// Stand-in of iText 5's Chunk, handing on to OpenPDF's Chunk.
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {
    public static final Chunk NEWLINE = new Chunk("\n");

    public Chunk(String content) {
        super(content);
    }
}
