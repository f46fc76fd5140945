/*
 * Callback run when the selection changes; may throw any Exception.
 */
package ZallaTia.Controls.Events;

public interface OnSelectedChanged
{
	void selectedChanged() throws Exception;
}
