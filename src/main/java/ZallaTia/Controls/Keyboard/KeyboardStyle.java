/*
 * The two keyboard styles: Sliding and AlwaysVisible.
 */
package ZallaTia.Controls.Keyboard;

public enum KeyboardStyle
{
	Sliding, AlwaysVisible
}
