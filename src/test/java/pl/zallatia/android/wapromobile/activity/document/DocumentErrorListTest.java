/*
 * Opens invoice FV/1/06/2025 from the "Handel" list, opens its error list from the menu, then
 * opens one error's card. waitFor lets the invoice and the price error appear before they are
 * tapped or checked.
 */
package pl.zallatia.android.wapromobile.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;

/** The errors the server found on an invoice, listed from its editor, each with its card. */
@RunWith(RobolectricTestRunner.class)
public class DocumentErrorListTest {

    @Test
    public void invoiceErrorsAreListedAndOpenTheirCard() {
        Activity invoices = UserSteps.tap(UserSteps.dashboard(), "Handel");
        DocumentSteps.waitFor(invoices, "FV/1/06/2025");
        Activity errors = UserSteps.menu(UserSteps.tap(invoices, "FV/1/06/2025"), "Błędy dokumentu");
        assertEquals(DocumentErrorListActivity.class, errors.getClass());
        assertNotNull(DocumentSteps.waitFor(errors, "Błąd: Cena poniżej ceny zakupu"));

        // Tapping a product in the error list opens its detail card, which shows the error's title
        // and its longer text.
        Activity card = UserSteps.tap(errors, "Czekolada mleczna 100 g");
        assertEquals(DocumentErrorDetailActivity.class, card.getClass());
        assertNotNull(UserSteps.find(card, "Brak towaru"));
        assertNotNull(UserSteps.find(card, "W magazynie centrali brakuje towaru do wydania."));
    }
}
