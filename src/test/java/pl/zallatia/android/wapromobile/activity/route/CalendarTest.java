package pl.zallatia.android.wapromobile.activity.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ZallaTia.Controls.ComboBox.ComboBox;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pl.zallatia.android.wapromobile.UserSteps;

/** The route calendar from the dashboard: the demo route's visits on their days and hours, a visit's card, a new visit and one refused. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void calendarShowsTheDemoRouteOnItsDaysAndHours() {
        Activity calendar = UserSteps.tap(UserSteps.dashboard(), "Kalendarz");
        assertEquals(CalendarActivity.class, calendar.getClass());
        assertTrue(timeOf(calendar, "Sklep Pod Lipą").contains("02.06.2025 09:05"));
        assertTrue(timeOf(calendar, "Hurtownia Zefir").contains("02.06.2025 11:00"));
        assertTrue(timeOf(calendar, "Kiosk Anna").contains("03.06.2025 10:00"));
    }

    @Test
    public void visitCardOpensFromTheCalendar() {
        Activity card = UserSteps.tap(UserSteps.tap(UserSteps.dashboard(), "Kalendarz"), "Kiosk Anna");
        assertEquals(RouteDetailCardActivity.class, card.getClass());
        assertNotNull(UserSteps.find(card, "Kiosk Anna"));
        assertNotNull(UserSteps.find(card, "Wizyta handlowa"));
        assertNotNull(UserSteps.find(card, "Anna Nowak"));
        assertNull(UserSteps.find(card, "Sklep Pod Lipą"));
    }

    @Test
    public void newVisitShowsInTheCalendar() throws Exception {
        Activity calendar = UserSteps.tap(UserSteps.dashboard(), "Kalendarz");
        Activity edit = UserSteps.menu(calendar, "Nowa wizyta");
        assertEquals(RouteDetailEditActivity.class, edit.getClass());
        for (ComboBox combo : UserSteps.views(edit, ComboBox.class))
            if ("Kontrahent".equals(combo.getLabelText()))
                combo.performClick();
        Activity customers = UserSteps.open(UserSteps.nextStarted(edit));
        UserSteps.tap(customers, "Hurtownia Zefir");
        UserSteps.back(edit, customers);
        UserSteps.find(edit, "Zapisz").performClick();
        UserSteps.back(calendar, edit);

        ListView list = UserSteps.views(calendar, ListView.class).get(0);
        list.setSelection(list.getCount() - 1);
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertTrue(UserSteps.waitUntil(() -> {
            for (TextView view : UserSteps.views(calendar, TextView.class))
                if (view.isShown() && view.getText().toString().contains(today))
                    return true;
            return false;
        }));
    }

    @Test
    public void visitWithoutCustomerIsRefused() {
        Activity edit = UserSteps.menu(UserSteps.tap(UserSteps.dashboard(), "Kalendarz"), "Nowa wizyta");
        UserSteps.find(edit, "Zapisz").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(edit.isFinishing());
        assertNotNull(UserSteps.find(edit, "Formularz zawiera błędy."));
        boolean told = false;
        for (TextView view : UserSteps.views(edit, TextView.class))
            told |= view.getText().toString().equals("Kontrahent: Pole Kontrahent jest wymagane.");
        assertTrue(told);
    }

    /** The date and hour line of the first list row that shows the customer. */
    private static String timeOf(Activity calendar, String customer) {
        return ((TextView) ((ViewGroup) UserSteps.find(calendar, customer).getParent()).getChildAt(0)).getText().toString();
    }
}
