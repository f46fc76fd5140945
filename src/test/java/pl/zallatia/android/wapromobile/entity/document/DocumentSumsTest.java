/*
 * Builds an order and an invoice in code, adds lines by product id and typed quantity, runs
 * calculateValue and compares line, per-rate and document sums. assertMoney compares BigDecimals
 * with compareTo, so 21.00 and 21.0 match, and tax finds a document's row for a rate code or gives
 * null.
 */
package pl.zallatia.android.wapromobile.entity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;

/** A document sums its lines per tax rate with line and header discounts (net prices, demo price list 1). */
@RunWith(RobolectricTestRunner.class)
public class DocumentSumsTest {

    @Before
    public void signIn() {
        // Opens the dashboard before each test, so every document is built after the app has
        // started.
        UserSteps.dashboard();
    }

    private static DocumentDetail line(Document doc, int productUniqueId, String quantity) throws Exception {
        // The quantity is set as the user would type it, which is why "2,5" uses a comma.
        DocumentDetail detail = doc.createNewDocumentDetail(productUniqueId, null);
        detail.setUserQuantityText(quantity);
        return detail;
    }

    private static void assertMoney(String expected, BigDecimal actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    private static void assertTax(Document doc, String code, String net, String tax, String gross) {
        DocumentTax t = tax(doc, code);
        assertNotNull("no tax " + code, t);
        assertMoney(net, t.getWorthNet());
        assertMoney(tax, t.getWorthTax());
        assertMoney(gross, t.getWorthGross());
    }

    private static DocumentTax tax(Document doc, String code) {
        for (DocumentTax t : doc.getDocumentTaxList())
            if (code.equals(t.getTaxCode()))
                return t;
        return null;
    }

    @Test
    public void orderTakesLineAndHeaderDiscounts() throws Exception {
        DocumentOrderBL order = new DocumentOrderBL(new Date());
        assertTrue(order.createNewDocument(DocumentType.ZamowienieOdb.getValue(), 1, false, null, new ArrayList<Document>(), order));
        line(order, 1, "6");
        DocumentDetail bread = line(order, 4, "2");
        bread.setDiscount(new BigDecimal("10"));
        // A zero-quantity line adds no tax row: product 3's rate 8 is absent here, while the
        // invoice's 2.5 of it gives a rate 8 row.
        line(order, 3, "0");
        order.setDiscount(new BigDecimal("-5"));
        order.calculateValue();

        // The line discount set as 10 reads back as -10, the same sign as the header's -5.
        assertMoney("-10", bread.getDiscount());
        assertMoney("9.44", bread.getWorthNet());
        // Each rate's net is its lines' net less the header's 5 percent: for rate 5 the bread's
        // 9.44 gives 8.968, rounded to 8.97, with tax 0.45 and gross 9.42; the sums are 11.57 +
        // 8.97 = 20.54 net and 14.23 + 9.42 = 23.65 gross.
        assertTax(order, "23", "11.57", "2.66", "14.23");
        assertTax(order, "5", "8.97", "0.45", "9.42");
        assertNull(tax(order, "8"));
        assertMoney("20.54", order.getWorthNet());
        assertMoney("23.65", order.getWorthGross());
    }

    @Test
    public void invoiceSumsEachTaxRateFromNetWorths() throws Exception {
        DocumentTradeBL invoice = new DocumentTradeBL(new Date());
        assertTrue(invoice.getMessage(), invoice.createNewDocument(DocumentType.Faktura.getValue(), 1, false, null, new ArrayList<Document>(), invoice));
        line(invoice, 2, "3");
        line(invoice, 3, "2,5");
        line(invoice, 4, "0");
        invoice.calculateValue();

        // Tax comes from each rate's net: 17.07 × 0.23 = 3.9261, rounded to 3.93, and 11.35 × 0.08
        // = 0.908, rounded to 0.91; the sums are 17.07 + 11.35 = 28.42 net and 21.00 + 12.26 =
        // 33.26 gross.
        assertTax(invoice, "23", "17.07", "3.93", "21.00");
        assertTax(invoice, "8", "11.35", "0.91", "12.26");
        assertNull(tax(invoice, "5"));
        assertMoney("28.42", invoice.getWorthNet());
        assertMoney("33.26", invoice.getWorthGross());
    }

    @Test
    public void transferReceiptGetsWarehouseLines() throws Exception {
        // A line made for an MP document is a DocumentWarehouseDetail.
        assertTrue(new DocumentDetailFactory().createDocumentDetail(DocumentType.MP.getValue(), 1, null) instanceof DocumentWarehouseDetail);
    }
}
