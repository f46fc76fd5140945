/*
 * A callback that receives the calendar's new ViewMode. The handler may throw.
 */
package ZallaTia.Controls.Calendar.Listeners;

import ZallaTia.Controls.Calendar.Views.ViewMode;

public interface OnViewModeChanged
{
	void viewModeChanged(ViewMode viewMode) throws Exception;
}
