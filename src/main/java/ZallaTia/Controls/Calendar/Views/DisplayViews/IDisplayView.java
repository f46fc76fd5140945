package ZallaTia.Controls.Calendar.Views.DisplayViews;

import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.DataSource.IDataSource;

import java.util.Date;

/** A calendar view mode; implementations are Views. */
public interface IDisplayView
{
	void clear();

	/** Reloads the events of the current date range from the data source and redraws. */
	void refresh() throws Exception;

	void setDataSource(IDataSource dataSource) throws Exception;

	Date getScrolledTime();

	void setScrolledTime(Date date);

	String getTitleName();

	/** First and last moment shown. */
	Date[] getCurrentViewDateRange();

	void setOnDaySelected(OnDaySelected onDaySelected);

	void setOnNewEvent(OnNewEvent onNewEvent);

	void setOnSelectedEvent(OnSelectedEvent onSelectedEvent);

	void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent);
}
