package ZallaTia.Controls.Dialog;

import android.view.View;

/** Click on a dialog button; returning true closes the dialog. */
public interface OnClickListener
{
	boolean onClick(View view);
}
