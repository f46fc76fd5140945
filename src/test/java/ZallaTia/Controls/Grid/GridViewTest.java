/*
 * Checks that removing a control from a GridView also removes it from the adapter, leaving the
 * other control at position 0.
 */
package ZallaTia.Controls.Grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ZallaTia.Controls.Label;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridViewTest
{
	@Test
	public void removesControl()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GridView grid = new GridView(activity);
		Label first = new Label(activity);
		Label second = new Label(activity);
		// A null layout info is passed; both labels become adapter items in the order they are
		// added.
		grid.addControl(first, null);
		grid.addControl(second, null);

		grid.removeControl(first);

		assertEquals(1, grid.getAdapter().getCount());
		assertSame(second, grid.getAdapter().getItem(0));
	}
}
