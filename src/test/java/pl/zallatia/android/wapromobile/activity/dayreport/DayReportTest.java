package pl.zallatia.android.wapromobile.activity.dayreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** J15: the demo trader (DayReport_ON_OFF unset, so 3: day report on) opens the day from the dashboard's day report tile. */
@RunWith(RobolectricTestRunner.class)
public class DayReportTest {

    @Test
    public void traderOpensTheDay() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        WaproMobileApplication app = (WaproMobileApplication) dashboard.getApplication();
        assertTrue(app.shouldDisableTiles());
        Activity day = UserSteps.tap(dashboard, "Raport dnia");
        assertEquals(DayReportEditActivity.class, day.getClass());
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(day, "Rozpocznij dzień") != null));
        UserSteps.find(day, "Rozpocznij dzień").performClick();
        assertTrue(UserSteps.waitUntil(() -> !app.shouldDisableTiles()));
        assertTrue(day.isFinishing());
        assertEquals("1|0", DatabaseQueryHelper.ExecuteScalar("SELECT count(*) || '|' || max(Closed) FROM dbo_DayReport"));
    }
}
