package ZallaTia.Controls.OrderControl;

import android.content.Context;

/** Image of a combo box row. */
public class ImageView extends ZallaTia.Controls.ImageView
{
	public ImageView(Context context)
	{
		super(context);
	}
}
