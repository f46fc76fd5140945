/*
 * Runs the payment screens as a user would. The invoice's context menu opens the editor with its
 * worth filled in, and saved payments are checked on the payment list reached from the financial
 * documents tile. There are three cases: a cash payment saved, a card payment declined yet listed,
 * and empty or zero amounts refused.
 */
package pl.zallatia.android.wapromobile.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ZallaTia.Controls.TextBox.NumericTextBox;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.document.DocumentSteps;

/** Payments of an invoice, recorded from the invoice list and shown in the payment list (the demo has one paid already). */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** "Handel", hold the invoice, "Zapłać": the payment editor with the invoice's gross worth. */
    private static Activity payInvoice(Activity dashboard) {
        Activity invoices = UserSteps.tap(dashboard, "Handel");
        // The long tap looks up the row by its text, so the list must show it first.
        DocumentSteps.waitFor(invoices, "FV/1/06/2025");
        DocumentSteps.longTap(invoices, "FV/1/06/2025");
        DocumentSteps.tapInDialog("Zapłać");
        Activity payment = UserSteps.open(UserSteps.nextStarted(invoices));
        assertEquals(PaymentEditActivity.class, payment.getClass());
        // The first NumericTextBox is the amount, and the editor fills it in with a decimal dot.
        assertEquals("33.35", UserSteps.views(payment, NumericTextBox.class).get(0).getText().toString());
        return payment;
    }

    private static Activity payments(Activity dashboard) {
        Activity payments = UserSteps.menu(UserSteps.tap(dashboard, "Dokumenty finansowe"), "Pokaż płatności");
        assertEquals(PaymentListActivity.class, payments.getClass());
        return payments;
    }

    @Test
    public void cashPaymentOfAnInvoiceIsListed() {
        Activity dashboard = UserSteps.dashboard();
        Activity payment = payInvoice(dashboard);
        UserSteps.views(payment, NumericTextBox.class).get(0).setText("12.5");
        UserSteps.tap(payment, "Zapisz");
        assertTrue(payment.isFinishing());
        // Typed as 12.5 and listed as 12,50, because the list shows a decimal comma and two
        // decimals.
        DocumentSteps.waitFor(payments(dashboard), "12,50");
    }

    @Test
    public void cardPaymentDeclinedByThePaymentAppIsListedAsFailed() {
        Activity dashboard = UserSteps.dashboard();
        Activity payment = payInvoice(dashboard);
        DocumentSteps.combo(payment, "Sposób zapłaty").performClick();
        DocumentSteps.tapInDialog("Karta płatnicza");
        UserSteps.tap(payment, "Zapisz");
        // The editor stays open when the payment app declines, yet the payment is still stored and
        // listed.
        assertFalse(payment.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(płatność odrzucona: brak aplikacji płatniczej RenbeZa)"));
        TextView number = (TextView) DocumentSteps.waitFor(payments(dashboard), "FV/1/06/2025");
        // The span on the first character of the number marks the failed payment in red.
        assertEquals(Color.RED, ((Spanned) number.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void paymentOfNothingIsRefused() {
        Activity payment = UserSteps.menu(payments(UserSteps.dashboard()), "Dodaj");
        UserSteps.tap(payment, "Zapisz");
        // An empty amount fails the form's own check before anything is saved.
        assertTrue(UserSteps.find(payment, "Formularz zawiera błędy.").isShown());
        UserSteps.views(payment, NumericTextBox.class).get(0).setText("0");
        UserSteps.tap(payment, "Zapisz");
        assertFalse(payment.isFinishing());
        // Zero passes the form check but is refused by a dialog, so the editor stays open.
        assertTrue(DocumentSteps.inDialog(TextView.class, "Kwota płatności musi być większa od zera.").isShown());
    }
}
