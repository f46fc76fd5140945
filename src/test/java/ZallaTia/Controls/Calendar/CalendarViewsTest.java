/*
 * Exercises the calendar's week, work-week, day, month and list views against three events,
 * deliberately loaded out of date order. Taps are computed from the grid geometry, and the
 * callbacks installed by listen record each selected event, day or new-event request in _reported.
 * The other tests measure and draw Tile, Panel, VerticalSpacer and ScrollPanel, checking sizes in
 * dip, hard enabled and visible locks, redraws after loading, and the text drawn by a Canvas that
 * records instead of painting.
 */
package ZallaTia.Controls.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ZallaTia.Common.IControl;
import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Common.SqlDateFormatter;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Day.DayView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.List.ListView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Month.MonthView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Week.WeekView;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.ScrollPanel;
import ZallaTia.Controls.VerticalSpacer;
import ZallaTia.Controls.Tile.Tile;
import ZallaTia.Controls.Panel;
import ZallaTia.Data.Data;
import ZallaTia.Data.DataColumn;
import ZallaTia.Data.DataColumnCollection;
import ZallaTia.Data.DataTable;
import ZallaTia.DataSource.DataSource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest
{
	private final Context _context = RuntimeEnvironment.getApplication();
	private final CalendarData _data;
	private final CalendarPaints _paints = new CalendarPaints();
	private final List<String> _reported = new ArrayList<String>();

	public CalendarViewsTest() throws Exception
	{
		// Wednesday 2025-05-14 is the current date for the shared data, so its week starts on
		// Monday 2025-05-12. With true the week grid is split into seven day columns, while the
		// false variant below is divided into five.
		_data = new CalendarData(date("2025-05-14 08:00"), true);
	}

	private static Date date(String text) throws Exception
	{
		// The suffix gives the same "yyyy-MM-dd HH:mm:ss.SSS" form as the event rows, e.g.
		// "2025-05-14 08:00" becomes "2025-05-14 08:00:00.000".
		return SqlDateFormatter.parse(text + ":00.000");
	}

	private static DataSource events() throws Exception
	{
		DataTable table = new DataTable();
		DataColumnCollection columns = new DataColumnCollection();
		for (String name : new String[] { "Id", "ShortName", "Address", "StartDate", "EndDate" })
			columns.add(new DataColumn(name));
		table.loadColumns(columns);
		// Rows are in the order Id 2, 1, 3 rather than by start time, so the list test can tell
		// that the view sorts them.
		table.loadDataRow(new Object[] { 2, "Nowak", "Kraków", "2025-05-16 14:00:00.000", "2025-05-16 15:30:00.000" });
		table.loadDataRow(new Object[] { 1, "Kowalski", "Gdańsk", "2025-05-14 10:00:00.000", "2025-05-14 11:00:00.000" });
		table.loadDataRow(new Object[] { 3, "Wiśniewski", "Poznań", "2025-06-02 09:00:00.000", "2025-06-02 09:30:00.000" });
		DataSource source = new DataSource(new RepositoryIdentity(0), 0, null, null, null);
		source.setItems(new Data(table));
		return source;
	}

	private void listen(IDisplayView view)
	{
		// Records the Id of the row the data marks as selected when the event callback fires.
		view.setOnSelectedEvent(() -> _reported.add("event " + _data.getSelectedRow().getValueAsInt("Id")));
		view.setOnDaySelected(date -> _reported.add("day " + SqlDateFormatter.format(date)));
		view.setOnNewEvent(() -> _reported.add("new " + SqlDateFormatter.format(_data.getSelectedDate())));
	}

	private static void show(View view)
	{
		// Attaching the view to a Robolectric activity and idling the looper runs the layout, so
		// getWidth and getHeight are non-zero before taps are computed.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		ShadowLooper.idleMainLooper();
	}

	private static void tap(View view, float x, float y, boolean longPress)
	{
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// For a long press the looper clock moves on 2 seconds between down and up, so delayed
		// long-press callbacks run before the up event arrives.
		ShadowLooper.idleMainLooper(longPress ? 2 : 0, TimeUnit.SECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void weekPlacesEventsOnTheirDayAndHour() throws Exception
	{
		WeekView view = new WeekView(_context, null, _paints, _data);
		listen(view);
		view.setDataSource(events());
		show(view);
		View grid = ((ViewGroup)view).getChildAt(0);
		// Hour rows are 43 dp high and the left bar 20 dp wide. The tap positions assume row 0
		// starts half an hour row below the top of the grid.
		float hour = DisplayMeasure.getInstance().scalePixelLength(43);
		float bar = DisplayMeasure.getInstance().scalePixelLength(20);
		float day = (grid.getWidth() - bar) / 7;
		// Column 2.5 is the middle of Wednesday the 14th, and 10.5 hour rows is 10:30, inside
		// event 1 (10:00 to 11:00).
		tap(grid, bar + 2.5f * day, hour / 2 + 10.5f * hour, false);
		// Column 4.5 is Friday the 16th, and 15.0 hour rows is 15:00, inside event 2 (14:00 to
		// 15:30).
		tap(grid, bar + 4.5f * day, hour / 2 + 15f * hour, false);
		// 9.6 hour rows is 9:36 on Friday, where there is no event, so the day callback reports
		// the half-hour slot 09:30.
		tap(grid, bar + 4.5f * day, hour / 2 + 9.6f * hour, false);
		assertEquals("[event 1, event 2, day 2025-05-16 09:30:00.000]", _reported.toString());
		assertEquals(date("2025-05-12 00:00"), view.getCurrentViewDateRange()[0]);
	}

	@Test
	public void workWeekShowsFridayEvents() throws Exception
	{
		CalendarData data = new CalendarData(date("2025-05-14 08:00"), false);
		WeekView view = new WeekView(_context, null, _paints, data);
		view.setOnSelectedEvent(() -> _reported.add("event " + data.getSelectedRow().getValueAsInt("Id")));
		view.setDataSource(events());
		show(view);
		View grid = ((ViewGroup)view).getChildAt(0);
		float hour = DisplayMeasure.getInstance().scalePixelLength(43);
		float bar = DisplayMeasure.getInstance().scalePixelLength(20);
		// Five columns this time, so 4.5 columns is still Friday, and 15:00 hits event 2.
		tap(grid, bar + 4.5f * (grid.getWidth() - bar) / 5, hour / 2 + 15f * hour, false);
		assertEquals("[event 2]", _reported.toString());
	}

	@Test
	public void dayShowsEventsOfTheCurrentDate() throws Exception
	{
		DayView view = new DayView(_context, null, _paints, _data);
		listen(view);
		view.setDataSource(events());
		show(view);
		View grid = ((ViewGroup)view).getChildAt(0);
		// The day view uses 50 dp hour rows and a single column, so only the vertical position
		// matters.
		float hour = DisplayMeasure.getInstance().scalePixelLength(50.0f);
		tap(grid, grid.getWidth() / 2, hour / 2 + 10.5f * hour, false);
		// A long press at 14.5 rows (14:30) falls on no event, so it asks for a new event at that
		// time of the current day.
		tap(grid, grid.getWidth() / 2, hour / 2 + 14.5f * hour, true);
		assertEquals("[event 1, new 2025-05-14 14:30:00.000]", _reported.toString());
	}

	@Test
	public void monthReportsTheDayTapped() throws Exception
	{
		MonthView view = new MonthView(_context, _paints, _data);
		listen(view);
		view.setDataSource(events());
		show(view);
		// The header is two day-text heights, and the rest is split into six week rows.
		float header = _paints.getDayTextPaint().getTextSize() * 2;
		float cell = (view.getHeight() - header) / 6;
		// The grid starts on Monday 2025-04-28. Row 2 is the week of 12 to 18 May, and column 4 is
		// Friday, so the tap gives the 16th.
		tap(view, view.getWidth() * 4.5f / 7, header + 2.5f * cell, false);
		// A long press on the top-left cell asks for a new event on 2025-04-28, the first day
		// shown, even though it lies in April.
		tap(view, view.getWidth() * 0.5f / 7, header + 0.5f * cell, true);
		assertEquals("[day 2025-05-16 00:00:00.000, new 2025-04-28 00:00:00.000]", _reported.toString());
		// Six rows of seven days starting on 28 April is 42 days, so the range ends at 2025-06-08
		// 23:59:59.999.
		assertEquals(date("2025-06-08 23:59").getTime() + 59999, view.getCurrentViewDateRange()[1].getTime());
	}

	@Test
	public void listSortsFiltersAndSelectsEvents() throws Exception
	{
		ListView view = new ListView(_context, null, _data);
		listen(view);
		view.setDataSource(events());
		android.widget.ListView list = (android.widget.ListView)view.getChildAt(1);
		assertEquals(3, list.getAdapter().getCount());
		// After sorting by start date, position 1 is event 2 (16 May), and selecting it also moves
		// the selected date to that event's start.
		list.performItemClick(null, 1, 1);
		assertEquals("[event 2]", _reported.toString());
		assertEquals(date("2025-05-16 14:00"), _data.getSelectedDate());
		view.openOrCloseSearchPanel();
		((EditText)view.getChildAt(0)).setText("poznań");
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(view.getTitleName());
	}

	@Test
	public void panelReportsItsSizeInDip()
	{
		float density = DisplayMeasure.getInstance().getDensity();
		// DisplayMeasure is a shared singleton, so the old density is restored in finally. At
		// density 2, a 200x100 px panel reports 100x50 dip.
		DisplayMeasure.getInstance().initialize(2f);
		try
		{
			Panel panel = new Panel(_context);
			panel.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
			panel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			assertEquals(100, panel.getControlWidth().getLength());
			assertEquals(50, panel.getControlHeight().getLength());
		}
		finally
		{
			DisplayMeasure.getInstance().initialize(density);
		}
	}

	@Test
	public void wrappedTileIsHighEnoughForItsImageAndText()
	{
		Tile tile = new Tile(_context);
		GradientDrawable image = new GradientDrawable();
		image.setSize(40, 40);
		tile.setImage(image);
		tile.setDescriptionText("Kontrahenci");
		tile.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// With unspecified height, the tile must be at least as tall as the 40 px image plus one
		// 12-unit text line.
		tile.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue(tile.getMeasuredHeight() >= 40 + DisplayMeasure.getInstance().scaleFontSize(12));
	}

	@Test
	public void tileSpacerAndPanelReportTheirSizeInDip()
	{
		float density = DisplayMeasure.getInstance().getDensity();
		DisplayMeasure.getInstance().initialize(2f);
		try
		{
			for (View view : new View[] { new Tile(_context), new VerticalSpacer(_context), new ScrollPanel(_context) })
			{
				view.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
				view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
				// The class name is the assertion message, so a failure shows which of the three
				// controls reported a wrong size.
				assertEquals(view.getClass().getSimpleName(), 100, ((IControl)view).getControlWidth().getLength());
				assertEquals(view.getClass().getSimpleName(), 50, ((IControl)view).getControlHeight().getLength());
			}
		}
		finally
		{
			DisplayMeasure.getInstance().initialize(density);
		}
	}

	@Test
	public void aNullHardValueUnlocksTileSpacerAndPanel()
	{
		for (View view : new View[] { new Tile(_context), new VerticalSpacer(_context), new ScrollPanel(_context) })
		{
			IControl control = (IControl)view;
			control.setHardEnabled(false);
			control.setHardVisible(false);
			// Setting a hard value back to null releases the lock, so the plain setEnabled and
			// setVisible calls that follow take effect again.
			control.setHardEnabled(null);
			control.setHardVisible(null);
			control.setEnabled(true);
			control.setVisible(true);
			assertTrue(view.getClass().getSimpleName(), view.isEnabled() && control.isVisible());
		}
	}

	@Test
	public void tileRedrawsTheAmountItsSourceLoads() throws Exception
	{
		Tile tile = new Tile(_context);
		tile.setAmountMapping("ShortName");
		tile.setAmountVisibility(true);
		DataSource source = events();
		tile.setDataSource(source);
		show(tile);
		// The flag is cleared after the first layout, so only the load below can set it again.
		shadowOf(tile).clearWasInvalidated();
		source.load();
		assertTrue(shadowOf(tile).wasInvalidated());
	}

	/** Draws the tile and gives each text it drew with its baseline and colour. */
	private static List<Object[]> drawnTexts(Tile tile, int width, int height)
	{
		List<Object[]> texts = new ArrayList<Object[]>();
		tile.layout(0, 0, width, height);
		// Only this drawText overload is recorded, with its text, baseline y and paint colour, and
		// nothing is actually painted.
		tile.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.add(new Object[] { text, y, paint.getColor() });
			}
		});
		return texts;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wrappedTileDrawsTheAmountBelowTheSecondDescriptionLine()
	{
		Tile tile = new Tile(_context);
		tile.setWrappedText(true);
		tile.setAmountText("5");
		String text = "Dokumenty magazynowe";
		tile.setDescriptionText(text);
		Paint paint = new Paint();
		paint.setTextSize(DisplayMeasure.getInstance().scaleFontSize(12));
		// The width is the text's own width plus 10 px, and the padding of 20 px on each side
		// leaves less room than that, so the description wraps onto two lines.
		int width = (int)paint.measureText(text) + 10;
		tile.setPadding(20, 0, 20, 0);
		List<Object[]> texts = drawnTexts(tile, width, 300);
		// Three texts are drawn: the two description lines and then the amount.
		assertEquals(3, texts.size());
		float lastDescription = (Float)texts.get(1)[1];
		assertTrue("amount at " + texts.get(2)[1] + ", second description line at " + lastDescription, (Float)texts.get(2)[1] >= lastDescription + paint.getTextSize());
	}

	@Test
	public void tileThatCannotBeEnabledIsDrawnDisabled()
	{
		Tile tile = new Tile(_context);
		GradientDrawable image = new GradientDrawable();
		image.setSize(40, 40);
		tile.setImage(image);
		tile.setDescriptionText("Kontrahenci");
		tile.setAmountVisibility(false);
		tile.setEnabled(true);
		// The tile is enabled but not allowed to be enabled, so its text is drawn grey (144, 144,
		// 144) and its image at half alpha (128).
		tile.setCanBeEnabled(false);
		List<Object[]> texts = drawnTexts(tile, 200, 200);
		assertEquals(Color.rgb(144, 144, 144), texts.get(0)[2]);
		assertEquals(128, image.getAlpha());
	}
}
