/*
 * Covers the date and time pickers: DatePickerControl's change callback, RangeViewFactory in
 * time-only mode, DatePickerView's minimum-date check on confirm, and its required flag. Each test
 * drives a control directly and checks what it reports back.
 */
package ZallaTia.Controls.DateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ZallaTia.Common.DateFormatter;
import ZallaTia.Common.TimeDateFormat;
import ZallaTia.Controls.DatePicker.DatePickerControl;
import ZallaTia.Controls.DatePicker.DatePickerView;
import ZallaTia.Controls.DateTime.Factory.RangeViewFactory;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickersTest
{
	@Test
	public void datePickerReportsChosenDate()
	{
		int[] chosen = new int[3];
		DatePickerControl picker = new DatePickerControl(RuntimeEnvironment.getApplication());
		// The callback packs year, month and day into one int, so 2024, 5, 20 becomes 20240520;
		// month is the zero-based Calendar month, so 5 is June.
		picker.init(2024, 4, 15, (view, year, month, day) -> chosen[0] = year * 10000 + month * 100 + day);

		picker.updateDate(new GregorianCalendar(2024, 5, 20));

		assertEquals(20240520, chosen[0]);
		assertEquals(5, picker.getMonth());
	}

	@Test
	public void timeRangeReportsChosenTime()
	{
		List<Calendar> reported = new ArrayList<>();
		RangeViewFactory factory = new RangeViewFactory(RuntimeEnvironment.getApplication(), reported::add, null);
		factory.setChoiceType(TimeDateFormat.Time);
		// In Time mode only the time of day is taken from an update and the date stays from the
		// calendar given to create, so 2030-01-01 17:05 yields 2024-05-15 17:05.
		factory.create(new GregorianCalendar(2024, 4, 15, 8, 0));

		factory.updateDate(new GregorianCalendar(2030, 0, 1, 17, 5));

		Calendar expected = new GregorianCalendar(2024, 4, 15, 17, 5);
		assertEquals(expected.getTime(), reported.get(reported.size() - 1).getTime());
		assertEquals(expected.getTime(), factory.getCalendar().getTime());
	}

	@Test
	public void minimumDateWithSecondsStillAllowsItsOwnDay()
	{
		// Sets the shared formatter the view uses to a day-only pattern; it is a singleton, so the
		// setting is global state.
		DateFormatter.getInstance().setDateFormat(new SimpleDateFormat("dd.MM.yyyy"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DatePickerView view = new DatePickerView(activity);
		view.setDate(new GregorianCalendar(2025, 4, 14, 8, 0).getTime());
		// The minimum falls later on the same day than the current value's time; confirming must
		// still accept that day, store it at midnight and show no toast.
		view.setMinDate(new GregorianCalendar(2025, 4, 14, 10, 20, 30).getTime());
		view.show();
		ArrayList<View> set = new ArrayList<>();
		// The confirm button is found by its text; the last match is clicked because
		// findViewsWithText can return more than one view with that text.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(set, "Ustaw", View.FIND_VIEWS_WITH_TEXT);
		set.get(set.size() - 1).performClick();

		assertEquals(new GregorianCalendar(2025, 4, 14).getTime(), view.getDate());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aSecondHardRequiredValueReplacesTheFirst()
	{
		DatePickerView view = new DatePickerView(Robolectric.buildActivity(Activity.class).setup().get());
		view.setHardRequired(true);
		// Setting the flag twice checks that the later value wins instead of the first staying in
		// effect.
		view.setHardRequired(false);

		assertFalse(view.isRequired());
	}
}
