package ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator;

import ZallaTia.Controls.MultiRowList.Adapter.DisplayItem;

import java.util.List;

/** Turns the rows of the data source into the items a list shows. */
public interface IRowItemsCreator
{
	void createItems(List<DisplayItem> displayItems) throws Exception;
}
