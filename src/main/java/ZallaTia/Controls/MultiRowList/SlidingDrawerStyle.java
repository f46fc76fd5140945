/*
 * Background color choices for the sliding drawer's content area.
 */
package ZallaTia.Controls.MultiRowList;

public enum SlidingDrawerStyle
{
	Blue, Yellow, Red
}
