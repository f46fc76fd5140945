/*
 * A callback with no arguments for creating a new event. Handlers may throw.
 */
package ZallaTia.Controls.Calendar.Listeners;

public interface OnNewEvent
{
	void createEvent() throws Exception;
}
