/*
 * A column that defaults to the Text type but accepts another type.
 */
package ZallaTia.Controls.Columns;

import ZallaTia.Common.ColumnType;

public class TextColumn extends Column
{
	public TextColumn()
	{
		super(ColumnType.Text);
	}

	public TextColumn(ColumnType columnType)
	{
		super(columnType);
	}
}
