/*
 * Component that reports the data rows currently selected in it.
 */
package ZallaTia.Controls;

import ZallaTia.Data.DataRow;

import java.util.List;

public interface IColumnsComponent
{
	List<DataRow> getSelectedItems();
}
