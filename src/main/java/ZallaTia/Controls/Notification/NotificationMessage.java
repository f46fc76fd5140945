package ZallaTia.Controls.Notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of taps on text-only notifications: the tap only removes the application's
 * notifications, it opens no window.
 */
public class NotificationMessage extends BroadcastReceiver
{
	private static NotificationManager _notificationManager;

	public static void initialize(NotificationManager notificationManager, String applicationName)
	{
		_notificationManager = notificationManager;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (_notificationManager != null)
			_notificationManager.cancelAll();
	}
}
