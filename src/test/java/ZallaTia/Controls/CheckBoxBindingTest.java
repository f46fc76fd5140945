/*
 * Checks that a Binding between a CheckBox and a settings object writes the new checked state back
 * when the box is clicked. It covers a boxed Boolean property and a primitive boolean one.
 */
package ZallaTia.Controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZallaTia.Common.Validation.Binding;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckBoxBindingTest
{
	public static class Settings
	{
		/**
		 * Starts as false, not null, so the one click below moves it to TRUE.
		 */
		private Boolean _print = false;

		public Boolean getPrint() { return _print; }

		public void setPrint(Boolean print) { _print = print; }
	}

	public static class PlainSettings
	{
		private boolean _print;

		public boolean getPrint() { return _print; }

		public void setPrint(boolean print) { _print = print; }
	}

	@Test
	public void clickWritesTheValueBack() throws Exception
	{
		Settings settings = new Settings();
		CheckBox checkBox = new CheckBox(RuntimeEnvironment.getApplication());
		// Binds the settings object's Print property to the box's IsChecked.
		checkBox.addBinding(new Binding(settings, checkBox, "Print", "IsChecked"));

		// One click on an unchecked box checks it, and the binding passes the new value to the
		// settings object.
		checkBox.performClick();

		assertTrue(checkBox.isChecked());
		assertEquals(Boolean.TRUE, settings.getPrint());
	}

	@Test
	public void clickWritesTheValueBackToAPrimitiveSetter() throws Exception
	{
		PlainSettings settings = new PlainSettings();
		CheckBox checkBox = new CheckBox(RuntimeEnvironment.getApplication());
		// The same binding names as above, but here the getter and setter take a primitive boolean
		// instead of a Boolean.
		checkBox.addBinding(new Binding(settings, checkBox, "Print", "IsChecked"));

		checkBox.performClick();

		assertTrue(settings.getPrint());
	}
}
