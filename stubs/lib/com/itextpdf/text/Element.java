// Stand-in of iText 5's Element, handing on to OpenPDF's Element (its constants: alignments).
package com.itextpdf.text;

public interface Element extends com.lowagie.text.Element {
}
