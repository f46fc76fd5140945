/*
 * Robolectric tests that drive the main menu through UserSteps helpers, with no direct calls into
 * the screens. The first test taps every tile and fails if the window it opens, or any activity
 * started once the main looper has run, is ErrorActivity. The other two open the settings from a
 * tile. One types replication and printer values and reads them back through ReplicationPref and
 * PrinterConfiguration. The other loads an XML settings file from external storage and checks both
 * the text boxes and Configuration. The helpers tab, below and noError find views by their text
 * and check each started intent.
 */
package pl.zallatia.android.wapromobile.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ZallaTia.Controls.Tile.Tile;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.error.ErrorActivity;
import pl.zallatia.android.wapromobile.errorhandle.ErrorNotify;
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration;
import pl.zallatia.android.wapromobile.printing.PrinterProtocol;
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref;

/** The main menu: every tile opens its window, and the settings it leads to are kept. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** Bills and surveys need a customer: they have no tile here, only on a customer's card. */
    @Test
    public void eachTileOpensItsWindowWithoutError() {
        Activity dashboard = UserSteps.dashboard();
        String logout = dashboard.getString(R.string.LogoutText);
        // Each tile is known by its content description: that text is the assertion message, the
        // text compared with logout, and the label UserSteps.tap looks up.
        for (Tile tile : UserSteps.views(dashboard, Tile.class)) {
            String text = tile.getContentDescription().toString();
            // With the tile's text as the message, a failure names which of the two tiles
            // appeared.
            assertFalse(text, text.equals("Rozrachunki") || text.equals("Ankiety"));
            // The logout tile is the one tile not tapped, so every other tile is tapped from the
            // same dashboard activity.
            if (text.equals(logout))
                continue;
            Activity window = UserSteps.tap(dashboard, text);
            assertNotNull(text + " opens no window", window);
            noError(text, window.getIntent());
            // Running the posted main-looper work lets windows that start further activities after
            // opening put their intents on the started queue before the loop below reads it.
            ShadowLooper.idleMainLooper();
            // Each call takes the next queued intent until null, so every start after the tap is
            // checked and none carries over to the next tile.
            for (Intent next; (next = shadowOf(dashboard.getApplication()).getNextStartedActivity()) != null; )
                noError(text, next);
        }
    }

    /** A typed port outside 1-65535, not a number or empty is refused and a valid one saved; the fiscal printer offers protocol and model, not Wi-Fi. */
    @Test
    public void settingsSavedAreReadByReplicationPref() {
        Activity dashboard = UserSteps.dashboard();
        Activity settings = UserSteps.tap(dashboard, dashboard.getString(R.string.AppSettings));
        assertEquals(ConfigurationActivity.class, settings.getClass());
        List<EditText> boxes = UserSteps.views(settings, EditText.class); // the replication tab: server, port, user first
        boxes.get(0).setText("192.168.7.20");
        boxes.get(2).setText("handlowiec");
        // The three ports are above the upper bound (70000 > 65535), not a number, and empty; each
        // must leave the screen open and show the port error.
        for (String port : new String[] {"70000", "24x1", ""}) {
            boxes.get(1).setText(port);
            UserSteps.find(settings, settings.getString(R.string.save)).performClick();
            // While the screen is not finishing, the save was refused rather than closing the
            // settings.
            assertFalse(port, settings.isFinishing());
            ArrayList<View> shown = new ArrayList<>();
            // Searching the latest dialog's decor view by text proves the message appears in the
            // shown dialog.
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, "Nieprawidłowy port serwera replikacji.", View.FIND_VIEWS_WITH_TEXT);
            assertFalse(port, shown.isEmpty());
            // The dialog is closed before the next port is tried, so each attempt starts from the
            // plain settings screen.
            UserSteps.tapInDialog(settings.getString(R.string.TAK));
        }
        // The valid port is only checked after the final save, once the printer tab has been
        // changed too.
        boxes.get(1).setText("2451");
        tab(settings, "Drukarka");
        // A null result means no view carries that label, so the fiscal printer shows no port or
        // IP field.
        assertNull(UserSteps.find(settings, "Port drukarki fiskalnej"));
        assertNull(UserSteps.find(settings, "Adres IP drukarki fiskalnej"));
        assertEquals("Standardowy", below(settings, "Model drukarki fiskalnej").getSelectedItem());
        // The spinner position used is the protocol's value, and that same value is asserted from
        // PrinterConfiguration at the end.
        below(settings, "Protokół drukarki fiskalnej").setSelection(PrinterProtocol.THERMAL.getValue());
        UserSteps.find(settings, settings.getString(R.string.save)).performClick();
        // Finishing now shows that this save was accepted.
        assertTrue(settings.isFinishing());
        // A new ReplicationPref on the settings context reads the saved values back, not the text
        // still held in the boxes.
        ReplicationPref pref = new ReplicationPref(settings);
        assertEquals("192.168.7.20", pref.getSerwerAdress());
        assertEquals(2451, pref.getPort());
        assertEquals("handlowiec", pref.getLogin());
        assertEquals(Integer.valueOf(PrinterProtocol.THERMAL.getValue()), new PrinterConfiguration(settings, true).getPrinterProtocol());
    }

    /** "Wczytaj ustawienia z pliku": the chosen settings file's values are shown and used. */
    @Test
    public void settingsFileIsLoaded() throws Exception {
        // The file uses the preferences map format with the keys repl_address, repl_port and
        // repl_userName, and is written before any screen opens, so the file list can show it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "ustawienia.xml").toPath(), List.of(
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>", "<map>",
                "<string name=\"repl_address\">127.0.0.1</string>", "<int name=\"repl_port\" value=\"2451\" />",
                "<string name=\"repl_userName\">JAN</string>", "</map>"));
        Activity dashboard = UserSteps.dashboard();
        Activity settings = UserSteps.tap(dashboard, dashboard.getString(R.string.AppSettings));
        tab(settings, "Aplikacja");
        assertNull(UserSteps.find(settings, "Logowanie odciskiem palca")); // this host (SDK 35) is above the fingerprint handler's Android versions
        Activity files = UserSteps.tap(settings, "Wczytaj ustawienia z pliku");
        UserSteps.tap(files, "ustawienia.xml");
        // TAK answers the dialog the load shows, before the file list is left and the boxes are
        // read.
        UserSteps.tapInDialog(settings.getString(R.string.TAK));
        UserSteps.back(settings, files);
        List<EditText> boxes = UserSteps.views(settings, EditText.class);
        assertEquals("127.0.0.1", boxes.get(0).getText().toString());
        assertEquals("2451", boxes.get(1).getText().toString());
        assertEquals("JAN", boxes.get(2).getText().toString());
        // The Configuration getters must return the file's address and port too, so the load
        // changes the values in use, not only the screen.
        assertEquals("127.0.0.1", Configuration.getReplicationServerAddress());
        assertEquals(2451, Configuration.getReplicationServerPort());
    }

    /** Taps a tab's title (it opens no screen, so nothing is waited for). */
    private static void tab(Activity activity, String title) {
        // The title view may have no listener itself, so the walk climbs to the first ancestor
        // that has one; the loop relies on one existing.
        View view = UserSteps.find(activity, title);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    private static Spinner below(Activity activity, String label) {
        List<View> views = UserSteps.views(activity, View.class);
        // The search starts at the label's position in the view list's order and returns the first
        // Spinner at or after it, so it finds the field shown under that label.
        for (int i = views.indexOf(UserSteps.find(activity, label)); i < views.size(); i++)
            if (views.get(i) instanceof Spinner)
                return (Spinner) views.get(i);
        // Reached only when no Spinner follows the label.
        throw new AssertionError("no " + label);
    }

    private static void noError(String tile, Intent intent) {
        // An intent counts as an error only by its target class name; the failure shows the tile
        // and the error message the intent carries.
        if (ErrorActivity.class.getName().equals(intent.getComponent().getClassName()))
            fail(tile + ": " + intent.getStringExtra(ErrorNotify.ErrorMessage));
    }
}
