/*
 * A callback that receives the selected day's date. The handler may throw.
 */
package ZallaTia.Controls.Calendar.Listeners;

import java.util.Date;

public interface OnDaySelected
{
	void selected(Date date) throws Exception;
}
