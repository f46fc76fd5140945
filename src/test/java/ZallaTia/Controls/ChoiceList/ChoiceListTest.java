/*
 * Checks that a ChoiceList in multiple-choice mode keeps its selection in step with its rows: an
 * item removed after selection must leave both getSelectedItems and that row's own selected flag.
 */
package ZallaTia.Controls.ChoiceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoiceListTest
{
	@Test
	public void returnsChosenItems()
	{
		List<ChoiceListRow> rows = Arrays.asList(new ChoiceListRow(1, "Tak"), new ChoiceListRow(2, "Nie"), new ChoiceListRow(3, "Brak"));
		ChoiceList list = new ChoiceList(RuntimeEnvironment.getApplication());
		list.setAdapter(new ChoiceListCollectionAdapter(RuntimeEnvironment.getApplication(), rows, ListView.CHOICE_MODE_MULTIPLE));

		// Ids 1 and 3 are the ids given to ChoiceListRow, not positions; after id 1 is removed
		// only id 3 remains, which is the row at position 2.
		list.setSelectedItems(Arrays.asList(1, 3));
		list.removeSelectedItem(1);

		assertEquals(Arrays.asList(3), list.getSelectedItems());
		assertTrue(((ChoiceListRow) list.getCustomAdapter().getItem(2)).isSelected());
		assertFalse(((ChoiceListRow) list.getCustomAdapter().getItem(0)).isSelected());
	}
}
