package ZallaTia.Controls.DateTime;

import static org.junit.Assert.assertEquals;

import ZallaTia.Common.TimeDateFormat;
import ZallaTia.Controls.DatePicker.DatePickerControl;
import ZallaTia.Controls.DateTime.Factory.RangeViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		factory.create(new GregorianCalendar(2024, 4, 15, 8, 0));

		factory.updateDate(new GregorianCalendar(2030, 0, 1, 17, 5));

		Calendar expected = new GregorianCalendar(2024, 4, 15, 17, 5);
		assertEquals(expected.getTime(), reported.get(reported.size() - 1).getTime());
		assertEquals(expected.getTime(), factory.getCalendar().getTime());
	}
}
