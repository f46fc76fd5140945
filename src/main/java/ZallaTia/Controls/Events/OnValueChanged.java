/*
 * Callback run when a value changes; it may throw any Exception.
 */
package ZallaTia.Controls.Events;

public interface OnValueChanged
{
	void valueChanged() throws Exception;
}
