/*
 * Asked to close a filter dialog; returns a boolean result to its caller.
 */
package ZallaTia.Common;

public interface OnCloseFiltersWindow
{
	boolean closeFilterDialog();
}
