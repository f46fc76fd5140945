/*
 * A column fixed to the ProgressBar column type.
 */
package ZallaTia.Controls.Columns;

import ZallaTia.Common.ColumnType;

public class ProgressBarColumn extends Column
{
	public ProgressBarColumn()
	{
		super(ColumnType.ProgressBar);
	}
}
