/*
 * Lists the four layouts in which a calendar can be shown.
 */
package ZallaTia.Controls.Calendar.Views;

public enum ViewMode
{
	ListView, DayView, WeekView, MonthView
}
