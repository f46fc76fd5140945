/*
 * Maps numeric style codes to shared IStyle instances: 2 gives TriRowCSN, 3 gives TriRowCNS, and
 * any other code gives null.
 */
package ZallaTia.Controls.MultiRowList.RowCreator;

import ZallaTia.Controls.MultiRowList.RowCreator.Style.IStyle;
import ZallaTia.Controls.MultiRowList.RowCreator.Style.TriRowCNS;
import ZallaTia.Controls.MultiRowList.RowCreator.Style.TriRowCSN;

public class ListStyles
{
	private static final IStyle	TriRowCSN	= new TriRowCSN();
	private static final IStyle	TriRowCNS	= new TriRowCNS();

	public static IStyle getStyle(int style)
	{
		switch (style)
		{
			case 2:
				return TriRowCSN;
			case 3:
				return TriRowCNS;
		}
		return null;
	}
}
