/*
 * Opaque grey ARGB text color used for disabled controls.
 */
package ZallaTia.Controls.Settings;

public class TextColorSettings
{
	public static final int DisabledTextColor = 0xFF9E9E9E;
}
