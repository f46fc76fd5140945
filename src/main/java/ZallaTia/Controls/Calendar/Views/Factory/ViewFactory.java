/*
 * Lazily builds and caches one display view per calendar view mode, giving each view the binary
 * service, paints and calendar data passed to the constructor (the month view gets no binary
 * service, the list view no paints). getView creates a view on the first request for its mode and
 * then keeps returning that same instance. State held inside a view therefore survives switching
 * between modes, and clear forwards to every view built so far.
 */
package ZallaTia.Controls.Calendar.Views.Factory;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Day.DayView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.List.ListView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Month.MonthView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Week.WeekView;
import ZallaTia.Controls.Calendar.Views.ViewMode;

import android.content.Context;

public class ViewFactory
{
	private CalendarPaints _calendarPaints;
	private IBinaryService _binaryProvider;
	private CalendarData _calendarData;
	private IDisplayView _dayScrollView;
	private IDisplayView _listLayout;
	private IDisplayView _monthLayout;
	private IDisplayView _weekScrollView;

	public ViewFactory(IBinaryService binaryProvider, CalendarPaints paints, CalendarData calendarData)
	{
		_binaryProvider = binaryProvider;
		_calendarPaints = paints;
		_calendarData = calendarData;
	}
	
	/**
	 * The context is used only when the view for this mode is first created; later calls return
	 * the cached view and ignore it. Any mode not listed returns null.
	 */
	public IDisplayView getView(Context context, ViewMode viewMode) throws LibraryException
	{
		switch(viewMode)
		{
			case DayView:
				if(_dayScrollView == null) _dayScrollView = new DayView(context, _binaryProvider, _calendarPaints, _calendarData);
				return _dayScrollView;
				
			case ListView:
				if(_listLayout == null) _listLayout = new ListView(context, _binaryProvider, _calendarData); 
				return _listLayout;
				
			case MonthView:
				if(_monthLayout == null) _monthLayout = new MonthView(context, _calendarPaints, _calendarData);
				return _monthLayout;
				
			case WeekView:
				if(_weekScrollView == null) _weekScrollView = new WeekView(context, _binaryProvider, _calendarPaints, _calendarData);
				return _weekScrollView;
				
			default:
				return null;
		}
	}
	
	/**
	 * Only views already created are cleared, and they stay cached, so the next getView hands back
	 * the same cleared instance.
	 */
	public void clear()
	{
		if(_dayScrollView != null) _dayScrollView.clear();
		if(_listLayout != null) _listLayout.clear();
		if(_monthLayout != null) _monthLayout.clear();
		if(_weekScrollView != null) _weekScrollView.clear();
	}
}
