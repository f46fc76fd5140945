/*
 * Label that shows fixed gray separator text, only as wide as the text and vertically centered in
 * the row line.
 */
package ZallaTia.Controls.MultiRowList.Separator;

import ZallaTia.Controls.Label;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

/** The given text (e.g. " / ") between two columns. */
public class TextSeparator extends Label implements ISeparator
{
	public TextSeparator(Context context, String space)
	{
		super(context);
		setText(space);
		setTextColor(Color.rgb(102, 102, 102));
		setGravity(Gravity.CENTER_VERTICAL);
		// Matching the parent's height lets CENTER_VERTICAL line the text up with the middle of
		// the row line.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
