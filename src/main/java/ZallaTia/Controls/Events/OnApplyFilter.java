/*
 * Callback run to apply a filter; it may throw any Exception.
 */
package ZallaTia.Controls.Events;

public interface OnApplyFilter
{
	void applyFilter() throws Exception;
}
