/*
 * Both tests rename customer 1 with direct SQL, tap a restore entry on the settings' Aplikacja
 * tab, and check that the restore opens LoginActivity and brings the old name back. The first
 * saves a database copy before the rename, so the restore from that copy must undo a later change.
 * The second restores the demo data with no copy saved. applicationSettings opens the settings
 * from the dashboard and switches to that tab.
 */
package pl.zallatia.android.wapromobile.activity.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** Settings, "Aplikacja" tab: the database copy and the demo data bring the data back (a customer renamed since is named as before). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRestoreTest {
    /**
     * Only CustomerId 1 changes, and Name reads the same row back, so the expected name after
     * either restore is the demo data's.
     */
    private static final String Rename = "UPDATE dbo_Customer SET Name = 'Zmieniony' WHERE CustomerId = 1";
    private static final String Name = "SELECT Name FROM dbo_Customer WHERE CustomerId = 1";

    @Test
    public void restoreFromTheCopyUndoesALaterChange() throws Exception {
        Activity settings = applicationSettings();
        // The copy is saved before the rename, so the copy still holds the demo name.
        UserSteps.press(settings, "Zapisz kopię bazy danych");
        DatabaseQueryHelper.ExecuteUpdate(Rename);
        // The restore returns the login screen as the new window, so the user must sign in again
        // afterwards.
        assertEquals(LoginActivity.class, UserSteps.tap(settings, "Przywróć bazę danych z kopii").getClass());
        assertEquals(settings.getString(R.string.DbRevertOverwritten), ShadowToast.getTextOfLatestToast());
        assertEquals("Sklep Pod Lipą", DatabaseQueryHelper.ExecuteScalar(Name));
    }

    @Test
    public void demoDataRestored() throws Exception {
        Activity settings = applicationSettings();
        DatabaseQueryHelper.ExecuteUpdate(Rename);
        assertEquals(LoginActivity.class, UserSteps.tap(settings, "Przywróć dane demonstracyjne").getClass());
        assertEquals("Sklep Pod Lipą", DatabaseQueryHelper.ExecuteScalar(Name));
    }

    private static Activity applicationSettings() {
        Activity dashboard = UserSteps.dashboard();
        Activity settings = UserSteps.tap(dashboard, dashboard.getString(R.string.AppSettings));
        UserSteps.press(settings, "Aplikacja");
        return settings;
    }
}
