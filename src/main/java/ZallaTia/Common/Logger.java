/*
 * Writes messages to the Android log at debug, error or warning level, only when Debug.isDebug()
 * is true and the message is non-null, under the tag from Tag.getName().
 */
package ZallaTia.Common;

import android.util.Log;

public class Logger 
{
	public static void logMessage(LogType type, String message)
	{
		if ((Debug.isDebug() == true) && (message != null))
		{
			String tag = Tag.getName();
		
			switch (type)
			{
				default:
				case Debug:
					Log.d(tag, message);
					break;
				case Error:
					Log.e(tag, message);
					break;
				case Warning:
					Log.w(tag, message);
					break;
			}
		}
	}
	
	public static void logMessage(LogType type, String message, String objectName)
	{
		logMessage(type, buildMessage(message, objectName));
	}
	
	/**
	 * message must be non-null, since the StringBuilder is built from it; objectName is appended
	 * after a space when present.
	 */
	private static String buildMessage(String message, String objectName)
	{
		StringBuilder sb = new StringBuilder(message);
		if (objectName != null)
		{
			sb.append(' ');
			sb.append(objectName);
		}
		return sb.toString();
	}

	public enum LogType
	{
		Error,
		Warning,
		Debug
	}
	
}
