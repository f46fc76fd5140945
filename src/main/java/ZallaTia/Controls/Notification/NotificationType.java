/*
 * Three kinds of notification, from plain information up to an error.
 */
package ZallaTia.Controls.Notification;

public enum NotificationType
{
	Info, Warning, Error
}
