/*
 * Drives the stock-transfer wizard in Robolectric, picking the source and target warehouses,
 * adding one line, then tapping "Dalej" until the summary card is started. On the way it reads the
 * MW number from the header step. It saves on the card, hands the card's result back to the
 * wizard, and checks that the list shows that number.
 */
package pl.zallatia.android.wapromobile.activity.document;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Controls.TextBox.TextBox;
import pl.zallatia.android.wapromobile.UserSteps;

/** A stock transfer (MW) made in "Magazyn": its summary card shows the new document's status, and once saved it is listed. */
@RunWith(RobolectricTestRunner.class)
public class WarehouseDocumentTest {

    @Test
    public void stockTransferShowsItsStatusAndIsListed() throws Exception {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Magazyn");
        Activity wizard = UserSteps.tap(UserSteps.menu(list, "Dodaj"), "Wydanie międzymagazynowe (MW)");
        DocumentSteps.combo(wizard, "Magazyn źródłowy").performClick();
        DocumentSteps.tapInDialog("Magazyn główny");
        DocumentSteps.combo(wizard, "Magazyn docelowy").performClick();
        DocumentSteps.tapInDialog("Magazyn samochodowy");
        UserSteps.find(wizard, "Dalej").performClick();
        ShadowLooper.idleMainLooper();
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "2"); // no bundle: the summary follows the lines
        // Empties the application's queue of started activities, so the loop below stops only on a
        // screen started by its own "Dalej" taps.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ShadowLooper.idleMainLooper();
        String number = null;
        // Each pass keeps the first shown header box whose text starts with "MW/", then steps on,
        // until the wizard or the application has queued a started screen.
        while (shadowOf(wizard).peekNextStartedActivity() == null && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            for (TextBox box : UserSteps.views(wizard, TextBox.class))
                if (box.isShown() && number == null && box.getText().toString().startsWith("MW/"))
                    number = box.getText().toString();
            UserSteps.find(wizard, "Dalej").performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent cardIntent = UserSteps.nextStarted(wizard);
        Activity card = UserSteps.open(cardIntent);
        DocumentSteps.waitFor(card, "Nowy");
        UserSteps.tap(card, "Zapisz");
        DocumentSteps.back(wizard, cardIntent, card);
        UserSteps.back(list, wizard);
        // The number read on the header step must appear in the list after saving.
        DocumentSteps.waitFor(list, number);
    }
}
