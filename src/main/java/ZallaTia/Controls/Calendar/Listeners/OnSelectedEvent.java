/*
 * A callback with no arguments fired when an event is selected. Handlers may throw.
 */
package ZallaTia.Controls.Calendar.Listeners;

public interface OnSelectedEvent
{
	void selectedEvent() throws Exception;
}
