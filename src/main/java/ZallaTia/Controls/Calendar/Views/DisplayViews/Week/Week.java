/*
 * Draws one week of a calendar as an hour grid with one column per displayed day, places event
 * items in the columns and turns taps into selection, day or new-event callbacks. The constructors
 * build one SingleDayEvent per weekday, and addDisplayItem files each WeekDayEvent into the one
 * for its start date's weekday. relayout gives each of those containers its column rectangle.
 * drawBitmap paints the grid, the items and a now line, and a runnable refreshes that now line
 * every minute while the view is attached. CalendarData is shared state: the view reads week and
 * hour settings from it and writes the selected row and date back.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews.Week;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.CalendarMeasure;
import ZallaTia.Controls.Calendar.Drawer.NowLineDrawer;
import ZallaTia.Controls.Calendar.Items.DisplayItem;
import ZallaTia.Controls.Calendar.Items.EventItem;
import ZallaTia.Controls.Calendar.Items.SingleDayEvent;
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.BaseView;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Data.DataRow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

class Week extends BaseView {
	
    /**
     * Step in minutes that the now-line minute is rounded down to; at 1 the minute is kept as is.
     */
    private final static int TimerInterval = 1;	
    private final static long TimerIntervalMs = 60000;	
	private final static int RoundedTimeInterval = 15;
	/**
	 * Height of one hour row, 43 units scaled by the display; all vertical positions and the view
	 * height derive from it.
	 */
	private final static float HourHeight = DisplayMeasure.getInstance().scalePixelLength(43);
	private final static float HalfHourHeight = HourHeight / 2.0f;	
	/**
	 * Smallest height handed to the day containers for an event, a quarter of an hour.
	 */
	private final static float MinEventHeight = HalfHourHeight / 2.0f;
	/**
	 * Width of the left strip holding hour labels; day columns start to its right.
	 */
	private final static float HourBarWidth = DisplayMeasure.getInstance().scalePixelLength(20);
	private CalendarData _calendarData = null;
	private int _hoursCount = 0;
	private int _beginHour = 0;
	private int _endHour = 0;
	private float _dayWidth = 0;
	private int _nowHour = 0;
	private int _nowMinutes = 0;
	private GregorianCalendar _firstDayOfWeekDate = null;
	private GregorianCalendar _lastDayOfWeekDate = null;
    private Handler _handler = null;
    private OnSelectedEvent _onSelectedEvent = null;
    private OnNewEvent _onNewEvent = null;
    private OnCopyMoveEvent _onCopyMoveEvent = null;
	private OnDaySelected _onDaySelected = null;
	private CalendarPaints _calendarPaints = null;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is the Sunday container and index 1
     * the Monday one.
     */
    private List<SingleDayEvent> _singleDayEventCollection = new ArrayList<SingleDayEvent>(7);
	
		
	public Week(Context context, CalendarPaints calendarPaints, CalendarData calendarData) {
		super(context);
		// The handler must exist before initialize, because initialize runs the runnable and the
		// runnable posts itself to this handler.
		_handler = new Handler();
		initialize(context, calendarPaints, calendarData);
	}

	public Week(Context context, AttributeSet attrs, CalendarPaints calendarPaints, CalendarData calendarData) {
		super(context, attrs);
		_handler = new Handler();
		initialize(context, calendarPaints, calendarData);
	}

	private void initialize(Context context, CalendarPaints calendarPaints, CalendarData calendarData) {
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
		int daysInWeek = _calendarData.getDaysInWeek();
		for (int idx = 0; idx < daysInWeek; idx++) {
			SingleDayEvent spde = new SingleDayEvent(_calendarData);
			_singleDayEventCollection.add(spde);
		}
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        // Sets the current hour and minute and starts the one-minute refresh. The field is already
        // built, since field initializers run before the constructor body.
        _runnable.run();
        _beginHour = _calendarData.getDayHourBegin();
        _endHour = _calendarData.getDayHourEnd();
        // Both ends are included, so hours 8 to 17 give 10 rows.
        _hoursCount = _endHour - _beginHour + 1;
        calculateViewHeight();
	}
	
	@Override
	public void addDisplayItem(DisplayItem displayItem) throws LibraryException  {
		// Items other than WeekDayEvent fail this cast. The start date alone picks the column, so
		// an event is filed only under its start day.
		WeekDayEvent wde = (WeekDayEvent)displayItem;
        Date startDate = wde.getStartDate();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday, so a Wednesday start (4) goes into container 3. The
        // collection must hold at least seven containers for Saturday's index 6.
        calendarDay = calendarDay - 1;
        SingleDayEvent spde = _singleDayEventCollection.get(calendarDay);
        spde.add(displayItem);
		super.addDisplayItem(displayItem);
	}
	
	@Override
	public void removeAllDisplayItems() {
		// Empties the per-day containers as well as the base list, so no stale layout is left for
		// the next relayout.
		for (SingleDayEvent singleDayEvent : _singleDayEventCollection) {
			singleDayEvent.clear();
		}
		super.removeAllDisplayItems();
	}
	
	private void calculateViewHeight() {
        // With 10 hour rows the height is 10 times HourHeight, whatever the on-screen height is.
        float hight = HourHeight * ((float)_hoursCount);
        setViewHeight((int)hight);
	}
	
	@Override
	protected void relayout(boolean changed, int left, int top, int right, int bottom) {
		float width = right - left;
		float height = bottom - top;
		if (width > 0 && height > 0) {
			
	    	// The width left after the hour bar is split evenly among the displayed days, not
	    	// among all days of the week.
	    	_dayWidth = (width - HourBarWidth) / ((float)_calendarData.getDisplayDaysInWeekCount());
	    	int firstDay = _calendarData.getFirstDayOfWeek();
	    	int daysInWeek = _calendarData.getDaysInWeek();
            // Events start half an hour below the top because each hour's mark lies at
            // HalfHourHeight plus a whole number of rows.
            float beginY = top + HalfHourHeight;
            float endY = bottom;
            int idx = 0;
			for (SingleDayEvent event : _singleDayEventCollection) {
				idx++;
				// Maps a 1-based weekday to its column counted from the first day of the week.
				// With Monday first (2) and 7 days, Monday gives 0, Saturday gives (7-(2-7))%7 = 5
				// and Sunday gives 6. Columns at or beyond the displayed count lie past the right
				// edge.
				int dayPos = (daysInWeek - (firstDay - idx)) % daysInWeek;
	            float beginX = HourBarWidth + ((float)dayPos) * _dayWidth;
	            float endX = beginX + _dayWidth;
	            event.process(beginX, beginY, endX, endY, HalfHourHeight, HourHeight, MinEventHeight);
			}
			drawItems((int)width, (int)height);
		}
	}
	
    @Override
    protected void drawBitmap(Canvas canvas) {
    	int pixelsWidth = getWidth();
    	// Later draws paint over earlier ones: background, then events, then the now line, then
    	// the hour labels on top.
    	drawBackground(canvas);
    	super.onItemsDraw(canvas);
	    drawNowTime(canvas, (float)pixelsWidth);
        drawHourBar(canvas);
    }
    
    private void drawHourBar(Canvas canvas) {
		Paint hourTextpPaint = _calendarPaints.getHourTextPaint();
		float textSize = hourTextpPaint.getTextSize();
        // Each label baseline sits half a row down plus half the text size, so the text is roughly
        // centred on the hour mark at HalfHourHeight plus a whole number of rows.
        float y = ((HourHeight / 2.0f)) + (textSize / 2.0f);
        String s = null;
        int hour = _beginHour;
        float x = HourBarWidth / 2.0f;
        for (int idx = 0; idx < _hoursCount; idx++) {
        	s = Integer.toString(hour);
        	canvas.drawText(s, x, y, hourTextpPaint);  
            hour++;
            y += HourHeight;
		}
    }
        
    private void drawNowTime(Canvas canvas, float pixelsWidth) {
    	NowLineDrawer.drawNowLine(canvas, _calendarPaints, _nowHour, _nowMinutes, _beginHour, HourBarWidth, pixelsWidth, HourHeight);
    }

    private void drawBackground(Canvas canvas) {
    	
    	int width = getWidth();
    	int height = getViewHeight();
    	int byDays = _calendarData.getDisplayDaysInWeekCount();

    	Paint paintBackground = _calendarPaints.getBackgroundPaint();
    	canvas.drawPaint(paintBackground);
    	
    	drawTodayBackground(canvas, _dayWidth);
        drawDaysBackground(canvas, _dayWidth);

        Paint halfHourLine = _calendarPaints.getHalfHourLinePaint();
        // One more line than rows closes the grid at the bottom edge.
        int hours = _hoursCount + 1;
        float yBegin = 0.0f;
        for (int idx = 0; idx < hours; idx++) {
        	canvas.drawLine(0.0f, yBegin, width, yBegin, halfHourLine);
        	yBegin += HourHeight;
		}
        
        Paint hourLine = _calendarPaints.getHourLinePaint();
        float halfYBegin = HalfHourHeight;
        // These lines sit half a row below each row border, starting at the hour bar, on the same
        // y as the hour labels.
        for (int idx = 0; idx < _hoursCount; idx++) {
        	canvas.drawLine(HourBarWidth, halfYBegin, width, halfYBegin, hourLine);
        	halfYBegin += HourHeight;
        }
        
        float xDtart = HourBarWidth;
        // Draws one divider at the left of each displayed day; the hour-bar divider is the first
        // of these.
        for (int idx = 0; idx < byDays; idx++) {
            canvas.drawLine(xDtart, 0, xDtart, height, hourLine);
            xDtart += _dayWidth;
		}
        
    }
    
    private void drawDaysBackground(Canvas canvas, float dayWidth) {
    	int firstDay = _calendarData.getFirstDayOfWeek();
    	int daysInWeek = _calendarData.getDaysInWeek();
    	float viewHeight = getViewHeight();
    	int size = _singleDayEventCollection.size();
    	for (int idx = 0; idx < size; idx++) {
    		SingleDayEvent singleDayEvent = _singleDayEventCollection.get(idx);
    		if (singleDayEvent.hasAbsence()) {
    			Paint paintAbsence = _calendarPaints.getAbsencePaint();
    	    	int currDay = idx + 1;
    	    	// Uses the same 1-based weekday to column mapping as relayout, so the shading
    	    	// lines up with that day's events.
    	    	int dayPos = (daysInWeek - (firstDay - currDay)) % daysInWeek;
    	    	float beginX = HourBarWidth + ((float)dayPos) * _dayWidth;
    	    	float endX = beginX + _dayWidth;
    	    	canvas.drawRect(beginX, 0.0f, endX, viewHeight, paintAbsence);
    		}
    	}
    }
    
    private void drawTodayBackground(Canvas canvas, float dayWidth) {
    	
    	Paint todayBackgroundPaint = _calendarPaints.getTodayBackgroundPaint();
    	GregorianCalendar today = _calendarData.getTodayDate();
    	long todayTime = today.getTimeInMillis();
    	
    	_firstDayOfWeekDate = _calendarData.getFirstWeekDay();
    	long firstDayTime = _firstDayOfWeekDate.getTimeInMillis();

    	int day = _firstDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
    	int month = _firstDayOfWeekDate.get(Calendar.MONTH);
    	int year = _firstDayOfWeekDate.get(Calendar.YEAR);
    	int currentYear = today.get(Calendar.YEAR);
    	// The highlight is drawn only when the week's first day falls in today's year or the year before.
    	if (year == currentYear || year + 1 == currentYear) {
        	int countDays = _calendarData.getDisplayDaysInWeekCount();
    		// Rebuilt from year, month and day only, so the time fields are zero. It then moves
    		// forward by the displayed day count: a Monday first day with 5 displayed days ends at
    		// Saturday midnight.
    		_lastDayOfWeekDate = new GregorianCalendar(year, month, day);
    		_lastDayOfWeekDate.add(Calendar.DAY_OF_MONTH, countDays);
        	long lastDayTime = _lastDayOfWeekDate.getTimeInMillis();
        	// Both ends are inclusive. The column then comes from today's weekday through the same
        	// mapping as relayout.
        	if (firstDayTime <= todayTime && todayTime <= lastDayTime) {
            	int firstDay = _calendarData.getFirstDayOfWeek();
            	int daysInWeek = _calendarData.getDaysInWeek();
            	int todayDayOfWeek = today.get(Calendar.DAY_OF_WEEK);
            	int dayPos = (daysInWeek - (firstDay - todayDayOfWeek)) % daysInWeek;
            	float beginX = HourBarWidth + ((float)dayPos) * dayWidth;
            	float endX = beginX + dayWidth;
    			canvas.drawRect(beginX, 0.0f, endX, getViewHeight(), todayBackgroundPaint);
    		}
    	}
    }

    @Override
    protected void clicked(float x, float y, boolean longClick) throws Exception {
    	DataRow dataRow = null;
    	EventItem event = null;
    	Iterator<DisplayItem> iterator = getDisplayItemIterator();
    	DisplayItem displayItem = null;
    	// Stops at the first item whose area holds the point, so for overlapping items the earlier
    	// one in iteration order wins.
    	while(iterator.hasNext() && event == null) {
    		displayItem = iterator.next();
    		EventItem tmpEvent = (EventItem)displayItem; 
    		if (tmpEvent.hasPoint(x, y)) {
    			event = tmpEvent;
    			dataRow = tmpEvent.getEventRow();
    		}
    	}
    	// Both the row and the date are written on every click, so a click on empty space clears
    	// the selected row to null.
    	_calendarData.setSelectedRow(dataRow);
    	Date date = findDateOfWeek(x, y);
    	_calendarData.setSelectedDate(date);
    	if (longClick == false) {
        	if (event != null) {
        		// A short tap on an event goes only to the selection listener when one is set, and
        		// to the copy/move listener otherwise.
        		if (_onSelectedEvent != null) {
        			_onSelectedEvent.selectedEvent();
        		} else if (_onCopyMoveEvent != null) {
        			_onCopyMoveEvent.copyMoveEvent();
        		}
        	} else {
            	// A short tap on empty space scrolls to and reports the tapped slot; the date may
            	// be null when the tap lies left of the grid.
            	_calendarData.setScrolledDate(date);
            	if (_onDaySelected != null) {
                	_onDaySelected.selected(date);
            	}
        	}
    	} else {
    		// A long press asks for a new event only when the press maps to a date, whether or not
    		// it hit an existing event.
    		if (date != null) {
    			if (_onNewEvent != null) {
    				_onNewEvent.createEvent();
    			}
    		}
    	}
    }
    
    private Date findDateOfWeek(float x, float y) {
		float xPos = (x - HourBarWidth);
		// The cast truncates toward zero, so an x up to one day width left of the grid still gives
		// column 0. Only a point further left yields a negative value and a null result.
		int date = (int)(xPos / _dayWidth);
		if (date >= 0) {
	       	// Adds the scroll offset so a screen y becomes a y in the full-height grid.
	       	float yy = y + getScrollY();
	       	int minutes = CalendarMeasure.calculateMinutes(yy - HalfHourHeight, HourHeight) + _beginHour * 60;
	    	GregorianCalendar startOfWeek = _calendarData.getFirstWeekDay();
	    	startOfWeek.add(Calendar.DAY_OF_MONTH, date);
	    	// Rounds down to a quarter hour: 547 minutes becomes 540.
	    	minutes = minutes - (minutes % RoundedTimeInterval);
	    	// Sets the minute field to the full minute count and relies on GregorianCalendar's
	    	// default lenient mode to carry it over. A value of 540 becomes 9 hours past the hour
	    	// the first-week-day calendar already holds.
	    	startOfWeek.set(Calendar.MINUTE, minutes);
	    	startOfWeek.set(Calendar.SECOND, 0);
	    	startOfWeek.set(Calendar.MILLISECOND, 0);
	    	return startOfWeek.getTime();
		}
		return null;
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Removes any pending post before restarting, so reattaching never leaves two refresh
    	// loops running.
    	_handler.removeCallbacks(_runnable);
    	_runnable.run();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	// Stops the self-posting refresh so the handler holds no further callbacks once the view
    	// is detached.
    	_handler.removeCallbacks(_runnable);
    	super.onDetachedFromWindow();
    }
    
    public void setOnDaySelected(OnDaySelected daySelected) {
    	_onDaySelected = daySelected;
    }
    
    public void setOnNewEvent(OnNewEvent newEvent) {
    	_onNewEvent = newEvent;
    }
    
    public void setOnSelectedEvent(OnSelectedEvent selectedEvent) {
    	_onSelectedEvent = selectedEvent;
    }
    
    public void setOnCopyMoveEvent(OnCopyMoveEvent copyMoveEvent) {
    	_onCopyMoveEvent = copyMoveEvent;
    }
	
	public int getScrollYByDate(Date date) {
		int hours = date.getHours();
		// Subtracts half an hour so the target time lies below the top edge. For 10:15 with a
		// begin hour of 8 this passes 105 minutes to calculateMinutesHeight.
		int minutes = date.getMinutes() - 30;
		int totalMinutes = minutes + ((hours - _beginHour) * 60);
		return Float.valueOf(CalendarMeasure.calculateMinutesHeight(totalMinutes, HourHeight)).intValue();
	}

	@Override
	public Date getDateByScrollY(float scrollY) {
		int minutes = CalendarMeasure.calculateMinutes(scrollY, HourHeight);
		GregorianCalendar currentTime = _calendarData.getCurrentDateCopy();
		currentTime.set(Calendar.HOUR_OF_DAY, _beginHour);
		// Adds back the 30 minutes taken off in getScrollYByDate and relies on lenient rollover.
		// With a begin hour of 8, 105 minutes become minute 135, that is 10:15.
		currentTime.set(Calendar.MINUTE, minutes + 30);
		return currentTime.getTime();
	}
	
	
    // Refreshes the current time line and reschedules itself every minute.
    private final Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            GregorianCalendar calendar = new GregorianCalendar();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);            
            _nowHour = hours;
            int minutes = calendar.get(Calendar.MINUTE);
            _nowMinutes = (minutes - (minutes % TimerInterval));
            invalidate();
            // Reposts itself every 60000 ms; the loop stops only when onDetachedFromWindow removes
            // it.
            _handler.postDelayed(this, TimerIntervalMs);
            
        }
    };
    
}
