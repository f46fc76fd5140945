/*
 * Button whose visual style and minimum height can be read or set.
 */
package ZallaTia.Controls;

import ZallaTia.Controls.Buttons.ButtonStyle;

public interface IButton
{
	ButtonStyle getButtonStyle();
	void setButtonStyle(ButtonStyle style);
	void setMinHeight(int minHeight);
}
