/*
 * Shows a toast at the bottom centre, raised by bottomPadding, with a non-empty title on its own
 * line above the message.
 */
package pl.zallatia.android.wapromobile.utils

import ZallaTia.Controls.Notification.NotificationType
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import pl.zallatia.android.wapromobile.Application

/**
 * Powiadomienia użytkownika w postaci komunikatu toast.
 */
object NotificationManager {
    @JvmStatic
    fun notifyUserByToast(message: String, title: String, type: NotificationType, context: Context?, bottomPadding: Int) {
        // Without a context, the application is used as the context.
        val ctx = context ?: Application.getInstance().application
        val text = if (title.isEmpty()) message else "$title\n$message"
        // Info messages use the short duration and every other type uses the long one.
        val toast = Toast.makeText(ctx, text, if (type == NotificationType.Info) Toast.LENGTH_SHORT else Toast.LENGTH_LONG)
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, bottomPadding)
        toast.show()
    }
}
