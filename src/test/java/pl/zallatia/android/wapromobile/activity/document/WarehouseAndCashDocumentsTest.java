package pl.zallatia.android.wapromobile.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Controls.TextBox.NumericTextBox;
import ZallaTia.Replication.DBExecutor;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentBL;
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentDetailBL;

/** Warehouse documents (the demo's list, SU and RO with their lines) and cash documents (a KP, an invoice paid in cash) saved in the wizard. */
@RunWith(RobolectricTestRunner.class)
public class WarehouseAndCashDocumentsTest {

    @Test
    public void warehouseListShowsTheDemoWzAndPz() {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Magazyn");
        DocumentSteps.waitFor(list, "WZ/1/06/2025");
        DocumentSteps.waitFor(list, "PZ/1/06/2025");
    }

    /** SU lists only services and RO only packages. */
    @Test
    public void suTakesAServiceAndRoAPackage() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        Activity list = UserSteps.tap(dashboard, "Magazyn");
        for (String[] made : new String[][] {{"Sprzedaż usług (SU)", "Usługa transportowa"}, {"Rezerwacja odbiorcy (RO)", "Skrzynka zwrotna na butelki"}}) {
            Activity wizard = UserSteps.tap(UserSteps.menu(list, "Dodaj"), made[0]);
            DocumentSteps.combo(wizard, "Kontrahent").performClick();
            DocumentSteps.choose(wizard, "Sklep Pod Lipą");
            DocumentSteps.combo(wizard, "Magazyn").performClick();
            DocumentSteps.tapInDialog("Magazyn główny");
            next(wizard);
            DocumentSteps.search(wizard, "");
            assertEquals(Arrays.asList(made[1]), DocumentSteps.rows(wizard));
            DocumentSteps.quantity(wizard, "", made[1], "2");
            save(wizard, 2);
        }
    }

    /** A payment of 50 zł, the cash taken confirmed (the question names the sum and zł); the header step reads the cash limit before the summary. */
    @Test
    public void kpIsSaved() throws Exception {
        Activity wizard = UserSteps.tap(UserSteps.menu(UserSteps.tap(UserSteps.dashboard(), "Dokumenty finansowe"), "Dodaj"), "KP");
        DocumentSteps.combo(wizard, "Kontrahent").performClick();
        DocumentSteps.choose(wizard, "Hurtownia Zefir");
        next(wizard);
        Activity position = UserSteps.menu(wizard, "Nowa pozycja");
        UserSteps.views(position, NumericTextBox.class).get(0).setText("50");
        for (EditText box : UserSteps.views(position, EditText.class))
            if (!(box instanceof NumericTextBox))
                box.setText("Wpłata gotówkowa");
        UserSteps.find(position, "Zapisz").performClick();
        UserSteps.back(wizard, position);
        next(wizard);
        DocumentSteps.inDialog(TextView.class, " Czy potwierdzasz przyjęcie gotówki w kwocie 50,00 zł ?");
        DocumentSteps.tapInDialog("TAK");
        save(wizard, 1);
    }

    /** A KP's lines of 0,10 and 0,20 zł sum to exactly 0,30 zł, and a line id not on it finds no line. */
    @Test
    public void kpSumsItsLinesExactly() throws Exception {
        UserSteps.dashboard();
        FinancialDocumentBL kp = new FinancialDocumentBL(new Date());
        for (String amount : new String[] {"0.10", "0.20"}) {
            FinancialDocumentDetailBL line = new FinancialDocumentDetailBL();
            line.setAmount(new BigDecimal(amount));
            kp.addDetail(line);
        }
        assertEquals(new BigDecimal("0.30"), kp.getAmount());
        assertNull(kp.getDocumentDetail(99));
    }

    /** The demo's Sklep Pod Lipą pays in cash: the header step reads the cash limit before the summary. */
    @Test
    public void cashInvoiceIsSaved() throws Exception {
        Activity wizard = UserSteps.tap(UserSteps.menu(UserSteps.tap(UserSteps.dashboard(), "Handel"), "Dodaj"), "Faktura");
        DocumentSteps.combo(wizard, "Kontrahent").performClick();
        DocumentSteps.choose(wizard, "Sklep Pod Lipą");
        next(wizard);
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "2");
        next(wizard);
        assertTrue(UserSteps.waitUntil(() -> !DocumentSteps.lines(wizard).isShown())); // the bundle check runs first
        save(wizard, 1);
    }

    private static void next(Activity wizard) {
        UserSteps.find(wizard, "Dalej").performClick();
        ShadowLooper.idleMainLooper();
    }

    /** "Dalej" through the steps left (the last opens the summary, where the document not saved yet shows as Nowy), then "Zapisz" there; the queued writes end. */
    private static void save(Activity wizard, int steps) throws Exception {
        for (int i = 0; i < steps; i++)
            next(wizard);
        Intent intent = UserSteps.nextStarted(wizard);
        Activity card = UserSteps.open(intent);
        DocumentSteps.waitFor(card, "Nowy");
        UserSteps.tap(card, "Zapisz");
        DocumentSteps.back(wizard, intent, card);
        assertTrue(wizard.isFinishing());
        DBExecutor.getDatabaseWriteExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
    }
}
