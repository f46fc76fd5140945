/*
 * Builds a MultiRowList over a three-row in-memory table with one text column and checks quick
 * search, sorting, row clicks and selection. Two further tests cover removing a header from a
 * SimpleListView and refreshing the columns of a RowCreator. createList registers the columns
 * before the data source is set. The names helper reads rows back through the adapter count and
 * getDataRow, so it reflects whatever filter or sort is in effect.
 */
package ZallaTia.Controls.MultiRowList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ZallaTia.Common.ColumnsData;
import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterValue;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Common.SortDirection;
import ZallaTia.Controls.Columns.TextColumn;
import ZallaTia.Controls.List.SimpleListView;
import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.RowCreator.RowCreator;
import ZallaTia.Controls.MultiRowList.RowCreator.RowCreatorParameters;
import ZallaTia.Controls.MultiRowList.Sort.SortParameters;
import ZallaTia.Data.Data;
import ZallaTia.Data.DataColumn;
import ZallaTia.Data.DataColumnCollection;
import ZallaTia.Data.DataTable;
import ZallaTia.DataSource.DataSource;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MultiRowListTest
{
	private MultiRowList createList() throws Exception
	{
		DataTable table = new DataTable();
		DataColumnCollection columns = new DataColumnCollection();
		columns.add(new DataColumn("Id"));
		columns.add(new DataColumn("Name"));
		table.loadColumns(columns);
		table.loadDataRow(new Object[]{1, "Łopata"});
		table.loadDataRow(new Object[]{2, "Grabie"});
		table.loadDataRow(new Object[]{3, "Łom"});
		DataSource source = new DataSource(new RepositoryIdentity(0), 0, null, null, null);
		source.setItems(new Data(table));
		// The list gets one column, mapped to the Name field at level 1, and it is added before
		// the data source is set.
		TextColumn name = new TextColumn();
		name.setColumnId(1);
		name.setFieldMapping("Name");
		name.setLevel(1);
		name.setWidth(-1);
		name.setHeight(-2);
		ColumnsData columnsData = new ColumnsData();
		columnsData.addDataGridColumnInfo(name);
		MultiRowList list = new MultiRowList(RuntimeEnvironment.getApplication(), null);
		list.addColumnCollection(columnsData);
		list.setDataSource(source);
		return list;
	}

	private static List<String> names(MultiRowList list) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getListView().getCustomAdapter().getCount(); i++)
			names.add(list.getDataRow(i).getValueAsString("Name"));
		return names;
	}

	@Test
	public void showsSearchesAndSortsRows() throws Exception
	{
		MultiRowList list = createList();
		assertEquals(3, list.getItemCount());

		Map<String, Map<FilterOperation, FilterValue>> search = new HashMap<String, Map<FilterOperation, FilterValue>>();
		// Under the __allColumns key a Contains filter on "o" keeps Łopata and Łom in table order
		// and drops Grabie, which has no "o".
		search.put("__allColumns", Collections.singletonMap(FilterOperation.Contains, new FilterValue("o")));
		list.applyQuickSearch(search, false);
		assertEquals(List.of("Łopata", "Łom"), names(list));

		// An empty search map passed with true brings back all three rows before the descending
		// sort.
		list.applyQuickSearch(new HashMap<String, Map<FilterOperation, FilterValue>>(), true);
		list.setSortParameters(new SortParameters("Name", SortDirection.Descending));
		list.sort();
		// Descending by Name gives Łopata, Łom, Grabie: Ł sorts after G, and "Łop" after "Łom"
		// because p follows m.
		assertEquals(List.of("Łopata", "Łom", "Grabie"), names(list));
	}

	@Test
	public void reportsClickedRow() throws Exception
	{
		MultiRowList list = createList();
		final int[] clicked = {-1};
		// The listener receives the adapter position of the clicked row.
		list.setOnItemClicked(position -> clicked[0] = position);

		// The row view is built straight from the adapter with the list as parent; its click must
		// reach both the listener and the selection.
		View row = list.getListView().getCustomAdapter().getView(1, null, (ViewGroup) list.getListView());
		row.performClick();

		assertEquals(1, clicked[0]);
		// Position 1 is Grabie, the second loaded row, so the click also makes it the selected
		// data row.
		assertEquals("Grabie", list.getSelectedItems().get(0).getValueAsString("Name"));
	}

	@Test
	public void removesShownHeaderOfSimpleList()
	{
		SimpleListView list = new SimpleListView(RuntimeEnvironment.getApplication());
		View header = new View(RuntimeEnvironment.getApplication());
		list.addHeaderView(header);
		// invalidateViews runs after the header is added so the header counts as shown; removing
		// it must then detach it, leaving it with no parent.
		list.invalidateViews();

		list.removeHeaderView(header);

		assertNull(header.getParent());
	}

	@Test
	public void refreshesColumnsOfColumnCreatorBuiltWithoutColumns() throws Exception
	{
		AdapterParameters parameters = new AdapterParameters();
		parameters.context = RuntimeEnvironment.getApplication();
		parameters.presentation = PresentationType.Column;
		// The creator starts with an empty column list in Column presentation; refreshColumns must
		// then make the new column its first root column.
		RowCreator creator = new RowCreator(new RowCreatorParameters(parameters, null, null, null), new ArrayList<IColumnInfo>());
		TextColumn name = new TextColumn();
		name.setFieldMapping("Name");

		creator.refreshColumns(List.<IColumnInfo>of(name));

		assertSame(name, creator.getRootColumnsIterator().next());
	}
}
