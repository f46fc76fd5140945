package pl.zallatia.android.wapromobile.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.zallatia.android.wapromobile.UserSteps.count;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Common.Entity.IEntityElement;
import ZallaTia.Controls.TextBox.TextBox;
import ZallaTia.Data.SqlClient.DataBaseManager;
import ZallaTia.Data.SqlClient.IDbConnector;
import pl.zallatia.android.opt.domain.model.DocumentDetailModel;
import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroupPrice;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CustomerGroupPriceRepository;

/** A customer order made in the wizard (its steps forward and back) and found in the order list; a stored order's card; lines added from the sales history;
 *  an order edited and saved again; a fraction of a whole unit refused; documents made from another; a customer group's price per product category. */
@RunWith(RobolectricTestRunner.class)
public class OrderDocumentTest {

    @Test
    public void newOrderIsSavedAndListed() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        Activity wizard = DocumentSteps.newOrderLines(dashboard);
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "3");
        UserSteps.find(wizard, "Dalej").performClick();
        assertTrue(UserSteps.waitUntil(() -> !DocumentSteps.lines(wizard).isShown()));
        String number = null;
        for (TextBox box : UserSteps.views(wizard, TextBox.class))
            if (box.isShown() && number == null)
                number = box.getText().toString();
        assertTrue(number, number.startsWith("ZO/1/"));
        UserSteps.find(wizard, "Wstecz").performClick();
        assertTrue(DocumentSteps.lines(wizard).isShown());
        UserSteps.find(wizard, "Dalej").performClick();
        assertTrue(UserSteps.waitUntil(() -> !DocumentSteps.lines(wizard).isShown()));
        UserSteps.find(wizard, "Dalej").performClick();
        DocumentSteps.choose(wizard, "Zapisz");
        assertTrue(wizard.isFinishing());

        Activity list = UserSteps.tap(dashboard, "Zamówienia");
        assertNotNull(DocumentSteps.waitFor(list, number));
        assertNotNull(UserSteps.find(list, "Wartość netto: 13,22"));
    }

    @Test
    public void storedOrderCardShowsItsWarehouseAndPaymentForm() {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Zamówienia");
        DocumentSteps.waitFor(list, "ZO/1/06/2025");
        Activity card = UserSteps.tap(list, "ZO/1/06/2025");
        assertEquals(DocumentCardActivity.class, card.getClass());
        DocumentSteps.waitFor(card, "Magazyn główny");
        DocumentSteps.waitFor(card, "Przelew");
    }

    @Test
    public void productsFromTheSalesHistoryJoinTheOrder() {
        Activity wizard = DocumentSteps.newOrderLines(UserSteps.dashboard());
        DocumentSteps.search(wizard, "Sok");
        DocumentSteps.longTap(wizard, "Sok pomarańczowy 100% 1 l");
        Intent cardIntent = UserSteps.nextStarted(wizard);
        Activity card = UserSteps.open(cardIntent);
        Activity history = UserSteps.menu(card, "Historia dokumentów");
        assertEquals(HistoryDocumentListActivity.class, history.getClass());
        DocumentSteps.waitFor(history, "Hurtownia Zefir");
        UserSteps.tap(history, "Hurtownia Zefir");
        DocumentSteps.back(card, history.getIntent(), history);
        DocumentSteps.back(wizard, cardIntent, card);

        DocumentSteps.search(wizard, "");
        assertEquals(Arrays.asList("Woda mineralna niegazowana 1,5 l", "Chleb żytni na zakwasie 500 g", "Cukierki owocowe luzem", "Usługa transportowa",
                "Skrzynka zwrotna na butelki", "Czekolada mleczna 100 g", "Sok pomarańczowy 100% 1 l"), DocumentSteps.rows(wizard));
        for (int i = 5; i < 7; i++)
            assertEquals("1", ((DocumentDetailModel) DocumentSteps.lines(wizard).getAdapter().getItem(i)).getDocumentDetail().getUserQuantityText());
    }

    /** An order (Sklep Pod Lipą, header discount "Rabat" -10) opened again from the list, quantities changed (one a product of a new tax rate)
     *  and saved, twice: each time its tax rows follow its totals. (Sok stands for Woda, whose bundle list would open first.) */
    @Test
    public void editedOrderSavesItsTaxRowsAgain() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        IDbConnector db = DataBaseManager.getInstance(dashboard).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        Activity wizard = DocumentSteps.newOrderLines(dashboard, "Zamówienia od odbiorcy", "Sklep Pod Lipą", "Magazyn główny");
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "10");
        DocumentSteps.quantity(wizard, "Chleb", "Chleb żytni na zakwasie 500 g", "4");
        Activity options = UserSteps.tap(wizard, "N:");
        for (int i = 0; i < 10; i++)
            UserSteps.find(options, "-").performClick();
        UserSteps.find(options, "Zapisz").performClick();
        UserSteps.back(wizard, options);
        String number = save(wizard);
        UserSteps.back(dashboard, wizard);
        String taxesFollow = "select count(*) from dbo_Document d join dbo_DocumentTax t on t.DocumentId = d.DocumentId where d.Number = '" + number
                + "' and abs(d.WorthNet - (select sum(WorthNet) from dbo_DocumentTax where DocumentId = d.DocumentId)) < 0.005"
                + " and abs(d.WorthGross - (select sum(WorthGross) from dbo_DocumentTax where DocumentId = d.DocumentId)) < 0.005";
        assertTrue(UserSteps.waitUntil(() -> count(db, taxesFollow + " and d.Discount = -10 and d.WorthNet > 70") == 2));
        for (String quantity : Arrays.asList("5", "3")) {
            Activity list = UserSteps.tap(dashboard, "Zamówienia");
            DocumentSteps.waitFor(list, number);
            Activity edit = UserSteps.tap(list, number);
            UserSteps.find(edit, "Dalej").performClick();
            ShadowLooper.idleMainLooper();
            DocumentSteps.quantity(edit, "Czekolada", "Czekolada mleczna 100 g", "1"); // 8 %: a tax row the order had not
            DocumentSteps.quantity(edit, "Sok", "Sok pomarańczowy 100% 1 l", quantity);
            save(edit);
            UserSteps.back(list, edit);
            assertTrue(quantity, UserSteps.waitUntil(() -> count(db, taxesFollow + " and d.WorthNet < " + (quantity.equals("5") ? 50 : 40)) == 3));
        }
    }

    /** Half a piece of a whole-unit item is refused with a message about divisibility. */
    @Test
    public void fractionOfAWholeUnitItemIsRefused() {
        Activity wizard = DocumentSteps.newOrderLines(UserSteps.dashboard());
        DocumentSteps.quantity(wizard, "Czekolada", "Czekolada mleczna 100 g", "2,5");
        UserSteps.find(wizard, "Dalej").performClick();
        DocumentSteps.inDialog(TextView.class, "Towaru w jednostce niepodzielnej nie można podać w ilości ułamkowej. Popraw ilość pozycji pokazanych na liście.");
        assertTrue(DocumentSteps.lines(wizard).isShown());
    }

    /** A document made from another ("Utwórz ZO" from an offer, "Utwórz FV" and "Utwórz WZ" from an order) has the worths of its lines,
     *  the source's totals and its tax rows. */
    @Test
    public void documentsMadeFromAnotherHaveTheWorthsOfTheirLines() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        IDbConnector db = DataBaseManager.getInstance(dashboard).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        for (String[] made : new String[][] {{"Oferty", "Utwórz ZO"}, {"Zamówienia od odbiorcy", "Utwórz FV"}, {"Zamówienia od odbiorcy", "Utwórz WZ"}}) {
            Activity wizard = DocumentSteps.newOrderLines(dashboard, made[0]);
            DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "5");
            DocumentSteps.quantity(wizard, "Czekolada", "Czekolada mleczna 100 g", "7");
            String source = save(wizard);
            UserSteps.back(dashboard, wizard);

            String copy = madeFrom(UserSteps.tap(dashboard, "Zamówienia"), source, made[1]);
            assertTrue(made[1], UserSteps.waitUntil(() -> count(db, "select count(*) from dbo_Document d, dbo_Document o where o.Number = '" + source + "' and d.Number = '" + copy
                    + "' and d.WorthNet = o.WorthNet and d.WorthGross = o.WorthGross and d.WorthNet > 0 and (select count(*) from dbo_DocumentDetail where d.DocumentId in"
                    + " (TradeDocumentId, WarehouseDocumentId) and WorthNet > 0 and WorthGross > 0) = 2 and (select count(*) from dbo_DocumentTax s join dbo_DocumentTax c"
                    + " using (TaxCode, WorthNet, WorthTax, WorthGross) where s.DocumentId = o.DocumentId and c.DocumentId = d.DocumentId) = 2") == 1));
        }
    }

    /** Long tap on the document in the list, the menu's item, and "Zapisz" on the new document's header (no to a cash payment); gives its number. */
    private static String madeFrom(Activity list, String number, String item) throws Exception {
        DocumentSteps.waitFor(list, number);
        DocumentSteps.longTap(list, number);
        DocumentSteps.tapInDialog(item);
        Activity wizard = UserSteps.open(UserSteps.nextStarted(list));
        String made = null;
        for (TextBox box : UserSteps.views(wizard, TextBox.class))
            if (box.isShown() && made == null)
                made = box.getText().toString();
        UserSteps.find(wizard, "Zapisz").performClick();
        ShadowLooper.idleMainLooper();
        if (!wizard.isFinishing())
            DocumentSteps.tapInDialog("Nie");
        UserSteps.back(list, wizard);
        return made;
    }

    /** From the lines step (the order holds no bundle): on to the header, past it, "Zapisz" on the summary; gives the document's number. */
    private static String save(Activity wizard) throws Exception {
        UserSteps.find(wizard, "Dalej").performClick();
        assertTrue(UserSteps.waitUntil(() -> !DocumentSteps.lines(wizard).isShown())); // the bundle check runs first
        String number = null;
        for (TextBox box : UserSteps.views(wizard, TextBox.class))
            if (box.isShown() && number == null)
                number = box.getText().toString();
        UserSteps.find(wizard, "Dalej").performClick();
        DocumentSteps.choose(wizard, "Zapisz");
        assertTrue(wizard.isFinishing());
        return number;
    }

    /** The group "Hurtowi" (Hurtownia Zefir's) has a price kind and discount for two product categories: each record, found again by its own identity,
     *  is the one of its category. */
    @Test
    public void groupPriceOfEachCategoryIsFoundByItsIdentity() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        DataBaseManager.getInstance(dashboard).getDbManager(Configuration.getDatabaseName()).getDbConnector()
                .executeNonQuery("INSERT INTO dbo_CustomerGroupPrice (GroupId, CategoryId, PriceId, Discount) VALUES (2, 1, 1, -3), (2, 2, 2, -7)");
        CustomerGroupPriceRepository repository = new CustomerGroupPriceRepository(null);
        List<IEntityElement> prices = repository.getEntityList();
        assertEquals(2, prices.size());
        for (IEntityElement price : prices)
            assertEquals(((CustomerGroupPrice) price).getCategoryId(), ((CustomerGroupPrice) repository.find(price.getIdentity())).getCategoryId());
    }
}
