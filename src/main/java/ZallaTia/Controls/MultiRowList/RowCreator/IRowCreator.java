/*
 * Contract for building list row layouts by view type and column level, looking up a row's
 * editable column, and rebuilding after the column list changes.
 */
package ZallaTia.Controls.MultiRowList.RowCreator;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IColumnInfo;

import android.widget.LinearLayout;

import java.util.List;

/** Builds the row views of a multi-row list. */
public interface IRowCreator
{
	LinearLayout createColumnControl(int viewType, Integer columnLevel) throws LibraryException;

	IColumnInfo getEditableColumnInfo(Integer row);

	void refreshColumns(List<IColumnInfo> columns) throws LibraryException;
}
