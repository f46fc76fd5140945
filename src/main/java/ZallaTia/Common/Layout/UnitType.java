/*
 * The two kinds of size measure a value can use: pixels or percent.
 */
package ZallaTia.Common.Layout;

public enum UnitType
{
	Pixel, Percent
}
