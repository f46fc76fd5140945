/*
 * Loads a three-row table into a DataSource with one extra item and checks that sorting, filtering
 * and selection by id work on it. The extra item is given as comma-separated values matched in
 * order to the Id and Name columns.
 */
package ZallaTia.DataSource;

import static org.junit.Assert.assertEquals;

import ZallaTia.Common.ElementDescription;
import ZallaTia.Common.FilterManager;
import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterSpecification;
import ZallaTia.Common.FilterValue;
import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Common.SortDirection;
import ZallaTia.Common.SortManager;
import ZallaTia.Common.SortSpecification;
import ZallaTia.Data.Data;
import ZallaTia.Data.DataColumn;
import ZallaTia.Data.DataColumnCollection;
import ZallaTia.Data.DataTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	@Test
	public void sortsAndFiltersTable() throws Exception {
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
		// Adds a row with Id 0 and Name (brak); sorted ascending by Name it comes first, ahead of
		// Grabie, while Łom lands at index 2.
		source.setExtraItems("0,(brak)", new String[]{"Id", "Name"});

		SortManager sort = new SortManager();
		sort.add(new SortSpecification(new ElementDescription("Name"), SortDirection.Ascending));
		source.sort(sort);
		assertEquals("(brak)", source.getRow(0).getValueAsString("Name"));
		assertEquals("Łom", source.getRow(2).getValueAsString("Name"));

		FilterManager filter = new FilterManager();
		filter.add(new FilterSpecification(new ElementDescription("Name"), FilterOperation.StartsWith, new FilterValue("Ło")));
		// StartsWith "Ło" keeps Łopata and Łom, so the count is 2 and the extra item is filtered
		// out too; Łom comes first because the earlier sort still applies.
		source.filter(filter);
		assertEquals(2, source.getCount());
		assertEquals(Integer.valueOf(3), source.getRow(0).getValueAsInt("Id"));

		// Selecting by the Id column picks Łopata, which the current filter still keeps.
		source.setSelectedIdItem(1, "Id");
		assertEquals("Łopata", source.getSelectedItems().get(0).getValueAsString("Name"));
	}
}
