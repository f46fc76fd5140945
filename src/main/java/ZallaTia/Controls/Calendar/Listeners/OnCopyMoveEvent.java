/*
 * A callback with no arguments for copying or moving an event. It may throw.
 */
package ZallaTia.Controls.Calendar.Listeners;

public interface OnCopyMoveEvent
{
	void copyMoveEvent() throws Exception;
}
