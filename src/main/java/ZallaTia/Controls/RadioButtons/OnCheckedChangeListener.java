package ZallaTia.Controls.RadioButtons;

import android.view.View;

/** Told when a tri-state button changes; checked is null for the third (unknown) state. */
public interface OnCheckedChangeListener
{
	void onCheckedChanged(View view, Boolean checked) throws Exception;
}
