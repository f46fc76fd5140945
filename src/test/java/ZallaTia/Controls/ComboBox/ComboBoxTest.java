/*
 * Exercises ComboBox and ComboBoxAdapter over a DataSource built from an in-memory DataTable. The
 * first test follows a value from the bound model into the shown text. It then follows a click in
 * the popup list back through SelectedValue into the model via Binding. The second test checks the
 * adapter's extra row after the single data row and what it reports on click.
 */
package ZallaTia.Controls.ComboBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Controls.List.ListView;
import ZallaTia.Data.Data;
import ZallaTia.Data.DataColumn;
import ZallaTia.Data.DataColumnCollection;
import ZallaTia.Data.DataTable;
import ZallaTia.DataSource.DataSource;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComboBoxTest
{
	/**
	 * Model for the binding; the field starts at 3, so the combo must show the matching row as
	 * soon as the binding is added.
	 */
	public static class Order
	{
		private Integer _warehouseId = 3;

		public Integer getWarehouseId() { return _warehouseId; }

		public void setWarehouseId(Integer id) { _warehouseId = id; }
	}

	@Test
	public void selectsValueFromTableAndReportsItToBinding() throws Exception
	{
		DataTable table = new DataTable();
		DataColumnCollection columns = new DataColumnCollection();
		columns.add(new DataColumn("Id"));
		columns.add(new DataColumn("Name"));
		table.loadColumns(columns);
		table.loadDataRow(new Object[]{1, "Magazyn główny"});
		table.loadDataRow(new Object[]{2, "Sklep"});
		table.loadDataRow(new Object[]{3, "Hurtownia"});
		DataSource source = new DataSource(new RepositoryIdentity(0), 0, null, null, null);
		source.setItems(new Data(table));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ComboBox combo = new ComboBox(activity);
		// The value column (Id) feeds SelectedValue and so the binding, while the column mapping
		// (Name) gives the text shown.
		combo.getManager().setValueMapping("Id");
		combo.getManager().setColumnMapping("Name");
		combo.getManager().setDataSource(source);
		Order order = new Order();
		combo.addBinding(new Binding(order, combo, "WarehouseId", "SelectedValue"));
		// Id 3 from the model matches the row named Hurtownia, so adding the binding has already
		// pushed the model value into the control.
		assertEquals("Hurtownia", combo.getText().toString());

		// Clicking opens the manager's dialog; the list is reached as the first child of the first
		// child of its content layout, so this lookup breaks if that nesting changes.
		combo.performClick();
		ViewGroup content = (ViewGroup) combo.getManager().getDialog().getContentLayout().getChildAt(0);
		ListView list = (ListView) content.getChildAt(0);
		// Position 1 is the second data row (Id 2, Sklep); clicking its view takes the same path
		// as a user tap.
		list.getCustomAdapter().getView(1, null, list).performClick();

		assertEquals("Sklep", combo.getText().toString());
		assertEquals(Integer.valueOf(2), combo.getSelectedValue());
		assertEquals(Integer.valueOf(2), order.getWarehouseId());
	}

	@Test
	public void showsAndChoosesExtraRowInSingleChoice() throws Exception
	{
		DataTable table = new DataTable();
		DataColumnCollection columns = new DataColumnCollection();
		columns.add(new DataColumn("Id"));
		columns.add(new DataColumn("Name"));
		table.loadColumns(columns);
		table.loadDataRow(new Object[]{1, "Magazyn główny"});
		DataSource source = new DataSource(new RepositoryIdentity(0), 0, null, null, null);
		source.setItems(new Data(table));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ComboBoxAdapter adapter = new ComboBoxAdapter(activity, source, "Name", "Id");
		// With the extra item on, the adapter has one row past the single data row, so position 1
		// is the extra row.
		adapter.setHasExtraItem(true);
		final long[] clickedId = {0};
		adapter.setOnItemClickListener((parent, view, position, id) -> clickedId[0] = id);

		View row = adapter.getView(1, null, new LinearLayout(activity));
		row.performClick();

		assertEquals("Inne", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
		// The extra row hands INVALID_ROW_ID to the click listener instead of a data id, and the
		// adapter records that the extra item was chosen.
		assertEquals(AdapterView.INVALID_ROW_ID, clickedId[0]);
		assertTrue(adapter.isExtraItemChoosed());
	}
}
