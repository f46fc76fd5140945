/*
 * Sets ai_url to a local port, starts the AI remarks stub there and drives a new order through the
 * wizard: one line, the remarks typed, then save on the summary. It waits for the write executor
 * and then counts the saved orders whose remarks match the stub's answer. The stub stays up only
 * inside the try block, so every step that can reach the service runs while it listens.
 */
package pl.zallatia.android.wapromobile.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zallatia.android.wapromobile.UserSteps.count;

import android.app.Activity;

import ZallaTia.Controls.TextBox.TextBox;
import ZallaTia.Data.SqlClient.DataBaseManager;
import ZallaTia.Data.SqlClient.IDbConnector;
import ZallaTia.Replication.DBExecutor;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;
import stubs.servers.AiRemarksServer;

/** An order's remarks go to the AI service (the stand-in, with the key of dbo_AIServiceDictionary and the demo prompt for customer orders)
 *  and its answer replaces them in the saved order. */
@RunWith(RobolectricTestRunner.class)
public class AiRemarksTest {

    /**
     * The typed remarks hold a double space, a line break and double quotes; the answer holds the
     * same words on one line with single spaces.
     */
    private static final String Typed = "Dostawa  po 12:00,\nproszę o \"fakturę\"";
    private static final String Answered = "Dostawa po 12:00, proszę o \"fakturę\"";
    /** Saved orders whose remarks are the service's answer, with the history row of the change bound to them. */
    private static final String Kept = "select count(*) from dbo_Document d join dbo_AIRemarks a on a.SourceId = d.DocumentId"
            + " where d.Remarks = '" + Answered.replace("'", "''") + "' and a.RemarksOriginal = '" + Typed.replace("'", "''")
            + "' and a.RemarksChanged = d.Remarks and a.TokenUsed > 0";

    @Test
    public void orderRemarksAreProcessedAndKept() throws Exception {
        int port;
        // A free port is found by binding a ServerSocket to port 0 and closing it again, so the
        // stub can then bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Activity dashboard = UserSteps.dashboard();
        AppConfigurationPref pref = new AppConfigurationPref(dashboard);
        pref.setValue("ai_url", "http://127.0.0.1:" + port + "/v1/chat/completions");
        pref.Save();
        IDbConnector db = DataBaseManager.getInstance(dashboard).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        try (AutoCloseable ai = AiRemarksServer.start(port)) {
            Activity wizard = DocumentSteps.newOrderLines(dashboard);
            DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "3");
            UserSteps.find(wizard, "Dalej").performClick();
            // The lines list is hidden once the wizard has passed the lines step, which is when
            // the remarks box can be reached.
            assertTrue(UserSteps.waitUntil(() -> !DocumentSteps.lines(wizard).isShown()));
            // The remarks box is picked by its label among the TextBoxes that are shown.
            for (TextBox box : UserSteps.views(wizard, TextBox.class))
                if (box.isShown() && "Uwagi".equals(box.getLabelText()))
                    box.setText(Typed);
            UserSteps.find(wizard, "Dalej").performClick();
            // the summary opens once the service has answered
            assertTrue(UserSteps.waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null));
            DocumentSteps.choose(wizard, "Zapisz");
            assertTrue(wizard.isFinishing());
            // Submitting an empty task to the database write executor and waiting for it makes the
            // count below run only after the executor reaches that task.
            DBExecutor.getDatabaseWriteExecutor().submit(() -> { }).get();
            // Exactly one saved order matches the query, with the answer as its remarks and the
            // history row bound to it.
            assertEquals(1, count(db, Kept));
        }
    }
}
