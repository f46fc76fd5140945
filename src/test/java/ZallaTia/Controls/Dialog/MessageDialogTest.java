/*
 * Shows a MessageDialog and clicks its buttons through the real view tree, finding each by its
 * visible text with a recursive search. Each button must call its own listener once. After the
 * action listener, which returns true, the dialog is no longer showing.
 */
package ZallaTia.Controls.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest
{
	@Test
	public void showsMessageAndButtonsCallTheirListeners()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] clicks = new int[2];
		MessageDialog dialog = new MessageDialog();
		dialog.createDialog(activity, "Uwaga", "Usunąć dokument?");
		dialog.setActionButtonText("Tak");
		dialog.setCancelButtonText("Nie");
		dialog.setActionButtonListener(v -> { clicks[0]++; return true; });
		dialog.setCancelButtonListener(v -> { clicks[1]++; return false; });
		dialog.showDialog();

		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		View root = shown.getWindow().getDecorView();
		assertNotNull(find(root, "Usunąć dokument?"));
		find(root, "Nie").performClick();
		assertEquals(1, clicks[1]);
		find(root, "Tak").performClick();
		assertEquals(1, clicks[0]);
		assertFalse(shown.isShowing());
	}

	/**
	 * Depth-first search for a TextView whose text equals the argument and that is shown; hidden
	 * views with the same text are skipped, and null is returned when nothing matches.
	 */
	private static TextView find(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView)view).getText().toString()) && view.isShown())
			return (TextView)view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				TextView found = find(((ViewGroup)view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
