/*
 * Callback run to refresh content; it may throw any Exception.
 */
package ZallaTia.Controls.Events;

public interface OnRefresh
{
	void refresh() throws Exception;
}
