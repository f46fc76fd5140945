/*
 * Lets a control take its margins as one OffsetValue holding all four sides.
 */
package ZallaTia.Common;

import ZallaTia.Common.Layout.OffsetValue;

public interface IMargin
{
	void setMargin(OffsetValue margin);
}
