/*
 * Callback that receives the new date and time as a Calendar.
 */
package ZallaTia.Controls.DateTime.Factory;

import java.util.Calendar;

public interface OnDateTimeChanged
{
	void changed(Calendar dateTime);
}
