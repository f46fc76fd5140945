/*
 * Opens the SignatureEdit drawing dialog and draws one stroke on its canvas with synthetic touch
 * events. It confirms with the bottom action button and checks that a non-empty PNG file reaches
 * the bound Document through Binding. The generic find helper walks the dialog's view tree
 * depth-first to reach the canvas and the buttons by type.
 */
package ZallaTia.Controls.Signature;

import static org.junit.Assert.assertTrue;

import ZallaTia.Common.Validation.Binding;
import ZallaTia.Controls.Buttons.Bottom.BottomButtons;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SignatureEditTest
{
	public static class Document
	{
		/**
		 * Starts null; the test reads the file path from it after confirming the dialog.
		 */
		private SignatureFile _signature;

		public SignatureFile getSignature() { return _signature; }

		public void setSignature(SignatureFile signature) { _signature = signature; }
	}

	/**
	 * Returns the first view of the given type in depth-first order, including the argument
	 * itself, or null when none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void drawnSignatureIsSavedAsFile() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignatureEdit signature = new SignatureEdit(activity, null, null, null, false, null, false);
		Document document = new Document();
		signature.addBinding(new Binding(document, signature, "Signature", "SignatureFile"));

		signature.performClick();
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		SignatureEdit.SignatureCanvas canvas = find(root, SignatureEdit.SignatureCanvas.class);
		// Down, move and up events form one stroke from (10,10) through (60,40) to (90,20), with
		// event times 0, 10 and 20 keeping them in order.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
		find(root, BottomButtons.class).performActionButtonClick();

		File file = new File(document.getSignature().getPath());
		assertTrue(file.getName().endsWith(".png"));
		assertTrue(file.length() > 0);
		assertTrue(signature.hasValue());
	}
}
