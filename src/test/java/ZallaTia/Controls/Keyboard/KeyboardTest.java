/*
 * Places a sliding Keyboard next to an EditText, points it at the field and checks the popup it
 * opens. The popup must be at least as high as the keyboard's height constant, both when it opens
 * and after a configuration change is dispatched to the keyboard.
 */
package ZallaTia.Controls.Keyboard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest
{
	@Test
	public void slidingKeyboardPopupIsAsHighAsItsKeys()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		EditText edit = new EditText(activity);
		Keyboard keyboard = new Keyboard(activity);
		keyboard.setKeyboardStyle(KeyboardStyle.Sliding);
		layout.addView(edit);
		layout.addView(keyboard);
		activity.setContentView(layout);
		// Runs pending main-looper work so the layout is attached and measured before the keyboard
		// opens its popup.
		ShadowLooper.idleMainLooper();

		keyboard.setCurrentView(edit);
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.getHeight() >= keyboard.getKeyboardHeightConst());
		keyboard.dispatchConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		assertTrue(popup.getHeight() >= keyboard.getKeyboardHeightConst());
	}
}
