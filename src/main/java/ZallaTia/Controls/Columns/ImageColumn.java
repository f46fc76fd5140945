/*
 * A column that defaults to the Image type but accepts another type.
 */
package ZallaTia.Controls.Columns;

import ZallaTia.Common.ColumnType;

public class ImageColumn extends Column
{
	public ImageColumn()
	{
		super(ColumnType.Image);
	}

	public ImageColumn(ColumnType columnType)
	{
		super(columnType);
	}
}
