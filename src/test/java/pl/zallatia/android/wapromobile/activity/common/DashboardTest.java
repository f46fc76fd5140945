package pl.zallatia.android.wapromobile.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ZallaTia.Controls.Tile.Tile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.error.ErrorActivity;
import pl.zallatia.android.wapromobile.errorhandle.ErrorNotify;
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref;

/** The main menu: every tile opens its window, and the settings it leads to are kept. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void eachTileOpensItsWindowWithoutError() {
        Activity dashboard = UserSteps.dashboard();
        String logout = dashboard.getString(R.string.LogoutText);
        for (Tile tile : UserSteps.views(dashboard, Tile.class)) {
            String text = tile.getContentDescription().toString();
            if (text.equals(logout))
                continue;
            Activity window = UserSteps.tap(dashboard, text);
            assertNotNull(text + " opens no window", window);
            noError(text, window.getIntent());
            ShadowLooper.idleMainLooper();
            for (Intent next; (next = shadowOf(dashboard.getApplication()).getNextStartedActivity()) != null; )
                noError(text, next);
        }
    }

    @Test
    public void settingsSavedAreReadByReplicationPref() {
        Activity dashboard = UserSteps.dashboard();
        Activity settings = UserSteps.tap(dashboard, dashboard.getString(R.string.AppSettings));
        assertEquals(ConfigurationActivity.class, settings.getClass());
        List<EditText> boxes = UserSteps.views(settings, EditText.class); // the replication tab: server, port, user first
        boxes.get(0).setText("192.168.7.20");
        boxes.get(1).setText("2460");
        boxes.get(2).setText("handlowiec");
        UserSteps.find(settings, settings.getString(R.string.save)).performClick();
        assertTrue(settings.isFinishing());
        ReplicationPref pref = new ReplicationPref(settings);
        assertEquals("192.168.7.20", pref.getSerwerAdress());
        assertEquals(2460, pref.getPort());
        assertEquals("handlowiec", pref.getLogin());
    }

    private static void noError(String tile, Intent intent) {
        if (ErrorActivity.class.getName().equals(intent.getComponent().getClassName()))
            fail(tile + ": " + intent.getStringExtra(ErrorNotify.ErrorMessage));
    }
}
