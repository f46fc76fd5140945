/*
 * Callback given a text control's new value; it may throw.
 */
package ZallaTia.Controls.TextBox;

public interface OnTextChanged
{
	void changed(String newValue) throws Exception;
}
