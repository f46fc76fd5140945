/*
 * Radio button whose setVisible uses GONE for hidden, so a hidden button takes no space in its
 * layout.
 */
package ZallaTia.Controls.RadioButtons;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButton extends AppCompatRadioButton
{
	public RadioButton(Context context)
	{
		super(context);
	}

	public void setVisible(boolean visible) { setVisibility(visible ? View.VISIBLE : View.GONE); }
}
