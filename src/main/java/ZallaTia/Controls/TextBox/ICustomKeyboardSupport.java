package ZallaTia.Controls.TextBox;

import ZallaTia.Controls.Keyboard.Keyboard;

/** A text control that can type through the app's own keyboard. */
public interface ICustomKeyboardSupport
{
	void setKeyboard(Keyboard keyboard);
}
