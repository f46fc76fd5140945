package ZallaTia.Controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Spacer
{
	/** Empty view of the given width (pixels) for a horizontal row. */
	public static View getHSpacer(Context context, int width)
	{
		View spacer = new View(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		return spacer;
	}
}
