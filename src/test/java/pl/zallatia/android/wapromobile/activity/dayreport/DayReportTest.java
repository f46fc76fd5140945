package pl.zallatia.android.wapromobile.activity.dayreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZallaTia.Controls.TextBox.NumericTextBox;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** The demo trader (DayReport_ON_OFF unset, so 3: day report on) with a mileage counter (parameter 22 = 1) opens the
 *  day from the dashboard's day report tile with the opening reading and closes it with a higher one. */
@RunWith(RobolectricTestRunner.class)
public class DayReportTest {

    @Test
    public void traderOpensAndClosesTheDayWithMileage() throws Exception {
        Activity login = UserSteps.login();
        DatabaseQueryHelper.ExecuteUpdate("INSERT OR REPLACE INTO dbo_Parameter (ParameterId, ParameterValue) VALUES (22, '1')");
        Activity dashboard = UserSteps.signIn(login, "DEMO", "");
        WaproMobileApplication app = (WaproMobileApplication) dashboard.getApplication();
        assertTrue(app.shouldDisableTiles());
        Activity day = UserSteps.tap(dashboard, "Raport dnia");
        assertEquals(DayReportEditActivity.class, day.getClass());
        typeReading(day, "Rozpocznij dzień", "73815");
        UserSteps.tapInDialog("TAK"); // the first reading is more than 100 km from none before
        assertTrue(UserSteps.waitUntil(() -> !app.shouldDisableTiles()));
        UserSteps.back(dashboard, day);
        UserSteps.beforeSameWindow();
        Activity close = UserSteps.tap(dashboard, "Raport dnia");
        typeReading(close, "Zamknij dzień", "73900");
        UserSteps.tapInDialog("TAK");
        UserSteps.back(dashboard, close);
        assertEquals("1|73815|73900|1", DatabaseQueryHelper.ExecuteScalar("SELECT count(*) || '|' || max(MileageStart) || '|' || max(MileageStop) || '|' || max(Closed) FROM dbo_DayReport"));
    }

    /** Types the reading into the counter the user can change (the other one is greyed out) and taps the wizard's save text. */
    private static void typeReading(Activity day, String save, String reading) throws Exception {
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(day, save) != null));
        for (NumericTextBox box : UserSteps.views(day, NumericTextBox.class))
            if (box.isEnabled())
                box.setText(reading);
        UserSteps.find(day, save).performClick();
    }
}
