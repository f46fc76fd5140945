package ZallaTia.Controls.Columns;

import ZallaTia.Common.ColumnType;

public class CheckColumn extends Column
{
	public CheckColumn()
	{
		super(ColumnType.CheckBox);
	}
}
