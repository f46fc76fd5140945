/*
 * Callback that receives the integer key code of a clicked key.
 */
package ZallaTia.Controls.Keyboard;

public interface OnKeyClickListener
{
	void keyClicked(int keycode);
}
