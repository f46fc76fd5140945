/*
 * Checks that the action and cancel buttons of TextBottomButtons run their own click listeners,
 * found by the text set on them.
 */
package ZallaTia.Controls.Buttons.Bottom;

import static org.junit.Assert.assertEquals;

import ZallaTia.Controls.Buttons.Button;

import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextBottomButtonsTest
{
	@Test
	public void pressedButtonCallsItsHandler()
	{
		TextBottomButtons buttons = new TextBottomButtons(RuntimeEnvironment.getApplication());
		buttons.setActionButtonText("Zapisz");
		buttons.setCancelButtonText("Anuluj");
		final StringBuilder pressed = new StringBuilder();
		buttons.setOnActionButtonClickListener(v -> pressed.append("zapisz "));
		buttons.setOnCancelButtonClickListener(v -> pressed.append("anuluj "));

		// Cancel is pressed before action, so the recorded order also shows that each press ran
		// only its own listener.
		button(buttons, "Anuluj").performClick();
		button(buttons, "Zapisz").performClick();

		assertEquals("anuluj zapisz ", pressed.toString());
	}

	/**
	 * Returns the first direct Button child whose text equals the given text. It fails the test
	 * with an AssertionError when none matches.
	 */
	private static Button button(ViewGroup bar, String text)
	{
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof Button && text.equals(((Button)bar.getChildAt(i)).getText().toString()))
				return (Button)bar.getChildAt(i);
		throw new AssertionError("brak przycisku " + text);
	}
}
