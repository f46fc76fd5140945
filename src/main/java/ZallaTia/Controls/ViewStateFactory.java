package ZallaTia.Controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ViewStateFactory
{
	/** Background showing the pressed drawable while the view is pressed. */
	public static Drawable createStates(Drawable normal, Drawable pressed)
	{
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] {}, normal);
		return states;
	}
}
