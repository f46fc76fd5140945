package ZallaTia.Controls.ComboBox;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public enum ComboBoxStyle
{
	Normal, Button;

	/** The activity behind a (wrapped) context, or the context itself when there is none. */
	public static Context getActivity(Context context)
	{
		Context current = context;
		while (current instanceof ContextWrapper)
		{
			if (current instanceof Activity)
				return current;
			current = ((ContextWrapper)current).getBaseContext();
		}
		return context;
	}
}
