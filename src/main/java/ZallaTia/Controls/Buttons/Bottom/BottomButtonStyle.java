/*
 * Three bottom bar kinds: normal buttons, image buttons, or none.
 */
package ZallaTia.Controls.Buttons.Bottom;

public enum BottomButtonStyle
{
	Normal, Image, None
}
