package pl.zallatia.android.wapromobile.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.activity.document.DocumentSteps;
import pl.zallatia.android.wapromobile.synchronize.SynchronizationService;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

import stubs.servers.ReplicationServer;

/** The demo user registers the app, which opens the replication with its settings; replication runs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity _login;

    @Test
    public void fullReplicationBringsDataAndSendsADocument() throws Exception {
        File received = folder.newFolder("received");
        try (ReplicationServer server = ReplicationServer.start(0, new File("stubs/servers/replication-data.sql"), received)) {
            Activity replication = register(server.getPort(), "JAN", "jan", "3000002");
            replicate(replication, "OK");
            assertEquals("Delikatesy Kasztan|Kawa ziarnista 1 kg", DatabaseQueryHelper.ExecuteScalar(
                    "SELECT c.Name || '|' || p.Name FROM dbo_Customer c, dbo_Product p WHERE c.CustomerId = 101 AND p.ProductId = 201"));

            UserSteps.find(replication, "OK").performClick();
            assertTrue(UserSteps.waitUntil(replication::isFinishing));
            Activity dashboard = UserSteps.signIn(_login, "JAN", "jan");
            DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_Document (DocumentId, Type, Status, CustomerId, Number) VALUES (900, 3, 1, 101, 'ZO/9/06/2025')");
            assertEquals(2, DatabaseQueryHelper.ExecuteScalar("SELECT SynchState FROM dbo_Document WHERE DocumentId = 900"));
            replicate(UserSteps.tap(dashboard, "Replikacja"), "OK");
            assertEquals(0, DatabaseQueryHelper.ExecuteScalar("SELECT SynchState FROM dbo_Document WHERE DocumentId = 900"));
            assertTrue(Files.readString(new File(received, "dbo_Document.sql").toPath()).contains("'ZO/9/06/2025'"));
        }
    }

    /** OLA replicates with the system id the settings pre-fill: the device is registered to her, the dashboard shows today's
     *  replication, and the server's parameters, rights, warehouse and numbering let her make an order. */
    @Test
    public void orderIsMadeAfterReplicationAsOla() throws Exception {
        try (ReplicationServer server = ReplicationServer.start(0, new File("stubs/servers/replication-data.sql"), folder.newFolder("received"))) {
            Activity replication = register(server.getPort(), "OLA", "ola", null);
            replicate(replication, "OK");
            assertTrue(UserSteps.waitUntil(() -> "OLA".equals(DatabaseQueryHelper.ExecuteScalar(
                    "SELECT u.Login FROM dbo_UserDevice d JOIN dbo_User u ON u.UserId = d.UserId"))));
            UserSteps.find(replication, "OK").performClick();
            assertTrue(UserSteps.waitUntil(replication::isFinishing));
            Activity dashboard = UserSteps.signIn(_login, "OLA", "ola");
            String today = DateFormat.getDateFormat(dashboard).format(new Date()) + " ";
            assertTrue(lastReplication(dashboard).startsWith(today));
            Activity again = UserSteps.tap(dashboard, "Replikacja");
            assertTrue(UserSteps.below(again, "Ostatnia replikacja", TextView.class).getText().toString().startsWith(today));
            UserSteps.openDay(dashboard);
            Activity wizard = DocumentSteps.newOrderLines(dashboard, "Zamówienia od odbiorcy", "Delikatesy Kasztan", "Magazyn centralny");
            DocumentSteps.quantity(wizard, "Kawa", "Kawa ziarnista arabica 1 kg", "2");
            UserSteps.find(wizard, "Dalej").performClick();
            UserSteps.find(wizard, "Dalej").performClick();
            DocumentSteps.choose(wizard, "Zapisz");
            assertTrue(wizard.isFinishing());
            assertTrue(UserSteps.waitUntil(() -> String.valueOf(DatabaseQueryHelper.ExecuteScalar("SELECT Number FROM dbo_Document WHERE CustomerId = 101")).startsWith("ZAM/1/")));
        }
    }

    /** The server's automatic replication (parameter 80 mode 2, 81 its minutes) is scheduled when "Zamówienia" is reopened;
     *  with the app left on the dashboard, the alarms' replications that bring a new interval reschedule it, one that brings
     *  mode 1 cancels it. */
    @Test
    public void automaticReplicationFollowsTheServersMode() throws Exception {
        File received = folder.newFolder("received");
        ReplicationServer server = ReplicationServer.start(0, withAutoreplication("2", "15"), received);
        int port = server.getPort();
        try {
            Activity replication = register(port, "OLA", "ola", null);
            replicate(replication, "OK");
            UserSteps.find(replication, "OK").performClick();
            assertTrue(UserSteps.waitUntil(replication::isFinishing));
            Activity dashboard = UserSteps.signIn(_login, "OLA", "ola");
            UserSteps.openDay(dashboard);
            Activity orders = UserSteps.tap(dashboard, "Zamówienia");
            ShadowAlarmManager alarms = shadowOf(orders.getSystemService(AlarmManager.class));
            InstrumentationRegistry.getInstrumentation().callActivityOnRestart(orders);
            assertEquals(15 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
            orders.finish();
            UserSteps.back(dashboard, orders);
            // Robolectric never pauses the screens finished before (the day report's here, others' in earlier tests), so the
            // app's count of open edit screens, which holds automatic replication back, stays up: none is open now.
            WaproMobileApplication.isEditScreenOpen().setValue(false);
            server.close();
            server = ReplicationServer.start(port, withAutoreplication("2", "30"), received);
            alarmReplicates(alarms);
            alarmReplicates(alarms);
            assertEquals(30 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
            server.close();
            server = ReplicationServer.start(port, withAutoreplication("1", "30"), received);
            alarmReplicates(alarms);
            assertNull(alarms.peekNextScheduledAlarm());
        } finally {
            server.close();
        }
    }

    @Test
    public void wrongPasswordEndsWithAuthenticationError() throws Exception {
        try (ReplicationServer server = ReplicationServer.start(0, new File("stubs/servers/replication-data.sql"), folder.newFolder("received"))) {
            Activity replication = register(server.getPort(), "JAN", "zle", "3000002");
            replicate(replication, "Spróbuj ponownie.");
            assertNotNull(UserSteps.find(replication, "Replikacja zakończona błędem."));
            boolean shown = false;
            for (TextView view : UserSteps.views(replication, TextView.class))
                shown |= view.isShown() && view.getText().toString().startsWith("Błąd uwierzytelnienia użytkownika");
            assertTrue(shown);
            assertEquals(0, DatabaseQueryHelper.ExecuteScalar("SELECT count(*) FROM dbo_Customer"));
        }
    }

    /** Dashboard -> log out -> "Zarejestruj aplikację" -> TAK; the empty database opens the settings over the replication screen
     *  (system id null: the one the settings pre-fill, 4000001). */
    private Activity register(int port, String user, String password, String systemId) throws Exception {
        // An earlier test's application that ended before its looper ran left its postValue(false) of the static blocked
        // flag pending, and a pending value makes LiveData drop every later postValue: once this test's looper has run what
        // it holds, what is still pending is cleared and the flag set false.
        ShadowLooper.idleMainLooper();
        Field pending = LiveData.class.getDeclaredField("mPendingData");
        pending.setAccessible(true);
        pending.set(WaproMobileApplication.isReplicationBlocked(), pending.get(new MutableLiveData<Boolean>()));
        WaproMobileApplication.isReplicationBlocked().setValue(false);
        Activity dashboard = UserSteps.dashboard();
        assertEquals("no replication yet", "Brak danych", lastReplication(dashboard));
        Activity first = UserSteps.tap(dashboard, "Replikacja");
        assertNotNull(UserSteps.find(first, "Nie wykonano jeszcze replikacji."));
        UserSteps.press(first, "Replikuj"); // on: the demo's server is set, and offline it opens the system settings
        assertEquals(Settings.ACTION_SETTINGS, UserSteps.nextStarted(first).getAction());
        _login = UserSteps.tap(dashboard, "Wyloguj");
        Activity register = UserSteps.menu(_login, "Zarejestruj aplikację");
        register.findViewById(R.id.buttonRegisterApp).performClick();
        UserSteps.tapInDialog("TAK");
        Activity replication = UserSteps.open(UserSteps.nextStarted(register));
        Activity settings = UserSteps.open(UserSteps.nextStarted(replication));
        assertEquals(ConfigurationActivity.class, settings.getClass());
        type(settings, "Adres serwera", "127.0.0.1");
        type(settings, "Port serwera", String.valueOf(port));
        type(settings, "Użytkownik", user);
        type(settings, "Hasło", password);
        if (systemId != null)
            type(settings, "Identyfikator systemowy", systemId);
        UserSteps.find(settings, "Zapisz").performClick();
        assertNotNull(UserSteps.find(replication, "Nie wykonano jeszcze replikacji."));
        return replication;
    }

    /** Taps "Replikuj" on a device that is online (and has its id) and waits for the button to show the end text. */
    private static void replicate(Activity replication, String endText) throws Exception {
        Settings.Secure.putString(replication.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a7e9b3f4e21");
        ConnectivityManager manager = replication.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        UserSteps.press(replication, "Replikuj");
        assertTrue("replication did not end with \"" + endText + "\"", UserSteps.waitUntil(() -> UserSteps.find(replication, endText) != null));
    }

    /** The second line of the dashboard's "Data ostatniej replikacji" tile, once it is filled. */
    private static String lastReplication(Activity dashboard) throws Exception {
        TextView date = (TextView) ((ViewGroup) UserSteps.find(dashboard, "Data ostatniej replikacji").getParent()).getChildAt(1);
        assertTrue(UserSteps.waitUntil(() -> date.getText().length() > 0));
        return date.getText().toString();
    }

    /** The stand-in's data with parameters 80 (AutoreplicationMode) and 81 (its interval in minutes). */
    private File withAutoreplication(String mode, String minutes) throws Exception {
        File data = folder.newFile();
        Files.writeString(data.toPath(), Files.readString(new File("stubs/servers/replication-data.sql").toPath())
                + "\nINSERT INTO dbo_Parameter (ParameterId, ParameterValue) VALUES (80, '" + mode + "'), (81, '" + minutes + "');\n");
        return data;
    }

    /** The scheduled alarm goes off (the system starts the service it names) and its replication ends (it posts whether
     *  the schedule must be made again). */
    private static void alarmReplicates(ShadowAlarmManager alarms) throws Exception {
        WaproMobileApplication.isReplicationRestartRequired().setValue(null);
        Robolectric.buildService(SynchronizationService.class, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()).create().startCommand(0, 1);
        assertTrue("the replication did not run", UserSteps.waitUntil(() -> WaproMobileApplication.isReplicationRestartRequired().getValue() != null));
    }

    private static void type(Activity activity, String caption, String value) {
        View label = UserSteps.find(activity, caption);
        ViewGroup panel = (ViewGroup) label.getParent();
        ((EditText) panel.getChildAt(panel.indexOfChild(label) + 1)).setText(value);
    }
}
