/*
 * Centred grey 16 sp text with a fixed message, set in the constructor and replaceable later with
 * setText.
 */
package ZallaTia.Controls;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** Text shown in place of an empty list. */
public class EmptyView extends AppCompatTextView
{
	private static final String EmptyText = "Brak danych do wyświetlenia";

	public EmptyView(Context context)
	{
		super(context);
		setText(EmptyText);
		setTextSize(16f);
		setTextColor(0xFF9E9E9E);
		setGravity(Gravity.CENTER);
	}
}
