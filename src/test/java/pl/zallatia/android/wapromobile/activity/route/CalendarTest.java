/*
 * Drives the route calendar as a user would, through UserSteps: each test opens the dashboard and
 * taps tiles, list rows, menu items and dialog buttons, then checks which activity started, what
 * texts it shows or what was stored. When a child activity finishes, UserSteps.back hands control
 * to its parent. ShadowLooper.idleMainLooper and UserSteps.waitUntil let posted or later work land
 * before an assert. Some tests reach past the screens: one reads the stored visit with
 * RouteDetail.find, and another inserts a visit with SQL before asking RouteDetail for the next
 * one. The reminder test follows an alarm through its broadcast to the job that posts the
 * notification.
 */
package pl.zallatia.android.wapromobile.activity.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import ZallaTia.Controls.ComboBox.ComboBox;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTimePickerDialog;

import pl.zallatia.android.opt.domain.service.CRMJobService;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.customer.CustomerCardActivity;
import pl.zallatia.android.wapromobile.activity.notification.NotificationActivity;
import pl.zallatia.android.wapromobile.entity.route.RouteDetail;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** The route calendar from the dashboard: the demo route's visits on their days and hours, a visit's card, a new visit and one refused;
 *  a visit started (a second start refused), ended and reminded of from its card; visits scheduled from the customers list;
 *  a customer made in the visit editor. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void calendarShowsTheDemoRouteOnItsDaysAndHours() {
        Activity calendar = UserSteps.tap(UserSteps.dashboard(), "Kalendarz");
        assertEquals(CalendarActivity.class, calendar.getClass());
        // The checks use contains rather than equals, so the date line may carry more than the
        // date and hour.
        assertTrue(timeOf(calendar, "Sklep Pod Lipą").contains("02.06.2025 09:05"));
        assertTrue(timeOf(calendar, "Hurtownia Zefir").contains("02.06.2025 11:00"));
        assertTrue(timeOf(calendar, "Kiosk Anna").contains("03.06.2025 10:00"));
    }

    @Test
    public void visitCardOpensFromTheCalendar() {
        // Tapping a customer's row opens that visit's card; the absent "Sklep Pod Lipą" shows the
        // card holds only the tapped visit.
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
        // The customer picker is the ComboBox labelled "Kontrahent"; clicking it starts the
        // customers list, which nextStarted picks up and open brings up.
        for (ComboBox combo : UserSteps.views(edit, ComboBox.class))
            if ("Kontrahent".equals(combo.getLabelText()))
                combo.performClick();
        Activity customers = UserSteps.open(UserSteps.nextStarted(edit));
        // Pressing a customer hands it to the editor, and back resumes the editor once the list
        // has finished.
        UserSteps.press(customers, "Hurtownia Zefir");
        UserSteps.back(edit, customers);
        // Saving finishes the editor, and back resumes the calendar.
        UserSteps.find(edit, "Zapisz").performClick();
        UserSteps.back(calendar, edit);

        ListView list = UserSteps.views(calendar, ListView.class).get(0);
        // Only shown views are searched, so the list is scrolled to its last row, where the new
        // visit dated today is expected.
        list.setSelection(list.getCount() - 1);
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        // The row may be bound after layout, so the search is polled rather than run once.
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
        // Runs what the click posted on the main looper before checking that the editor stayed
        // open.
        ShadowLooper.idleMainLooper();
        assertFalse(edit.isFinishing());
        assertNotNull(UserSteps.find(edit, "Formularz zawiera błędy."));
        boolean told = false;
        // The field's message is matched exactly, label and text together.
        for (TextView view : UserSteps.views(edit, TextView.class))
            told |= view.getText().toString().equals("Kontrahent: Pole Kontrahent jest wymagane.");
        assertTrue(told);
    }

    /** A planned visit: started (the customer card opens in visit mode), ended, and a reminder whose alarm gives the visit's notification. */
    @Test
    public void visitStartsEndsAndReminds() throws Exception {
        Activity card = UserSteps.tap(UserSteps.tap(UserSteps.dashboard(), "Kalendarz"), "Hurtownia Zefir");
        // Starting a planned visit opens the customer card, whose Kontakt tab then offers to save
        // the visit's geolocation.
        Activity customer = UserSteps.menu(card, "Rozpocznij");
        assertEquals(CustomerCardActivity.class, customer.getClass());
        UserSteps.press(customer, "Kontakt");
        assertNotNull(UserSteps.find(customer, "Zapisz geolokalizację wizyty"));
        // The customer card is finished by hand and the visit card resumed, which must then show
        // the started status and the start hour.
        customer.finish();
        UserSteps.back(card, customer);
        assertNotNull(UserSteps.find(card, "Rozpoczęta"));
        assertNotNull(UserSteps.find(card, "Godzina rozpoczęcia"));
        // A second start opens no activity, so menu gives null; the card shows a dialog instead,
        // and its refusal text is found exactly once in the dialog's window.
        assertNull(UserSteps.menu(card, "Rozpocznij"));
        ArrayList<View> told = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(told, "Nie można rozpocząć wizyty w tym statusie.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, told.size());
        // Dismissing the dialog leaves the card open.
        UserSteps.tapInDialog("Wstecz");
        assertFalse(card.isFinishing());
        UserSteps.menu(card, "Zakończ");
        assertNotNull(UserSteps.find(card, "Zakończona"));
        assertNotNull(UserSteps.find(card, "Godzina zakończenia"));
        // After ending, the stored visit RouteDetail.find(1, 2) must reach status 2 with an end
        // hour; it is polled so that a later write is still seen.
        assertTrue(UserSteps.waitUntil(() -> RouteDetail.find(1, 2).getStatus() == 2 && RouteDetail.find(1, 2).getHourEnd() != null));

        Activity reminder = UserSteps.menu(card, "Ustaw przypomnienie");
        assertEquals(NotificationActivity.class, reminder.getClass());
        // Setting the reminder finishes its screen and schedules an alarm.
        UserSteps.find(reminder, "Ustaw").performClick();
        assertTrue(reminder.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) card.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due at 10:45 on 2 June 2025, 15 minutes before the visit's 11:00 shown in
        // the notification title below.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-06-02 10:45").getTime(), alarm.getTriggerAtMs());
        // Firing the alarm sends its broadcast, and idling the looper lets it be handled, after
        // which a job with id 1000 must be pending.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertNotNull(((JobScheduler) card.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000));
        // The JobScheduler stand-in keeps no work items: the job is handed the work the receiver queued.
        Intent work = new Intent(shadowOf(alarm.operation).getSavedIntent()).setAction("RouteDetail_Notification_Data");
        // onHandleWork is protected in JobIntentService, so it is reached by reflection and called
        // on a service set up through Robolectric.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.setupService(CRMJobService.class), work);
        Notification shown = shadowOf((NotificationManager) card.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Title and text each end in a newline; the text joins the customer's name and address.
        assertEquals("Wizyta handlowa [2025-06-02 11:00:00]\n", shadowOf(shown).getContentTitle().toString());
        assertEquals("Hurtownia Zefir Kraków, Długa 12\n", shadowOf(shown).getContentText().toString());
    }

    /** "Zaplanuj wizyty" on the customers list offers the first visit at the first-visit hour of the demo data (parameter 3), 08:00. */
    @Test
    public void visitsScheduledFromTheCustomersListAreOfferedAtTheFirstVisitHour() {
        UserSteps.menu(UserSteps.tap(UserSteps.dashboard(), "Kontrahenci"), "Zaplanuj wizyty");
        // "Zacznij od" asks for a start hour by opening a TimePickerDialog, whose offered hour and
        // minute are read from its shadow.
        UserSteps.tapInDialog("Zacznij od");
        ShadowLooper.idleMainLooper();
        ShadowTimePickerDialog offered = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(8, offered.getHourOfDay());
        assertEquals(0, offered.getMinute());
    }

    @Test
    public void customerMadeInTheVisitEditorIsOnTheVisit() throws Exception {
        Activity calendar = UserSteps.tap(UserSteps.dashboard(), "Kalendarz");
        Activity edit = UserSteps.menu(calendar, "Nowa wizyta");
        Activity customer = UserSteps.tap(edit, "Dodaj nowego kontrahenta");
        // below finds the field of the given type under the label; the two names are the fields
        // marked required on the first page.
        UserSteps.below(customer, "Nazwa *", EditText.class).setText("Nowy Klient");
        UserSteps.below(customer, "Pełna nazwa *", EditText.class).setText("Nowy Klient Sp. z o.o.");
        UserSteps.find(customer, "Dalej").performClick();
        // The province is chosen from the ComboBox's dialog before moving to the next page.
        UserSteps.below(customer, "Województwo *", ComboBox.class).performClick();
        UserSteps.tapInDialog("mazowieckie");
        UserSteps.find(customer, "Dalej").performClick();
        // The third Dalej starts the summary activity, whose Zapisz finishes it and returns to the
        // customer form.
        Activity summary = UserSteps.tap(customer, "Dalej");
        UserSteps.press(summary, "Zapisz");
        UserSteps.back(customer, summary);
        // Confirming with TAK finishes the form and returns to the editor, which must now show the
        // new customer.
        UserSteps.tapInDialog("TAK");
        UserSteps.back(edit, customer);
        assertNotNull(UserSteps.find(edit, "Nowy Klient"));
        UserSteps.find(edit, "Zapisz").performClick();
        UserSteps.back(calendar, edit);
    }

    /** With a visit at the first-visit hour (08:00) on 2 June 2025, a new visit that day comes 30 minutes after that day's last one (11:00). */
    @Test
    public void newVisitFollowsTheLastVisitOfItsDay() throws Exception {
        UserSteps.dashboard();
        // The visit for customer 3 at 08:00 is inserted after the dashboard has opened, before
        // RouteDetail is asked for a new visit that day.
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_RouteDetail (RouteId, CustomerId, HourPlan, Status, Annexed, RouteKindId) VALUES (1, 3, '2025-06-02 08:00:00.000', 0, 0, 1)");
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-02");
        // The expected 11:30 is the day's latest hour, 11:00, plus 30 minutes; the inserted 08:00
        // visit, at the first-visit hour, is earlier and so is not the one followed.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-06-02 11:30"), RouteDetail.createNewRouteDetail(day).getHourPlan());
    }

    /** The date and hour line of the first list row that shows the customer. */
    private static String timeOf(Activity calendar, String customer) {
        // The row is the parent of the view showing the customer, and its first child holds the
        // date and hour.
        return ((TextView) ((ViewGroup) UserSteps.find(calendar, customer).getParent()).getChildAt(0)).getText().toString();
    }
}
