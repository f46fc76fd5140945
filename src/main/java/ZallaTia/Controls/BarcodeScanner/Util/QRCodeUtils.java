package ZallaTia.Controls.BarcodeScanner.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of QR code text with a pattern: a regular expression whose named groups are
 * the tags, e.g. {@code (?<Index>[^;]*);(?<SerialNumber>[^;]*)}.
 */
public class QRCodeUtils
{
	public static boolean isCodeCorrect(String code, String pattern)
	{
		return code != null && Pattern.compile(pattern).matcher(code).matches();
	}

	/** The text of the tag's group, or null when the code does not match or lacks the tag. */
	public static String getValueByTag(String code, String pattern, String tag)
	{
		if (code == null)
			return null;
		Matcher matcher = Pattern.compile(pattern).matcher(code);
		try
		{
			return matcher.matches() ? matcher.group(tag) : null;
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
	}
}
