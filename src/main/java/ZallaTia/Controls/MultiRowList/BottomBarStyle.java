/*
 * The three bottom bar styles: Normal, ImageReview and FreePaint.
 */
package ZallaTia.Controls.MultiRowList;

public enum BottomBarStyle
{
	Normal, ImageReview, FreePaint
}
