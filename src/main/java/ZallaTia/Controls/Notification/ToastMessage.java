package ZallaTia.Controls.Notification;

import android.content.Context;

/** Holds the application context that toasts are shown in. */
public class ToastMessage
{
	private static Context _context;

	public static void initialize(Context context) { _context = context.getApplicationContext(); }
}
