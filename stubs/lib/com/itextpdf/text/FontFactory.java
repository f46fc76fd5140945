// Stand-in of iText 5's FontFactory, handing on to OpenPDF's FontFactory (font files registered under an alias).
package com.itextpdf.text;

public class FontFactory {
    public static void register(String path, String alias) {
        com.lowagie.text.FontFactory.register(path, alias);
    }

    public static Font getFont(String fontName, String encoding, boolean embedded, float size, int style) {
        return new Font(com.lowagie.text.FontFactory.getFont(fontName, encoding, embedded, size, style));
    }
}
