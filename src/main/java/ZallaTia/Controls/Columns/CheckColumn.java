/*
 * A column of the CheckBox type that can record a three-state flag.
 */
package ZallaTia.Controls.Columns;

import ZallaTia.Common.ColumnType;

public class CheckColumn extends Column
{
	private boolean _isThreeState;

	public CheckColumn()
	{
		super(ColumnType.CheckBox);
	}

	public void setIsThreeState(boolean isThreeState)
	{
		_isThreeState = isThreeState;
	}
}
