/*
 * Tests Wizard step navigation, edit mode and step removal, plus the Tab control's circle header
 * and tab removal. HostActivity gives the controls an Activity that implements IActivity with
 * inert members. Steps are added with addControl, and afterInitialize is called before any
 * navigation. The tests then drive handleNextClicked, handlePrevClicked, setCurrentTab and
 * removeControl. They inspect the resulting titles, indices and the visibility of circles and tab
 * views.
 */
package ZallaTia.Controls.Wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.IActivity;
import ZallaTia.Common.OnActivityResult;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Common.OnBackButtonPressed;
import ZallaTia.Common.OnOrientationChanged;
import ZallaTia.Common.OnSearchButtonPressed;
import ZallaTia.Controls.Buttons.Bottom.BottomButtons;
import ZallaTia.Controls.RadioButtons.CircleProgress;
import ZallaTia.Controls.Tab.Tab;
import ZallaTia.Controls.Tab.TabPage;
import ZallaTia.Controls.Tab.TabsStyle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardTest
{
	/**
	 * Every IActivity member returns 0 or null or does nothing, so nothing in these tests reacts
	 * to titles, toasts or back presses.
	 */
	public static class HostActivity extends Activity implements IActivity
	{
		public int getContainerId() { return 0; }
		public int getContainerBaseViewId() { return 0; }
		public int getUniqueContainerId() { return 0; }
		public int getUniqueCommandContainerId() { return 0; }
		public int getCommandContainerId() { return 0; }
		public View getContentView() { return null; }
		public int getOrientation() { return 0; }
		public void setIgnoreBackKey(boolean value) { }
		public void setOnOrientationChanged(OnOrientationChanged listener) { }
		public void setWindowTitle(String title) { }
		public void setSubtitle(String title) { }
		public void showToast(String message) { }
		public void setSuccess(boolean success) { }
		public void setOnActivityResult(OnActivityResult listener) { }
		public void setOnBackButtonPressed(OnBackButtonPressed listener) { }
		public void setOnSearchButtonPressed(OnSearchButtonPressed listener) { }
		public void setHideHomeMenuItem(boolean value) { }
		public void setOnActivityStateChanged(OnActivityStateChanged listener) { }
	}

	@Test
	public void movesBetweenStepsAndSavesAtTheEnd() throws Exception
	{
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Wizard wizard = new Wizard(activity);
		Step first = new Step(activity);
		first.setTitle("Dane");
		Step last = new Step(activity);
		last.setTitle("Podsumowanie");
		// The last step is of type End; its bottom action button is what must trigger the save
		// listener.
		last.setStepType(StepType.End);
		wizard.addControl(first, new ControlLayoutInfo(0, null));
		wizard.addControl(last, new ControlLayoutInfo(1, null));
		boolean[] saved = {false};
		wizard.setOnSaveClicked(() -> saved[0] = true);
		// Called once all steps are added; the wizard then starts at index 0.
		wizard.afterInitialize();
		assertEquals(0, wizard.getCurrentStepIndex());

		wizard.handleNextClicked();
		// Next moves from index 0 to the End step, seen by its title, and Prev returns to index 0.
		assertEquals("Podsumowanie", wizard.getCurrentStepTitle());
		wizard.handlePrevClicked();
		assertEquals(0, wizard.getCurrentStepIndex());
		// Back on the last step, its bottom buttons are taken as the step's final child; the
		// action click must call the save listener and leave the step attached.
		wizard.handleNextClicked();
		((BottomButtons) last.getChildAt(last.getChildCount() - 1)).performActionButtonClick();

		assertTrue(saved[0]);
		assertNotNull(last.getParent());
	}

	@Test
	public void editModeOpensEachStepOnce() throws Exception
	{
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Wizard wizard = new Wizard(activity);
		// In Edit state the test expects setCurrentTab indices to start at 1 for the first step:
		// tab 1 shows Dane and tab 2 shows Adres.
		wizard.setDialogState(Wizard.DialogState.Edit);
		for (String title : new String[]{"Dane", "Adres"})
		{
			Step step = new Step(activity);
			step.setTitle(title);
			// Both steps use layout index 0 and are expected to keep the order in which they are
			// added.
			wizard.addControl(step, new ControlLayoutInfo(0, null));
		}
		wizard.afterInitialize();

		wizard.setCurrentTab(1);
		assertEquals("Dane", wizard.getCurrentStepTitle());
		wizard.setCurrentTab(2);
		assertEquals("Adres", wizard.getCurrentStepTitle());
	}

	@Test
	public void circlesTabsShowACirclePerPageInTheHeader() throws Exception
	{
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// With the Circles style, each added page must add one circle to the CircleProgress in the
		// header, so two pages give two circles.
		Tab tab = new Tab(activity, true);
		tab.setTabsStyle(TabsStyle.Circles);
		tab.addPage("Dane", new TabPage(activity));
		tab.addPage("Adres", new TabPage(activity));

		// The header is three levels below the tab itself and the circles are its last child, so
		// this lookup breaks if that nesting changes.
		ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) tab.getChildAt(0)).getChildAt(0)).getChildAt(0);
		CircleProgress circles = (CircleProgress) header.getChildAt(header.getChildCount() - 1);
		assertEquals(2, circles.getChildCount());
	}

	@Test
	public void aRemovedTabPageLeavesTheTabStrip() throws Exception
	{
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Tab tab = new Tab(activity);
		TabPage kept = new TabPage(activity);
		kept.setIndicator("Dane");
		TabPage removed = new TabPage(activity);
		removed.setIndicator("Adres");
		tab.addControl(kept, new ControlLayoutInfo(0, null));
		// Removal hides the page's strip entry instead of deleting it: the removed tab view at
		// index 1 becomes GONE while the kept one at index 0 stays VISIBLE.
		tab.addControl(removed, new ControlLayoutInfo(1, null));

		tab.removeControl(removed);

		// The strip is reached as the parent of the kept page's view.
		TabWidget strip = (TabWidget) kept.getView().getParent();
		assertEquals(View.VISIBLE, strip.getChildTabViewAt(0).getVisibility());
		assertEquals(View.GONE, strip.getChildTabViewAt(1).getVisibility());
	}

	@Test
	public void removedStepLosesItsCircle() throws Exception
	{
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Wizard wizard = new Wizard(activity);
		Step[] steps = new Step[3];
		for (int i = 0; i < steps.length; i++)
		{
			steps[i] = new Step(activity);
			steps[i].setTitle("Krok " + i);
			// Three steps; removing the middle one must hide only its circle at index 1, so the
			// circles keep their indexes instead of shifting.
			wizard.addControl(steps[i], new ControlLayoutInfo(0, null));
		}
		wizard.afterInitialize();

		wizard.removeControl(steps[1]);

		CircleProgress circles = findCircles(wizard);
		assertEquals(View.VISIBLE, circles.getChildAt(0).getVisibility());
		assertEquals(View.GONE, circles.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, circles.getChildAt(2).getVisibility());
	}

	/**
	 * Depth-first search returning the first CircleProgress under the view, the view itself
	 * included, or null.
	 */
	private static CircleProgress findCircles(View view)
	{
		if (view instanceof CircleProgress)
			return (CircleProgress) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				CircleProgress found = findCircles(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
