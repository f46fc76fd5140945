package pl.zallatia.android.wapromobile.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ZallaTia.Controls.TextBox.TextBox;
import pl.zallatia.android.opt.domain.model.DocumentDetailModel;
import pl.zallatia.android.wapromobile.UserSteps;

/** J6: a customer order made in the wizard (its steps forward and back) and found in the order list; a stored order's card; lines added from the sales history. */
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
}
