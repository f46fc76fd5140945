package pl.zallatia.android.wapromobile.activity.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;
import stubs.servers.GusServer;
import stubs.servers.ViesServer;

/** The company registries a user asks from the customer screens, answered by the stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRegistriesTest {
    private AutoCloseable _gus, _vies;

    @Before
    public void pointAtStandIns() throws Exception {
        int gus = freePort(), vies = freePort();
        _gus = GusServer.start(gus);
        _vies = ViesServer.start(vies);
        AppConfigurationPref pref = new AppConfigurationPref(RuntimeEnvironment.getApplication());
        pref.setValue("gus_url", "http://127.0.0.1:" + gus + "/wsBIR/UslugaBIRzewnPubl.svc");
        pref.setValue("vies_url", "http://127.0.0.1:" + vies + "/taxation_customs/vies/services/checkVatService");
        pref.Save();
    }

    @After
    public void stop() throws Exception {
        _gus.close();
        _vies.close();
    }

    @Test
    public void gusLookupByNipFillsTheNewCustomer() throws Exception {
        Activity edit = gusLookup("5260001246");
        assertEquals("012345675", after(edit, "REGON", EditText.class).getText().toString());
        assertEquals("HURTOWNIA PRZYKŁADOWA SPÓŁKA Z OGRANICZONĄ ODPOWIEDZIALNOŚCIĄ", after(edit, "Pełna nazwa *", EditText.class).getText().toString());
        assertTrue(((CompoundButton) UserSteps.find(edit, "Pobierz dane z GUS")).isChecked());
    }

    /** The registry keeps two units under this NIP, one closed in 2019: the open one fills the customer. */
    @Test
    public void gusLookupLeavesClosedUnitsOut() throws Exception {
        assertEquals("220004565", after(gusLookup("9510002221"), "REGON", EditText.class).getText().toString());
    }

    /** A new customer (Kontrahenci, menu "Dodaj") with the NIP typed and "Pobierz dane z GUS" ticked, once the REGON is filled. */
    private static Activity gusLookup(String nip) throws Exception {
        Activity edit = UserSteps.menu(UserSteps.tap(UserSteps.dashboard(), "Kontrahenci"), "Dodaj");
        after(edit, "NIP", EditText.class).setText(nip);
        UserSteps.find(edit, "Pobierz dane z GUS").performClick();
        assertTrue(UserSteps.waitUntil(() -> after(edit, "REGON", EditText.class).getText().length() > 0));
        return edit;
    }

    @Test
    public void viesCheckTellsValidFromInvalidNumbers() throws Exception {
        Activity customers = UserSteps.tap(UserSteps.dashboard(), "Kontrahenci");
        assertEquals("Aktywny", checkInVies(UserSteps.tap(customers, "Sklep Pod Lipą")));
        UserSteps.beforeSameWindow();
        assertEquals("Nieaktywny", checkInVies(UserSteps.tap(customers, "Hurtownia Zefir")));
    }

    /** The demo's NIPs are stored as the app's NIP setter stores them (digits only), so a demo customer is saved without the NIP question. */
    @Test
    public void demoCustomerIsEditedWithoutTheNipQuestion() throws Exception {
        Activity card = UserSteps.tap(UserSteps.tap(UserSteps.dashboard(), "Kontrahenci"), "Sklep Pod Lipą");
        Activity edit = UserSteps.menu(card, "Edytuj kontrahenta");
        Activity summary = null;
        for (int i = 0; i < 5 && summary == null; i++)
            summary = UserSteps.tap(edit, "Dalej");
        UserSteps.press(summary, "Zapisz");
        UserSteps.back(edit, summary);
        UserSteps.back(card, edit);
    }

    /** On the card's "Dane dodatkowe" tab the user taps "Sprawdź w VIES": the VIES status the card then shows, with the date of the answer. */
    private static String checkInVies(Activity card) {
        UserSteps.press(card, "Dane dodatkowe");
        UserSteps.press(card, "Sprawdź w VIES");
        assertTrue(after(card, "Data zapytania", TextView.class).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
        return after(card, "Status VIES", TextView.class).getText().toString();
    }

    /** The first shown view of the type after the label. */
    private static <T extends TextView> T after(Activity activity, String label, Class<T> type) {
        boolean found = false;
        for (View view : UserSteps.views(activity, View.class)) {
            if (found && type.isInstance(view) && view.isShown())
                return type.cast(view);
            found |= view.isShown() && view instanceof TextView && label.contentEquals(((TextView) view).getText());
        }
        throw new AssertionError("nothing after \"" + label + "\"");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
