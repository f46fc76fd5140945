/*
 * Opens the activation-code order screen from the intent the application builds for its window
 * type, because no tile leads to it. The test fills the first page, clicks Dalej twice, fills the
 * last page and saves. It then checks the order file decoded as windows-1250 and the seller
 * preferences. type finds each edit box by the shown label above it.
 */
package pl.zallatia.android.wapromobile.activity.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.activity.WindowType;
import pl.zallatia.android.wapromobile.utils.preferences.SelerPref;

/** The activation-code order: no menu opens it, so it is opened by its window type; saved, it writes its order file. */
@RunWith(RobolectricTestRunner.class)
public class CompanyEditTest {

    @Test
    public void orderIsSavedInWindows1250() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        Activity edit = UserSteps.open(((WaproMobileApplication) dashboard.getApplication()).getIntent(WindowType.CompanyEditActivity, false));
        assertEquals(CompanyEditActivity.class, edit.getClass());
        // This page's "Imie *" and the last page's "Imie" are separate labels, and only the second
        // value, Ewa, must reach the file and SelerPref.
        type(edit, "Nazwisko *", "Kłos");
        type(edit, "Imie *", "Anna");
        type(edit, "Numer telefonu *", "221234567");
        type(edit, "E-mail *", "biuro@firma.pl");
        UserSteps.find(edit, "Dalej").performClick();
        UserSteps.find(edit, "Dalej").performClick();
        type(edit, "Numer lokalu", "5");
        type(edit, "Imie", "Ewa");
        UserSteps.find(edit, "Zapisz").performClick();
        assertTrue(UserSteps.waitUntil(edit::isFinishing));
        File order = new File(Configuration.getApplicationRootDirectory(Build.VERSION.SDK_INT), "wapro.update.xml");
        // Reading the bytes as windows-1250 checks the file's encoding as well, since a file in
        // another encoding would not decode the ł in Kłos to the same text.
        String xml = new String(Files.readAllBytes(order.toPath()), "windows-1250");
        assertTrue(xml.contains("<NAZWISKO>Kłos</NAZWISKO>"));
        assertTrue(xml, xml.contains("<IMIE>Ewa</IMIE>"));
        SelerPref seller = new SelerPref(edit);
        assertEquals("5", seller.getLocumNumber());
        assertEquals("Ewa", seller.getName());
    }

    /** The text box below the shown label. */
    private static void type(Activity activity, String label, String text) {
        // Views are walked in list order: a shown TextView with exactly the label sets the flag,
        // and the first EditText after it gets the text.
        boolean after = false;
        for (View view : UserSteps.views(activity, View.class))
            if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText()))
                after = true;
            else if (after && view instanceof EditText) {
                ((EditText) view).setText(text);
                return;
            }
        // Reached when the label is not shown or no edit box follows it.
        throw new AssertionError("no \"" + label + "\"");
    }
}
