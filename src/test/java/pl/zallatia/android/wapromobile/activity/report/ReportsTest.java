/*
 * Robolectric tests for the reports tile. They open a target's detail, both as seeded and after
 * its time percentages are cleared, and order a monthly report for a range that starts on the
 * first day of the current month. The order goes through the parameter screen's date picker and a
 * confirm dialog, and the test then reads the request row with DatabaseQueryHelper.
 */
package pl.zallatia.android.wapromobile.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ZallaTia.Common.DateFormatter;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.document.DocumentSteps;
import pl.zallatia.android.wapromobile.activity.target.TargetDetailActivity;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** The reports tile lists targets and reports; a target's detail opens, a report is ordered for a date range. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void targetDetailOpens() {
        Activity reports = UserSteps.tap(UserSteps.dashboard(), "Raporty");
        assertEquals(ReportsActivity.class, reports.getClass());
        Activity target = UserSteps.tap(reports, "Sprzedaż czerwiec");
        assertEquals(TargetDetailActivity.class, target.getClass());
        assertNotNull(UserSteps.find(target, "Sprzedaż netto w czerwcu"));
        assertNotNull(UserSteps.find(target, "50.30 %"));
    }

    @Test
    public void targetDetailOpensWithoutTimePercent() throws Exception {
        Activity reports = UserSteps.tap(UserSteps.dashboard(), "Raporty");
        // Both time percentage columns are cleared for every target; the detail must still open
        // and show the same 50.30 % value.
        DatabaseQueryHelper.ExecuteUpdate("UPDATE dbo_Target SET TimeInPercent = NULL, CurrentTimeInPercent = NULL");
        Activity target = UserSteps.tap(reports, "Sprzedaż czerwiec");
        assertNotNull(UserSteps.find(target, "Sprzedaż netto w czerwcu"));
        assertNotNull(UserSteps.find(target, "50.30 %"));
    }

    @Test
    public void reportIsOrderedForADateRange() throws Exception {
        Activity reports = UserSteps.tap(UserSteps.dashboard(), "Raporty");
        // "Zestawienia" switches the screen from targets to the reports list.
        UserSteps.tap(reports, "Zestawienia");
        Activity detail = UserSteps.tap(reports, "Sprzedaż w miesiącu");
        assertEquals(ReportDetailActivity.class, detail.getClass());
        Activity parameters = UserSteps.menu(detail, "Zamów");
        assertEquals(ReportParameterActivity.class, parameters.getClass());

        // Sets the calendar to the first day of the current month, which becomes the range start.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The date field first shows today's date in DateFormatter's format; clicking it opens the
        // picker dialog.
        UserSteps.find(parameters, DateFormatter.getInstance().formatDate(new Date())).performClick();
        DatePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        picker.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        UserSteps.tapInDialog("Ustaw");
        UserSteps.find(parameters, "Zapisz").performClick();
        DocumentSteps.inDialog(TextView.class, "Czy zamówić raport za wybrany okres?");
        UserSteps.tapInDialog("TAK");

        // Builds the expected start of the range as the first day's date at midnight, in the text
        // form it is stored in.
        String from = new SimpleDateFormat("yyyy-MM-dd").format(first.getTime()) + " 00:00:00.000";
        assertTrue(UserSteps.waitUntil(() -> DatabaseQueryHelper.ExecuteScalar("SELECT count(*) FROM dbo_ReportRequest").equals(1)));
        // One query joins the request's fields with '|' so that a single comparison checks them
        // all.
        assertEquals("1|" + from + "|1|2", DatabaseQueryHelper.ExecuteScalar("SELECT ReportId || '|' || DateFrom || '|' || Status || '|' || SynchState FROM dbo_ReportRequest"));
        assertTrue(parameters.isFinishing());
    }

    /**
     * Searches the view tree depth first and returns the first DatePicker found, or null if there
     * is none.
     */
    private static DatePicker find(View view) {
        if (view instanceof DatePicker)
            return (DatePicker) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                DatePicker found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
